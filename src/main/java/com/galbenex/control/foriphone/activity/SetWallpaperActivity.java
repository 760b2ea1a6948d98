/*
 * Builds a vertical list of image tiles, one for each file in the assets' wallpaper folder. Each
 * tile is decoded into a full bitmap and shown 240 dp high with an 8 dp gap below it. Tapping a
 * tile stores its asset path in the shared ContextSessionData instance and saves it. It then posts
 * a wallpaper-change setting event on the default EventBus and closes the activity.
 */
package com.galbenex.control.foriphone.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galbenex.control.foriphone.R;
import com.galbenex.control.foriphone.instance.ContextSessionData;
import com.galbenex.control.foriphone.ultil.Ultility;

import java.io.IOException;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the wallpapers that the app ships in its assets. A tap saves the pick, tells the lock
 * screen to reload its background and closes.
 */
public class SetWallpaperActivity extends AppCompatActivity {
    public static final String WALLPAPER_FOLDER = "wallpaper";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_wallpaper);
        LinearLayout ll_wallpapers = (LinearLayout) findViewById(R.id.ll_wallpapers);
        try {
            // getAssets().list gives names relative to the folder, so each path is rebuilt as
            // "wallpaper/<name>", the same form as DEFAULT_WALLPAPER_PATH. An IOException from the
            // listing or from any open ends the loop, leaves the tiles already added in place, and
            // is only logged.
            for (String name : getAssets().list(WALLPAPER_FOLDER)) {
                final String path = WALLPAPER_FOLDER + "/" + name;
                ImageView imageView = new ImageView(this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                InputStream stream = getAssets().open(path);
                // decodeStream returns null for a file it cannot decode, which leaves that tile
                // empty but still clickable.
                imageView.setImageBitmap(BitmapFactory.decodeStream(stream));
                stream.close();
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The path must be on the shared instance before saving, because
                        // overwriteDataToPreferences writes whatever the fields hold at that
                        // moment. The event follows the save, so a receiver reading the instance
                        // sees the new path.
                        ContextSessionData.getInstance(getBaseContext()).wallpaper_path = path;
                        ContextSessionData.getInstance(getBaseContext()).overwriteDataToPreferences();
                        EventBus.getDefault().post(new MainActivity.SettingChangeMessageEvent(MainActivity.WALLPAPER_CHANGE));
                        finish();
                    }
                });
                // The sizes are converted by density: at density 2, a tile is 480 px high with a
                // 16 px gap.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ultility.dpToPx(this, 240));
                params.bottomMargin = Ultility.dpToPx(this, 8);
                ll_wallpapers.addView(imageView, params);
            }
        } catch (IOException e) {
            Ultility.log("wallpapers could not be read: " + e);
        }
    }
}
