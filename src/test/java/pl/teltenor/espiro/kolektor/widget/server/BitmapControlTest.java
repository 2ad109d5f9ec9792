/*
 * Plays a script that creates a picture control, feeds it base64 image data and then waits. It
 * checks that the decoded picture replaces the progress indicator. Once the picture shows, the
 * test itself sends LCLICK for control 7, which lets the rest of the script resize the control. It
 * then checks that the resize keeps the same bitmap.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.background.CommandType;
import app.support.ScreenUtils;
import app.widget.ImageProgressView;
import pl.teltenor.espiro.kolektor.widget.SessionTest;

/**
 * NATIVE graphics mode gives decoded bitmaps real pixel data, which getPixel needs for the colour
 * check below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapControlTest extends SessionTest {
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==";

    @Test
    public void pictureFromTheReceivedFile() {
        // The picture data arrives between BITMAPDATA_INIT and BITMAPDATA_DONE for the same
        // control id 7 that ADDBITMAP created.
        start("ADDDIALOG 1", "ADDBITMAP 7,1,0,0,100,100,\"\"", "BITMAPDATA_INIT 7", "BITMAPDATA64 7,\"" + PNG + "\"",
                "BITMAPDATA_DONE 7", "?LCLICK", "MOVEWINDOW 7,0,0,50,50");
        ImageProgressView view = session.view(7);

        session.await(() -> view.getImageView().getDrawable() != null);
        // Once the drawable is set, the progress view must be GONE, the picture must be 2 pixels
        // wide and its pixel at (1,1) must be red.
        assertEquals(View.GONE, view.getProgress().getVisibility());
        assertEquals(2, view.getImageView().getDrawable().getIntrinsicWidth());
        assertEquals(Color.RED, ((BitmapDrawable) view.getImageView().getDrawable()).getBitmap().getPixel(1, 1));

        // the script moves the picture after this marker line, once it is shown
        session.service.sendCommand(CommandType.LCLICK, 7);
        // MOVEWINDOW sizes pass through ScreenUtils.scaleFromDevice, so 50 is compared after
        // scaling, and waiting on the width shows the move was applied.
        session.await(() -> view.getLayoutParams().width == ScreenUtils.scaleFromDevice(50));
        // The resize must not reload or rescale the bitmap, so it is still 2 pixels wide.
        assertEquals(2, view.getImageView().getDrawable().getIntrinsicWidth());
    }
}
