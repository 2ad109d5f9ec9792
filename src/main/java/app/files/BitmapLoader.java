/*
 * Decodes images from a file path or a URL at reduced size. A bounds-only pass first fills
 * outWidth and outHeight. calculateInSampleSize then turns those into a power-of-two sample
 * factor. A second pass decodes the actual bitmap with that factor.
 */
package app.files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import support.MemoryUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import app.logging.Logger;

public class BitmapLoader {
    /**
     * Returns 1 when the image already fits within width by height. Otherwise it doubles the
     * factor while both halved sides still exceed the request, or while the halved pixel count
     * times 12 exceeds max memory less a fixed reserve. Example with memory ample: 4000x3000 for
     * 500x500 gives halves 2000x1500. At 1, 1500>500, so it goes to 2. At 2, 750>500, so it goes
     * to 4. At 4, 375 is not above 500, so it returns 4, decoding to 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        int inSampleSize = 1;

        if (outHeight > height || outWidth > width) {
            int halfHeight = outHeight / 2;
            int halfWidth = outWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width, or while the
            // half-size image does not fit the memory budget.
            while ((inSampleSize != 0 && (halfHeight / inSampleSize) > height
                    && (halfWidth / inSampleSize) > width)
                    || (halfHeight / inSampleSize) * (halfWidth / inSampleSize) * 12L > MemoryUtils.getMaxMemory() - 5242880L) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledFile(String pathName, int width, int height) {
        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = 1;

        // With both dimensions zero or negative, the bounds pass is skipped and the file decodes
        // at full size.
        if (width > 0 || height > 0) {
            // First decode with inJustDecodeBounds=true to check dimensions
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, bitmapOptions);
            bitmapOptions.inSampleSize = BitmapLoader.calculateInSampleSize(bitmapOptions, width, height);
        }

        // Decode bitmap with inSampleSize set
        bitmapOptions.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, bitmapOptions);
    }

    /**
     * Opens the URL twice because the first stream is consumed by the bounds pass, and prefers
     * RGB_565 pixels. Errors while opening or reading the first stream propagate as exceptions.
     * Errors in the second decode are logged, and the method returns null.
     */
    public static Bitmap decodeSampledUrl(String url, int width, int height) throws IOException {
        final BitmapFactory.Options imageOptions = new BitmapFactory.Options();
        imageOptions.inJustDecodeBounds = true;
        imageOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        imageOptions.inDither = true;
        imageOptions.inPurgeable = true;
        imageOptions.inInputShareable = true;
        InputStream stream = new URL(url).openStream();
        BitmapFactory.decodeStream(stream, null, imageOptions);
        stream.close();

        URL imageUrl = new URL(url);
        imageOptions.inSampleSize = BitmapLoader.calculateInSampleSize(imageOptions, width, height);
        imageOptions.inJustDecodeBounds = false;

        Bitmap image = null;
        try {
            stream = imageUrl.openStream();
            image = BitmapFactory.decodeStream(stream, null, imageOptions);
            stream.close();
        } catch (Exception ex) {
            Logger.error("BitmapUtil", ex.toString());
        }

        return image;
    }
}
