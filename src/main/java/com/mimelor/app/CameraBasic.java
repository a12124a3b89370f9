package com.mimelor.app;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.mimelor.app.fragments.UploadCapturedPhoto;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receipt camera of CaptureReceiptFragment (android.hardware.Camera): shows the preview on the
 * given SurfaceView, focuses where the preview is touched, and takes a focused picture. The JPEG is
 * saved with Utils.getPathImageSaveToSdcard and handed to UploadCapturedPhoto under
 * "CAPTURED_IMAGE_FILE_PATH"; the capture screen then closes (UploadCapturedPhoto's retake opens a
 * new one). The camera is opened on resume and released on pause and destroy.
 */
public class CameraBasic implements SurfaceHolder.Callback {

    private Logger LOG = LoggerFactory.getLogger(getClass());

    private Button mCaptureButton;
    private SurfaceView mPreview;
    private Activity mHost;

    private Camera mCamera;
    private boolean isSurfaceReady;
    private boolean isPreviewing;
    private boolean isTakingPicture;

    public CameraBasic() {
    }

    public void onCreate(Button capture, SurfaceView preview, FrameLayout container, Activity host) {
        mCaptureButton = capture;
        mPreview = preview;
        mHost = host;
        mPreview.getHolder().addCallback(this);
        openCamera();
    }

    public void onResume() {
        openCamera();
        startPreview();
    }

    /**
     * Called on pause and on destroy: the camera is handed back so other apps can use it.
     */
    public void onCameraDestroy() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.release();
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
            mCamera = null;
        }
        isPreviewing = false;
        isTakingPicture = false;
    }

    /**
     * Tap to focus: focuses on the touched part of the preview.
     */
    public boolean onTouchSurface(View v, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        if (mCamera == null || !isPreviewing || isTakingPicture || v.getWidth() == 0 || v.getHeight() == 0) {
            return true;
        }
        try {
            // Camera areas run from -1000 to 1000 in both directions over the preview.
            int x = (int) (event.getX() / v.getWidth() * 2000) - 1000;
            int y = (int) (event.getY() / v.getHeight() * 2000) - 1000;
            Rect area = new Rect(clamp(x - 100), clamp(y - 100), clamp(x + 100), clamp(y + 100));
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> areas = new ArrayList<Camera.Area>();
                areas.add(new Camera.Area(area, 1000));
                parameters.setFocusAreas(areas);
                mCamera.setParameters(parameters);
            }
            mCamera.cancelAutoFocus();
            mCamera.autoFocus(null);
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
        return true;
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    /**
     * Focuses, then takes the picture. Without auto focus the picture is taken at once.
     */
    public void takeFocusedPicture() {
        if (mCamera == null || !isPreviewing || isTakingPicture) {
            return;
        }
        isTakingPicture = true;
        mCaptureButton.setEnabled(false);
        try {
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    LOG.debug("onAutoFocus success: " + success);
                    takePicture();
                }
            });
        } catch (RuntimeException e) {
            Utils.printException(e, LOG);
            takePicture();
        }
    }

    private void takePicture() {
        if (mCamera == null) {
            isTakingPicture = false;
            mCaptureButton.setEnabled(true);
            return;
        }
        try {
            mCamera.takePicture(null, null, mJpegCallback);
        } catch (RuntimeException e) {
            Utils.printException(e, LOG);
            isTakingPicture = false;
            mCaptureButton.setEnabled(true);
        }
    }

    /**
     * Back to the live preview for another picture.
     */
    public void reTake() {
        if (mHost == null) {
            return;
        }
        isTakingPicture = false;
        mCaptureButton.setEnabled(true);
        isPreviewing = false;
        openCamera();
        startPreview();
    }

    private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The camera stops its preview once the picture is taken.
            isPreviewing = false;
            isTakingPicture = false;
            mCaptureButton.setEnabled(true);
            if (data == null || mHost == null || mHost.isFinishing()) {
                return;
            }
            String path = Utils.getPathImageSaveToSdcard(data);
            LOG.debug("picture saved to: " + path);

            Bundle b = new Bundle();
            if (mHost.getIntent().getExtras() != null) {
                b.putAll(mHost.getIntent().getExtras());
            }
            b.putString("CAPTURED_IMAGE_FILE_PATH", path);
            MimelorFragmentActivity.fireFragmentIntent(mHost, UploadCapturedPhoto.class, b);
            mHost.finish();
        }
    };

    private void openCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            // No camera, or it is in use or not permitted.
            Utils.printException(e, LOG);
            mCamera = null;
        }
        if (mCamera == null) {
            LOG.warn("no camera to open");
            return;
        }
        try {
            int orientation = getCameraOrientation();
            mCamera.setDisplayOrientation(orientation);
            Camera.Parameters parameters = mCamera.getParameters();
            // The JPEG carries the same rotation in its EXIF data, which UploadCapturedPhoto reads.
            parameters.setRotation(orientation);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            mCamera.setParameters(parameters);
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    /**
     * Degrees to turn the back camera's image so that it is upright on the current display.
     */
    private int getCameraOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int degrees = 0;
        switch (mHost.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void startPreview() {
        if (mCamera == null || !isSurfaceReady || isPreviewing) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mPreview.getHolder());
            mCamera.startPreview();
            isPreviewing = true;
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaceReady = true;
        openCamera();
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || isTakingPicture) {
            return;
        }
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
        isPreviewing = false;
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceReady = false;
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Utils.printException(e, LOG);
            }
        }
        isPreviewing = false;
    }
}
