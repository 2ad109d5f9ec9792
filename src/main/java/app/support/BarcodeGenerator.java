/*
 * Renders text as a QR code into an Android bitmap. The one-argument method fills in a 512 by 512
 * size and hands off to the sized overload. That overload encodes the text with ZXing and copies
 * the resulting module matrix into the bitmap one pixel at a time.
 */
package app.support;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import app.logging.Logger;

public class BarcodeGenerator {

    public static Bitmap generateQrCode(String text) {
        return generateQrCode(text, 512, 512);
    }

    public static Bitmap generateQrCode(String text, int width, int height) {
        QRCodeWriter writer = new QRCodeWriter();

        try {
            BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height);
            // RGB_565 has no alpha channel, and the loop below sets every pixel to black or white.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    if (bitMatrix.get(x, y)) {
                        bmp.setPixel(x, y, Color.BLACK);
                    } else {
                        bmp.setPixel(x, y, Color.WHITE);
                    }
                }
            }

            return bmp;

        } catch (Throwable ex) {
            // Any failure, such as an encoding error or an invalid size, is logged and becomes a
            // null return, so callers must check for null.
            Logger.error("BarcodeGenerator", ex.getMessage(), ex);
            return null;
        }
    }
}
