/*
 * Exposes the "apps" SQLite table, reached through DatabaseHelper, to content resolvers under one
 * authority. A URI ending in "apps" addresses the whole table and "apps/<number>" a single row by
 * _id; delete, update and query add that id condition to the caller's selection. Every write
 * notifies observers of the URI it was given, and query cursors register for notifications on
 * their URI, so open cursors learn of changes. Projections may name only the five declared
 * columns.
 */
package com.talvelor.appslocker.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;

public class AppsContentProvider extends ContentProvider {
    /**
     * authority and appsPath build contentUri, and the authority must match the provider's
     * registered authority for resolvers to reach it.
     */
    private static String authority = "com.talvelor.appslocker.model.appsloader.free";
    private static String appsPath = "apps";
    public static String columnDisplayName = "display_name";
    public static String columnId = "_id";
    public static String columnPackageName = "package_name";
    public static String columnStatus = "status";
    public static String columnIsAdvancedLock = "ISAdvancedLock";
    public static Uri contentUri = Uri.parse("content://" + authority + "/" + appsPath);
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private DatabaseHelper dbHelper;

    static {
        // "#" matches only a numeric segment, so "apps/5" gives code 20 while "apps/x" gives
        // NO_MATCH and reaches the IllegalArgumentException branches.
        uriMatcher.addURI(authority, appsPath, 10);
        uriMatcher.addURI(authority, appsPath + "/#", 20);
    }

    /**
     * A null projection passes and means all columns; a single name outside the five listed makes
     * query throw before the database is touched.
     */
    private void checkProjection(String[] projection) {
        String[] available = {columnPackageName, columnDisplayName, columnStatus, columnId, columnIsAdvancedLock};
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
            if (!new HashSet<>(Arrays.asList(available)).containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        SQLiteDatabase database = dbHelper.getDatabase();
        String id;
        int rowsDeleted;
        switch (match) {
            case 10:
                rowsDeleted = database.delete("apps", selection, selectionArgs);
                break;
            // For "apps/5" with selection "status=1" the where clause becomes "_id=5 and
            // status=1", and selectionArgs still bind to the caller's placeholders.
            case 20:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = database.delete("apps", columnId + "=" + id, null);
                    break;
                }
                rowsDeleted = database.delete("apps", columnId + "=" + id + " and " + selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers of this URI, including cursors returned by query, are told the data changed;
        // this happens even when no rows were deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = uriMatcher.match(uri);
        SQLiteDatabase database = dbHelper.getDatabase();
        long id;
        switch (match) {
            case 10:
                // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that number
                // becomes the last segment of the returned URI.
                id = database.insert("apps", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return Uri.parse(contentUri + "/" + id);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Every other method reads dbHelper, so it is set here before any request is served.
        dbHelper = DatabaseHelper.getInstance(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        checkProjection(projection);
        queryBuilder.setTables("apps");
        switch (uriMatcher.match(uri)) {
            case 10:
                break;
            case 20:
                // appendWhere adds the id condition alongside the caller's selection, so a
                // single-row query still honours extra filters.
                queryBuilder.appendWhere(columnId + "=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Cursor cursor = queryBuilder.query(dbHelper.getDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the notification URI lets the cursor's observers see later notifyChange
        // calls from insert, update and delete.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        SQLiteDatabase database = dbHelper.getDatabase();
        String id;
        int rowsUpdated;
        switch (match) {
            case 10:
                rowsUpdated = database.update("apps", values, selection, selectionArgs);
                break;
            case 20:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = database.update("apps", values, columnId + "=" + id, null);
                    break;
                }
                rowsUpdated = database.update("apps", values, columnId + "=" + id + " and " + selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }
}
