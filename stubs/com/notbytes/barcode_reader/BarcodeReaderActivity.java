// Stand-in for the camera scanning screen of the com.notbytes.barcode_reader library, which no registry here serves.
// A picture stands in for the camera: the screen decodes the barcode in <files dir>/camera.png with zxing core
// (where a run or test puts the picture) and finishes with it as an a2.a under extra e, or cancelled when none.
package com.notbytes.barcode_reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

public class BarcodeReaderActivity extends Activity {

    /** Result extra holding the scanned a2.a. */
    public static final String e = "key_captured_barcode";

    /** The intent that opens the scanning screen. */
    public static Intent m(Context context, boolean autoFocus, boolean useFlash) {
        Intent intent = new Intent(context, BarcodeReaderActivity.class);
        intent.putExtra("key_auto_focus", autoFocus);
        intent.putExtra("key_use_flash", useFlash);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = null;
        Bitmap picture = BitmapFactory.decodeFile(new File(getFilesDir(), "camera.png").getPath());
        if (picture != null) {
            int width = picture.getWidth();
            int height = picture.getHeight();
            int[] pixels = new int[width * height];
            picture.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(width, height, pixels)))).getText();
            } catch (Exception ex) {
                // nothing readable in the picture
            }
        }
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(e, new a2.a(text)));
        }
        finish();
    }
}
