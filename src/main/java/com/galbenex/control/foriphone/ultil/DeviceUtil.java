/*
 * Static helpers that vibrate the device through the Vibrator system service, either with a 500 ms
 * buzz or a 50 ms tap. Each needs a Context and vibrates once for a fixed duration.
 */
package com.galbenex.control.foriphone.ultil;

import android.content.Context;
import android.os.Vibrator;

/**
 * Device Util
 */

public class DeviceUtil {

    public static void runVibrate(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 500 milliseconds
        v.vibrate(500);
    }

    public static void runVibrateDot(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 50 milliseconds
        v.vibrate(50);
    }

}
