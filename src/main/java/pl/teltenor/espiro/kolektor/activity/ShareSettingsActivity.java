/*
 * Shows the app settings as a QR code so they can be shared. A boolean extra picks full or partial
 * settings, and in the partial case an info line is shown. Once the service is ready, the settings
 * JSON, prefixed with "config:", is encoded into the image.
 */
package pl.teltenor.espiro.kolektor.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.support.BarcodeGenerator;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;

public class ShareSettingsActivity extends BaseActivity {
    private boolean fullSettings = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_share_settings;
    }

    @Override
    protected void onCreateContent(@Nullable Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);

        Bundle args = getIntent().getExtras();

        if (args != null) {
            // A missing extras bundle or key leaves fullSettings false, so the partial export is
            // the default.
            this.fullSettings = args.getBoolean("key_full_settings", false);
        }
        TextView infoView = findViewById(R.id.info_top);

        // The info text is only made visible for the partial export; with full settings it keeps
        // the visibility set by the layout.
        if (!fullSettings) {
            infoView.setVisibility(View.VISIBLE);
            infoView.setText(R.string.settings_share_info);
        }
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        ImageView image = findViewById(R.id.image);
        Bitmap bitmap = BarcodeGenerator.generateQrCode(
                String.format("config:%s", EspiroApplication.getInstance().getSettings().toJsonString(fullSettings)));

        // If encoding fails there is nothing to show, so the screen closes.
        if (bitmap == null) {
            finish();
            return;
        }

        image.setImageBitmap(bitmap);
    }
}
