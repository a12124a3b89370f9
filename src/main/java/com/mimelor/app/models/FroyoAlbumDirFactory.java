package com.mimelor.app.models;

import android.os.Environment;

import java.io.File;

/**
 * Albums live in the shared Pictures directory: <Pictures>/<albumName>.
 */
public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
    }
}
