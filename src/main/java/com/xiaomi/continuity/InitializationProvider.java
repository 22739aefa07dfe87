/*
 * ContentProvider that serves no data. onCreate reports success, and query, getType, insert,
 * delete and update each throw IllegalStateException. Its only output is dump, which prints the
 * SDK's version code and version name.
 */
package com.xiaomi.continuity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class InitializationProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returning true tells the system the provider loaded, and nothing is initialized here.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public String getType(Uri uri) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }

    /**
     * Runs when the system dumps this provider's state, and writes three indented lines to the
     * given writer.
     */
    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.append("MiContinuitySdk:").println();
        writer.append("  ").append("VERSION_CODE: ").append(String.valueOf(5000307)).println();
        writer.append("  ").append("VERSION_NAME: ").append("5.0.307.10.0803132").println();
    }
}
