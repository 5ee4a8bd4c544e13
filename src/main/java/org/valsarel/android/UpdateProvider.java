/*
 * Exposes one fixed file to other apps through a content URI. openFile accepts only the path
 * /update.apk and opens files/updates/update.apk read-only. getType labels it as an APK, and
 * insert, delete and update all throw. UpdaterTest reads the file back through this URI to prove
 * that a refused download left the earlier file untouched.
 */
package org.valsarel.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the verified update, files/updates/update.apk, read-only to Android's installer, which
 * AppUpdater grants read access to content://org.valsarel.android.updates/update.apk.
 */
public final class UpdateProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other path is rejected before the disk is touched, so this URI reaches no other
        // file.
        if (!"/update.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        File apk = new File(new File(getContext().getFilesDir(), "updates"), "update.apk");
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No rows are offered; only openFile serves content.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Salt okunur");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Salt okunur");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Salt okunur");
    }
}
