/*
 * Keeps MediaStore rows in memory so the app can insert audio and read it back under Robolectric.
 * insert appends the values and returns the URI with the row's one-based position as id; getType
 * and openFile map that id back to the row through row. query, update and delete do nothing. The
 * row list is static and is emptied each time a provider is created.
 */
package com.prinovio.allsongs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's MediaStore provider, which Robolectric does not have: it keeps the
 * rows it is given, answers their MIME type and opens their files.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Shared by all instances; a row's id is its position plus one, so ids stay valid only until
     * onCreate clears the list.
     */
    static final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        rows.clear();
        return true;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        rows.add(values);
        // For example, the third insert returns the given URI with id 3 appended.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    private ContentValues row(final Uri uri) {
        final long id = ContentUris.parseId(uri);
        // An id outside 1..size, including a URI whose last segment is not a number, gives null;
        // getType then answers null and openFile throws.
        return id >= 1 && id <= rows.size() ? rows.get((int) id - 1) : null;
    }

    @Override
    public String getType(final Uri uri) {
        final ContentValues row = row(uri);
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        final ContentValues row = row(uri);
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The file is opened read-only from the row's DATA path whatever mode the caller asked
        // for.
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args, final String sortOrder) {
        // No cursor is ever returned, so code that queries this provider sees null.
        return null;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
        return 0;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] args) {
        return 0;
    }
}
