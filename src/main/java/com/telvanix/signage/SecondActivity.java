/*
 * Shows the player code stored in preferences and starts AddExistingPlayer with the trimmed entry
 * on each tap. It then reacts to the outcome through the ExistinPlayerResult callbacks.
 */
package com.telvanix.signage;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Registration screen: shows this player's code and lets the code of an existing player be
 * entered, which AddExistingPlayer adopts before playback loading starts.
 */
public class SecondActivity extends AppCompatActivity implements ExistinPlayerResult {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        TextView code = findViewById(R.id.playercode);
        // Empty when no PlayerCode has been stored yet.
        code.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("PlayerCode", ""));
        final EditText existingCode = findViewById(R.id.existingcode);
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.addexisting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddExistingPlayer task = new AddExistingPlayer(existingCode.getText().toString().trim(),
                        SecondActivity.this, progressBar);
                // The callback is set before execute so the task's result has somewhere to go.
                task.existinPlayerResult = SecondActivity.this;
                task.execute();
            }
        });
    }

    @Override
    public void onSuccess() {
        startActivity(new Intent(this, TempActivity.class));
        // Finishing removes the registration screen, so back does not return to it.
        finish();
    }

    @Override
    public void onFailed() {
    }
}
