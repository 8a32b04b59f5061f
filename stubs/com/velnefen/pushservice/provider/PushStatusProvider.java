/*
 * Answers every query, whatever the uri or arguments, with one push_status row from
 * PushService.status; writes change nothing.
 */
package com.velnefen.pushservice.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.velnefen.pushservice.service.PushService;

/**
 * Stand-in for the push service app's status provider
 * (content://com.velnefen.pushservice.provider/push_status): one row, column push_status, the
 * stand-in's own state. Read-only.
 */
public class PushStatusProvider extends ContentProvider {
    public static final String AUTHORITY = "com.velnefen.pushservice.provider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"push_status"});
        cursor.addRow(new Object[] {PushService.status(getContext())});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
