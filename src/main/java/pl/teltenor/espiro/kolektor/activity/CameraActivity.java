/*
 * Full-screen camera screen that returns one JPEG photo to its caller. CameraPreview opens the
 * camera when its surface is created, starts the preview when the surface size is known, and
 * releases the camera when the surface goes away. It reports back through CameraPreviewListener.
 * Once the preview is ready, a tap or a camera or D-pad-center key press calls takePicture with
 * this activity as the JPEG callback. onPictureTaken writes the bytes to a temp file and returns
 * that File under EXTRA_RESULT_PHOTO. If the camera cannot be opened, the activity ends with
 * RESULT_CANCELED.
 */
package pl.teltenor.espiro.kolektor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;

import app.logging.Logger;

@SuppressWarnings("deprecation")
public class CameraActivity
        extends Activity
        implements
            View.OnKeyListener,
            Camera.PictureCallback,
            View.OnClickListener
{
    private static final String TAG = "CameraActivity";

    /**
     * Set once in onCreate; the listener callbacks reach the view through this field.
     */
    private CameraPreview preview;

    /**
     * Owns the camera for as long as its surface exists: it is opened in surfaceCreated,
     * configured and started in surfaceChanged, and stopped and released in surfaceDestroyed.
     */
    @SuppressLint("ViewConstructor")
    private static class CameraPreview
        extends SurfaceView
        implements
            SurfaceHolder.Callback
    {
        private SurfaceHolder holder;

        private Camera camera;

        private CameraPreviewListener listener;

        private CameraPreview(
                Context context,
                final CameraPreviewListener listener)
        {
            super(context);

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            holder = getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            this.listener = listener;

            // Focus lets the key listener attached in onPreviewReady receive camera and D-pad
            // presses.
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        /**
         * Picks the size whose height is closest to h among sizes within 0.05 of the w/h aspect
         * ratio, else the closest height alone. Example: w=1280, h=720 (ratio 1.778) with
         * 1920x1080, 1280x720 and 640x480 skips 640x480 (1.333) and returns 1280x720 (height
         * difference 0). The strict comparison keeps the first of equally close sizes.
         */
        private Camera.Size chooseOptimalSize(
                List<Camera.Size> sizes,
                int w,
                int h)
        {
            final double ASPECT_TOLERANCE = 0.05;

            double targetRatio = (double) w / h;
            if (sizes == null)
                // No Sizes to choose from
                return null;

            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;

            int targetHeight = h;

            // Try to find an size match aspect ratio and size
            for (Camera.Size size : sizes)
            {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                    // We need to match aspect ratio also
                    continue;
                if (Math.abs(size.height - targetHeight) < minDiff)
                {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }

            // Cannot find the one match the aspect ratio, ignore the
            // requirement
            if (optimalSize == null)
            {
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : sizes)
                    if (Math.abs(size.height - targetHeight) < minDiff)
                    {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
            }

            return optimalSize;
        }

        public void takePicture(
                Camera.ShutterCallback shutter,
                Camera.PictureCallback raw,
                Camera.PictureCallback jpg)
        {
            // Needs an open camera; callers go through takePhoto, which catches failures.
            camera.takePicture(shutter, raw, jpg);
        }

        @Override
        public void surfaceChanged(
                SurfaceHolder holder,
                int format,
                int w,
                int h)
        {
            // Skipped when opening failed or the surface was already destroyed.
            if (camera != null)
            {
                Camera.Parameters cameraParams = camera.getParameters();

                // Choose optimal area
                Camera.Size size = chooseOptimalSize(
                        cameraParams.getSupportedPreviewSizes(),
                        w,
                        h);

                cameraParams.setPreviewSize(size.width, size.height);
                // JPEG quality 95 out of 100 applies to pictures taken later.
                cameraParams.setJpegQuality(95);
                camera.setParameters(cameraParams);
                camera.startPreview();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // The Surface has been created, now tell the camera where to draw
            // the preview.
            try
            {
                // Opens the default camera, which is the first back-facing one.
                camera = Camera.open();
                camera.setPreviewDisplay(holder);
                listener.onPreviewReady();
            }
            catch (Exception ex)
            {
                Logger.logError(TAG, ex.getMessage(), ex);
                // Releases a camera that opened but failed to attach so the device is not left
                // locked; the listener then ends the activity as cancelled.
                if (camera != null)
                    camera.release();
                camera = null;
                listener.onPreviewFailed();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // Surface will be destroyed when we return, so stop the preview
            // and release the camera.
            if (camera != null)
            {
                // The preview stops before release, and nulling camera keeps surfaceChanged from
                // using a released object.
                camera.stopPreview();
                camera.release();
            }

            camera = null;
        }
    }

    /**
     * The result arrives in onPictureTaken because this activity is passed as the JPEG callback;
     * shutter and raw callbacks are not used.
     */
    private void takePhoto()
    {
        try
        {
            preview.takePicture(null, null, this);
        }
        catch (Exception ex)
        {
            // Errors are only logged, and the activity stays open for another try.
            Logger.logError(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void onClick(View v)
    {
        takePhoto();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, which happens at the end of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        preview = new CameraPreview(
                this,
                new CameraPreviewListener()
                {
                    @Override
                    public void onPreviewReady()
                    {
                        // Input listeners are attached only after the camera is open, so presses
                        // before that do nothing.
                        preview.setOnKeyListener(CameraActivity.this);
                        preview.setOnClickListener(CameraActivity.this);
                        preview.requestFocus();

                        Toast.makeText(
                                CameraActivity.this,
                                R.string.activity_camera_take_photo,
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onPreviewFailed()
                    {
                        // Returns to the caller with no photo when the camera could not be opened.
                        CameraActivity.this.setResult(RESULT_CANCELED);
                        CameraActivity.this.finish();
                    }
                });

        // Create our Preview view and set it as the content of our
        // activity.
        setContentView(preview);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent keyevent)
    {
        if (keyevent == null)
            return false;

        boolean res = false;
        // Only ACTION_DOWN of the camera or D-pad-center key takes a photo, so one press fires
        // once; returning true consumes it, and other keys pass through.
        if (keyevent.getAction() == KeyEvent.ACTION_DOWN)
            if ((keyevent.getKeyCode() == KeyEvent.KEYCODE_CAMERA) ||
                    (keyevent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER))
            {
                takePhoto();
                res = true;
            }
        return res;
    }

    @Override
    public void onPictureTaken(final byte[] data, Camera camera)
    {
        // finish in the finally block runs in every outcome, including IOException, so the
        // activity always closes after one capture attempt.
        try
        {
            // A null buffer is treated as a cancelled capture.
            if (data != null)
            {
                File output = EspiroApplication.getInstance().getFileManager()
                        .createTempFile(null, ".jpg");
                // try-with-resources flushes and closes the file before the result intent is
                // built.
                try (BufferedOutputStream bos = new BufferedOutputStream(
                        new FileOutputStream(output),
                        8192))
                {
                    bos.write(data);
                }

                Intent intent = new Intent();
                // The File itself goes into the extra as a Serializable; callers read it back with
                // EXTRA_RESULT_PHOTO.
                intent.putExtra(EXTRA_RESULT_PHOTO, output);
                setResult(RESULT_OK, intent);
            }
            else
                setResult(RESULT_CANCELED);
        }
        catch (IOException ex)
        {
            Logger.logError(TAG, ex.getMessage(), ex);
            setResult(RESULT_CANCELED);
        }
        finally
        {
            // Exit activity with intent
            finish();
        }
    }

    /**
     * Lets CameraPreview report whether surfaceCreated managed to open and attach the camera.
     */
    private interface CameraPreviewListener
    {
        void onPreviewReady();

        void onPreviewFailed();
    }

    /**
     * Extra key for the result File; protected so other classes in the package can read it.
     */
    protected static final String EXTRA_RESULT_PHOTO =
        "pl.teltenor.espiro.kolektor.CameraActivity.ResultPhoto";
}
