/*
 * Five separate outcome callbacks; every implementer must provide all of them, whichever ones a
 * caller actually uses.
 */
package com.telvanix.signage;

import java.util.ArrayList;

/**
 * Splash sets itself as this callback on CheckPlayerExist and AddNewPlayerTask, which report the
 * device's state on the service through it.
 */
public interface ShowSlideData {
    void SlideData(ArrayList<MediaDetails> mediaDetails);

    void isDeviceRegisterd(boolean is);

    void unauthorizedAccess(boolean is);

    void isDataExist(boolean d);

    void firstRegisteration(boolean is);
}
