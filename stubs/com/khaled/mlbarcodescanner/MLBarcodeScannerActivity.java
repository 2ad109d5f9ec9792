// Stand-in for the camera scanning screen of the com.khaled.mlbarcodescanner library, which no registry here serves.
// A picture stands in for the camera: the screen decodes every barcode in <files dir>/camera.png with zxing core
// (where a run or test puts the picture) and finishes with the library's result extras, or cancelled when none.
package com.khaled.mlbarcodescanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.File;
import java.util.ArrayList;

public class MLBarcodeScannerActivity extends Activity {

    public static final Companion h = new Companion();

    public static final class Companion {
        /** The intent that opens the scanning screen. */
        public Intent a(Context context) {
            return new Intent(context, MLBarcodeScannerActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> barcodes = new ArrayList<>();
        Bitmap picture = BitmapFactory.decodeFile(new File(getFilesDir(), "camera.png").getPath());
        if (picture != null) {
            int width = picture.getWidth();
            int height = picture.getHeight();
            int[] pixels = new int[width * height];
            picture.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            try {
                for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(image)) {
                    barcodes.add(result.getText());
                }
            } catch (Exception e) {
                // nothing readable in the picture
            }
        }
        if (barcodes.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra("key_captured_barcode", barcodes.get(0));
            data.putStringArrayListExtra("key_captured_barcode_all", barcodes);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
