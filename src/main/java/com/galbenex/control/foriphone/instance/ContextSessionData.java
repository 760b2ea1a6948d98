package com.galbenex.control.foriphone.instance;

import android.content.Context;
import android.content.SharedPreferences;

import com.galbenex.control.foriphone.ultil.Ultility;

/**
 * The saved settings, one instance for the app. They are read from SharedPreferences when the
 * instance is made, changed through the public fields and written back by
 * overwriteDataToPreferences().
 */
public class ContextSessionData {

    /**
     * getId() is the item's index in MainActivity's time-format dialog: 24H first, 12H second.
     */
    public enum DATE_FORMAT {
        DATE_24H(0), DATE_12H(1);

        private final int id;

        DATE_FORMAT(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    private static final String PREFERENCES_NAME = "lock_screen_settings";
    public static final String DEFAULT_WALLPAPER_PATH = "wallpaper/wallpaper_01.png";

    private static ContextSessionData instance;

    private final SharedPreferences preferences;

    /** "" means no passcode. */
    public String passCode;
    public boolean isEnable;
    public boolean lockSound;
    public boolean vibration;
    /** "" means the default "Slide up to unlock". */
    public String textSlide;
    public DATE_FORMAT date_format;
    /** A file in the app's assets. */
    public String wallpaper_path;
    /** In pixels. */
    public int STATUS_BAR_DEFAULT_HEIGHT;

    private ContextSessionData(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        passCode = preferences.getString("passCode", "");
        isEnable = preferences.getBoolean("isEnable", false);
        lockSound = preferences.getBoolean("lockSound", true);
        vibration = preferences.getBoolean("vibration", false);
        textSlide = preferences.getString("textSlide", "");
        date_format = DATE_FORMAT.valueOf(preferences.getString("date_format", DATE_FORMAT.DATE_24H.name()));
        wallpaper_path = preferences.getString("wallpaper_path", DEFAULT_WALLPAPER_PATH);
        STATUS_BAR_DEFAULT_HEIGHT = Ultility.dpToPx(context, 24);
    }

    public static synchronized ContextSessionData getInstance(Context context) {
        if (instance == null) {
            instance = new ContextSessionData(context.getApplicationContext());
        }
        return instance;
    }

    public void overwriteDataToPreferences() {
        preferences.edit()
                .putString("passCode", passCode)
                .putBoolean("isEnable", isEnable)
                .putBoolean("lockSound", lockSound)
                .putBoolean("vibration", vibration)
                .putString("textSlide", textSlide)
                .putString("date_format", date_format.name())
                .putString("wallpaper_path", wallpaper_path)
                .apply();
    }
}
