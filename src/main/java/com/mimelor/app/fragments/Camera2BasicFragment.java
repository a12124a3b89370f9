package com.mimelor.app.fragments;

import android.support.v4.app.Fragment;

import com.mimelor.app.CameraBasic;

/**
 * Camera screen part that CaptureReceiptFragment falls back on when it has no CameraBasic of its
 * own: taking and retaking the picture go through a CameraBasic.
 */
public class Camera2BasicFragment extends Fragment {

    private final CameraBasic mCameraBasic = new CameraBasic();

    public void takePicture() {
        mCameraBasic.takeFocusedPicture();
    }

    public void retakePicture() {
        mCameraBasic.reTake();
    }
}
