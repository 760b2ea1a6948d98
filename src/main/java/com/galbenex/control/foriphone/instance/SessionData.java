package com.galbenex.control.foriphone.instance;

/**
 * State kept in memory only, one instance for the app.
 */
public class SessionData {
    private static SessionData instance;

    /** Flipped by the control center; MainService shows its tinted window while it is on. */
    public boolean isNightShiftOn = false;

    public static synchronized SessionData getInstance() {
        if (instance == null) {
            instance = new SessionData();
        }
        return instance;
    }
}
