/*
 * Writes camera.png into the given directory, with one 200-pixel-square black-on-white QR code per
 * text placed side by side from left to right.
 */
package scanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Puts a picture of QR codes, side by side, where the camera stand-ins read it (files dir/camera.png). */
final class CameraPicture {

    static void put(File filesDir, String... texts) throws Exception {
        int size = 200;
        // The image is as wide as all the codes together, so two texts give 400 by 200 with the
        // second starting at x 200. At least one text is needed, since a BufferedImage of width 0
        // is refused.
        BufferedImage image = new BufferedImage(size * texts.length, size, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < texts.length; i++) {
            // encode is asked for 200 by 200, so the matrix covers the code's whole square.
            BitMatrix matrix = new QRCodeWriter().encode(texts[i], BarcodeFormat.QR_CODE, size, size);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    image.setRGB(i * size + x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
        }
        // Any existing camera.png in the directory is replaced.
        ImageIO.write(image, "png", new File(filesDir, "camera.png"));
    }

    private CameraPicture() {
    }
}
