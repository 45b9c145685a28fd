/*
 * Callback pair: one method for success, one for failure.
 */
package com.telvanix.signage;

public interface ExistinPlayerResult
{

    public void onSuccess();

    public void onFailed();


}
