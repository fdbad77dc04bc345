/*
 * Serves one fixed file from the app cache under one content URI. openFile is the only working
 * entry point; query returns nothing and every write operation throws. The file is looked up
 * afresh on each open, so a newer download written to the same path is served without any state to
 * reset.
 */
package com.syvitix.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the checked update (cache/updates/meldatia-update.apk, written by LegacyDownloadActivity)
 * to the installer as content://com.syvitix.android.updates/latest.apk, read-only. Not exported:
 * the installer reads it through the permission granted with the install intent.
 */
public final class LegacyUpdateProvider extends ContentProvider {
    /**
     * There is nothing to prepare here, because the file path is built on each openFile call.
     */
    public boolean onCreate() {
        return true;
    }

    public String getType(Uri uri) {
        // A fixed package MIME type for every URI lets the installer recognise the content as an
        // APK.
        return "application/vnd.android.package-archive";
    }

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the path "/latest.apk" is served, and any other path fails as not found. The
        // requested mode is ignored: even a "w" request gets a read-only descriptor. If the file
        // has not been downloaded, ParcelFileDescriptor.open throws FileNotFoundException.
        if (!"/latest.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(new File(getContext().getCacheDir(), "updates"), "meldatia-update.apk"),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
