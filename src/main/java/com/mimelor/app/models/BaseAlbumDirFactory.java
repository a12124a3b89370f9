package com.mimelor.app.models;

import android.os.Environment;

import java.io.File;

/**
 * Albums live in the camera folder of external storage: <storage>/dcim/<albumName>.
 */
public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

    private static final String CAMERA_DIR = "/dcim/";

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
    }
}
