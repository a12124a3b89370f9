/*
 * Sets up the app process when it starts. It enables the beacon handler, sets the root logback
 * level from the debuggable flag, and tries to move the cache directory onto external storage.
 * onCreate fixes the order of these steps. The log level is set before the cache setup writes its
 * log lines, and the static instance is published last. Once onCreate has run, getCacheDir returns
 * either the external cache path or the platform default.
 */
package com.mimelor.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import ch.qos.logback.classic.Level;

import com.mimelor.SBeaconHandler;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimelorApplication extends Application {

    /**
     * Application instance wrapper
     */
    private static MimelorApplication instance;

    /**
     * Logger
     */
    private Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Application base path used in cache
     */
    protected File extStorageAppBasePath;

    /**
     * Application base cache path
     */
    protected File extStorageAppCachePath;

    /**
     * Set log level when debug/not
     */
    private void configLogLevel() {
        // The cast to the logback class is needed because the slf4j Logger interface has no
        // setLevel. Loggers without their own level, LOG included, inherit the ROOT level.
        ch.qos.logback.classic.Logger l = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        boolean isDebuggable = isDebuggable();
        // Trace level for debuggable builds, info level otherwise
        if (isDebuggable) {
            l.setLevel(Level.TRACE);
            LOG.info("Set log level to TRACE");
        } else {
            l.setLevel(Level.INFO);
            LOG.info("Set log level to INFO");
        }
    }

    /**
     * Set cache directory for web view and supporting views.
     */
    private void initWebCacheDirectory() {
        LOG.debug("begin init web cache");
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalStorageDir = Environment.getExternalStorageDirectory();
            LOG.info("externalStorageDir: " + externalStorageDir);
            if (externalStorageDir != null) {
                // Builds externalDir/Android/data/packageName. For example, an external dir
                // /sdcard and a package a.b give /sdcard/Android/data/a.b.
                extStorageAppBasePath = new File(externalStorageDir.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName());
            }
            if (extStorageAppBasePath != null) {
                extStorageAppCachePath = new File(extStorageAppBasePath.getAbsolutePath() + File.separator + "cache");
                LOG.info("storageCache: " + extStorageAppCachePath.getAbsolutePath());
            }
            // Starts true so that a cache directory that already exists counts as usable. Only a
            // failed mkdirs turns it false.
            boolean isCachePathAvailable = true;
            if (!extStorageAppCachePath.exists()) {
                LOG.info("make dirs");
                isCachePathAvailable = extStorageAppCachePath.mkdirs();
                LOG.info("make dir succeed: " + isCachePathAvailable);
            }
            if (!isCachePathAvailable) {
                // Clearing the field makes getCacheDir fall back to the platform's own cache
                // directory.
                extStorageAppCachePath = null;
                LOG.info("extStorageAppCachePath: " + isCachePathAvailable + ", " + extStorageAppCachePath);
            }
        }
    }

    public boolean isDebuggable() {
        // Try to detect whether we are debugging or not
        ApplicationInfo appInfo = getApplicationInfo();
        // Non-zero only when the manifest's debuggable bit is set in the application flags.
        return (0 != ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)));
    }

    @Override
    public File getCacheDir() {
        // The field is null before initWebCacheDirectory runs, when storage is not mounted, or
        // when the directory could not be created. In each of those cases the inherited cache
        // directory is returned.
        return extStorageAppCachePath != null ? extStorageAppCachePath : super.getCacheDir();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SBeaconHandler.getInstance().enable(this);
        configLogLevel();
        LOG.info("call init web cache on Application");
        initWebCacheDirectory();
        instance = this;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static MimelorApplication getInstance() {
        return instance;
    }
}
