/*
 * Stores a login token, a biometric value and a cache-clear date in a local SQLite database on
 * Android, and mirrors the token and biometric value into the static fields of AppStatic.
 * SQLiteOpenHelper calls onCreate to build the three tables the first time a database is opened,
 * and each public method then opens a writable database on demand. The token and biometric tables
 * are each meant to hold one row: the select methods read a value only when exactly one row exists
 * and otherwise clear the table. The cache table holds the date that the day count is measured
 * from.
 */
package la.tplus.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SqliteHelper extends SQLiteOpenHelper {

    private static final String databaseName = "tplus_sqlite_db.db";
    private static final String userTable = "tb_user_login";
    private static final String biometricTable = "tb_biometric";
    private static final String cacheTable = "tb_cache";
    private static final String[] userFields = {
            "id",
            "tptoken",
            "created_date"
    };
    private static final String[] biometricFields = {
            "id",
            "bioFinger",
            "created_date"
    };

    public SqliteHelper(@Nullable Context context) {
        // Schema version 1; raising this number makes SQLiteOpenHelper call onUpgrade on devices
        // that already have the file.
        super(context, databaseName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;

        // The second column is named vtutoken, so selectUserToken's column index 1 returns the
        // token.
        sql = "create table " + userTable + " (" +
                userFields[0] + " TEXT PRIMARY KEY, " +
                "vtutoken TEXT, " +
                userFields[2] + " DATETIME)";
        db.execSQL(sql);

        sql = "create table " + biometricTable + " (" +
                biometricFields[0] + " TEXT PRIMARY KEY, " +
                biometricFields[1] + " TEXT, " +
                biometricFields[2] + " DATETIME)";
        db.execSQL(sql);

        sql = "create table " + cacheTable + " (id TEXT PRIMARY KEY,  cache_date DATE)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops all three tables on a version change.
        db.execSQL("DROP TABLE IF EXISTS " + userTable);
        db.execSQL("DROP TABLE IF EXISTS " + biometricTable);
        db.execSQL("DROP TABLE IF EXISTS " + cacheTable);
    }


    /**
     * Returns whole days since the stored cache_date. The first call on an empty table inserts
     * today and returns 0. Only the first row is read.
     */
    public int getClearCacheDays() {
        int result = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        String sql = "SELECT (julianday('now') - julianday(cache_date)) FROM tb_cache";
        Cursor c = db.rawQuery(sql, null);
        // julianday gives fractional days, and getInt truncates them, so a date 3.6 days old
        // yields 3.
        if (c.getCount() >= 1) {
            if (c.moveToNext()) {
                result = c.getInt(0);
            } else {
                result = 5;
            }
        } else {
            try {
                ContentValues values = new ContentValues();
                values.put("id", "001");
                // Stored as yyyy-MM-dd, a form that julianday can parse.
                values.put("cache_date", getCurrentDate());
                db.insert(cacheTable, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        c.close();

        return result;
    }

    /**
     * Resets the cache date to today and returns true if no exception is thrown, including when
     * there are no rows to update.
     */
    public boolean updateCacheClear() {
        boolean result = true;
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("id", "001");
            values.put("cache_date", getCurrentDate());

            // An empty where clause means no WHERE is applied, so every row is set to id 001 and
            // today's date.
            long res = db.update(cacheTable, values, "", null);
            if (res == -1) result = false;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public boolean insertUserLogin(String loginToken) {
        boolean result = true;
        try {
            // Assigned before the insert, so the in-memory token changes even if the write fails.
            AppStatic.loginToken = loginToken;

            SQLiteDatabase db = this.getWritableDatabase();
            // The id is the current millisecond time, so two inserts in the same millisecond clash
            // on the primary key, and insert returns -1.
            String id = String.valueOf(System.currentTimeMillis());

            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("vtutoken", loginToken);
            values.put("created_date", getCurrentDateTime());

            long res = db.insert(userTable, null, values);
            if (res == -1) result = false;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Returns the token only when exactly one row exists. With two or more rows it deletes them
     * all and returns an empty string, and with none it returns an empty string.
     * AppStatic.loginToken is overwritten with the result in every case.
     */
    public String selectUserToken() {
        String loginToken = "";
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT * FROM tb_user_login";
        Cursor c = db.rawQuery(sql, null);
        if (c.getCount() == 1) {
            if (c.moveToNext()) {
                loginToken = c.getString(1);
            }
        } else if (c.getCount() > 1) {
            deleteUserToken();
        }
        c.close();
        AppStatic.loginToken = loginToken;
        return loginToken;
    }

    /**
     * Removes every row and returns false whether or not the delete succeeded.
     */
    public boolean deleteUserToken() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(userTable, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //Biometric
    public boolean insertBiometric(String fingerprint) {
        boolean result = true;
        try {
            AppStatic.fingerprint = fingerprint;
            SQLiteDatabase db = this.getWritableDatabase();
            String id = String.valueOf(System.currentTimeMillis());
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("bioFinger", fingerprint);
            values.put("created_date", getCurrentDateTime());
            long res = db.insert(biometricTable, null, values);
            if (res == -1) result = false;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Follows the same one-row rule as selectUserToken. Column 1 is bioFinger, and
     * AppStatic.fingerprint is set to the result.
     */
    public String selectBiometric() {
        String finger = "";
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT * FROM tb_biometric";
        Cursor c = db.rawQuery(sql, null);
        if (c.getCount() == 1) {
            if (c.moveToNext()) {
                finger = c.getString(1);
            }
        } else if (c.getCount() > 1) {
            deleteBiometric();
        }
        c.close();
        AppStatic.fingerprint = finger;
        return finger;
    }

    /**
     * Clears the whole table. The return value is always false.
     */
    public boolean deleteBiometric() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(biometricTable, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private String getCurrentDateTime() {
        // The format object is built per call, so no SimpleDateFormat instance is shared across
        // threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        return simpleDateFormat.format(new Date());
    }

    private String getCurrentDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
        return simpleDateFormat.format(new Date());
    }

}
