/*
 * Base type whose subclasses map an album name to a storage directory.
 */
package com.mimelor.app.models;

import java.io.File;

public abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
