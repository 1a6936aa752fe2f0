/*
 * Keeps an SQLite table of captured media (tag, description, size, path, location, upload flag,
 * lens) and serves path lists for the album. Queries return only paths whose files still exist on
 * disk, newest first, and store the count in a field that the count getters read afterwards.
 * Deleting by path removes the row and, only if a row was removed, the matching MediaStore entry.
 */
package com.norlador.uhandy;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Log;

import com.norlador.uhandy.models.Photo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AlbumOpenHelper extends SQLiteOpenHelper {
    /**
     * Fresh installs get this schema directly. LENS is included here, but DRAWED_BLOB is only
     * added by the upgrade steps.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE photo(" +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "TAG TEXT," +
                    "DESC TEXT," +
                    "TIME DEFAULT CURRENT_TIMESTAMP," +
                    "SIZE INTEGER," +
                    "PATH TEXT," +
                    "LAT DOUBLE, " +
                    "LNG DOUBLE, " +
                    "UPLOAD BOOLEAN," +
                    "LENS INTEGER);";

    private static final String TABLE_NAME = "photo";
    /**
     * When this is higher than the stored version, SQLiteOpenHelper calls onUpgrade on the next
     * open.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Counts from the last query and queryAllPath calls. Each keeps its value until its method
     * runs again.
     */
    private long numPhotos;
    private long numAllPhotos;

    public AlbumOpenHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("ORION", "upgrade => " + newVersion + " " + oldVersion);
        if (newVersion > oldVersion) {
            /* add a column */
            db.beginTransaction();
            // The steps depend on the old version. From 1, LENS is added (existing rows get lens
            // 1) along with DRAWED_BLOB; from 2, only DRAWED_BLOB is added. Both run inside one
            // transaction that is marked successful after the steps.
            switch (oldVersion) {
                case 1:
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN LENS INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN DRAWED_BLOB BLOB DEFAULT 1");//1 => true
                    break;
                case 2:
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN DRAWED_BLOB BLOB DEFAULT 1");//1 => true
                    break;
                default:
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } else {
            onCreate(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("ORION", "downgrade => " + newVersion + " " + oldVersion);
        if (oldVersion > newVersion) {
            /* delete a column */
            db.beginTransaction();
            switch (newVersion) {
                case 1:
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " DROP COLUMN LENS ");
                    break;
                default:
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } else {
            onCreate(db);
        }
    }


    /**
     * Returns the new row id, or -1 on failure as SQLiteDatabase.insert does. TIME is left to its
     * column default, the current timestamp.
     */
    public long insert(Photo photo) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("TAG", photo.itemId);
        values.put("DESC", photo.description);
        values.put("SIZE", photo.size);
        values.put("PATH", photo.path);
        values.put("LAT", photo.lat);
        values.put("LNG", photo.lng);
        values.put("UPLOAD", photo.isUploaded);
        values.put("LENS", photo.intLens);
        return db.insert("photo", null, values);
    }

    public int deleteByPath(@NonNull ContentResolver contentResolver, @NonNull String path) {
        SQLiteDatabase db = getWritableDatabase();
        Uri uri = Uri.parse(path);
        path = uri.getPath();
        int result = db.delete("photo", "PATH == ?", new String[]{path});
        // MediaStore is touched only when at least one row matched.
        if (result > 0) {
            deleteFileFromMediaStore(contentResolver, new File(path));
        }
        return result;
    }

    /**
     * Returns rows for one TAG, newest first. Index 5 is PATH in the CREATE_TABLE column order
     * (ID, TAG, DESC, TIME, SIZE, PATH), and rows whose file is gone are skipped. The kept count
     * is stored in numPhotos.
     */
    public ArrayList<String> query(@NonNull String itemId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("photo", null, "TAG == ?", new String[]{itemId}, null, null, "TIME DESC", null);
        ArrayList<String> resp = new ArrayList<>();
        long count = 0;
        try {
            if (c.moveToFirst()) {
                while (true) {
                    if (new File(c.getString(5)).exists()) {
                        resp.add(c.getString(5));
                        ++count;
                    }
                    if (!c.moveToNext()) {
                        break;
                    }
                }
            }
        } finally {
            c.close();
        }
        numPhotos = count;
        return resp;
    }

    public ArrayList<String> queryAllPath(Photo.Lens lens) {
        String[] selectionArgs;
        // The query always has three LENS = ? slots. Null fills them with 1, 2 and 0 so all three
        // values match; otherwise the lens's integer is repeated so only it matches. Rows with any
        // other LENS value, or NULL, are never returned.
        if (lens == null) {
            selectionArgs = new String[]{String.valueOf(Photo.INT_LENS_HIGH),
                    String.valueOf(Photo.INT_LENS_LOW),
                    String.valueOf(Photo.INT_LENS_UNDEFINED)};
        } else {
            selectionArgs = new String[]{String.valueOf(Photo.getIntegerFromLensEnum(lens)),
                    String.valueOf(Photo.getIntegerFromLensEnum(lens)),
                    String.valueOf(Photo.getIntegerFromLensEnum(lens))};
        }
        Cursor c = getReadableDatabase().query("photo",
                new String[]{"PATH"},
                "LENS = ? " +
                        " OR LENS = ?" +
                        " OR LENS = ?",
                selectionArgs, null, null, "TIME DESC", null);
        ArrayList<String> resp = new ArrayList<>();
        long count = 0;
        try {
            if (c.moveToFirst()) {
                while (true) {
                    if (new File(c.getString(0)).exists()) {
                        resp.add(c.getString(0));
                        ++count;
                    }
                    if (!c.moveToNext()) {
                        break;
                    }
                }
            }
        } finally {
            c.close();
        }
        numAllPhotos = count;
        return resp;
    }

    /**
     * Runs a full unfiltered query just to count the files that still exist.
     */
    public long numberOfAllPhotos() {
        queryAllPath(null);
        return numAllPhotos;
    }

    /**
     * Deletes the MediaStore external files entry whose DATA column equals the file's path, trying
     * the canonical path first. The absolute path is tried only when nothing matched and it
     * differs, for example through a symlinked directory. If getCanonicalPath throws, the absolute
     * path is used on the first try, so the second try is skipped.
     */
    public void deleteFileFromMediaStore(ContentResolver contentResolver, File file) {
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }
        Uri uri = MediaStore.Files.getContentUri("external");
        int result = contentResolver.delete(uri,
                MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});
        if (result == 0) {
            String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath)) {
                contentResolver.delete(uri,
                        MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
            }
        }
    }

    /**
     * Count from the latest query(itemId) call, or 0 before any call.
     */
    public long getNumPhotos() {
        return numPhotos;
    }
}
