/*
 * Keeps one process-wide SQLiteOpenHelper over the save_data table and reads rows from it into
 * PatientRecord objects. getInstance builds the helper on its first call. loadRecords filters by
 * the public loginType field, so callers set that field before reading. The table is created when
 * the database file is first opened, at schema version 1.
 */
package scanner.core.display.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the database of saved records (table save_data). One instance per process: the first
 * getInstance call needs a Context, later calls may pass null.
 */
public class DbHelper {
    private static final String DATABASE_NAME = "save_data.db";
    private static final int DATABASE_VERSION = 1;

    private static DbHelper instance;

    /** The signed-in role (101 admin, 102 operator); loadRecords returns only this role's rows. */
    public int loginType;

    public final SQLiteOpenHelper openHelper;

    private DbHelper(Context context) {
        // The long-lived singleton keeps the application's context, not the caller's. A null
        // context on the first call fails here with a NullPointerException.
        openHelper = new OpenHelper(context.getApplicationContext());
    }

    /**
     * Synchronized so that two threads making their first calls at once cannot build two helpers.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbHelper(context);
        }
        return instance;
    }

    /**
     * The rows saved under loginType, oldest first.
     */
    public List<PatientRecord> loadRecords() {
        List<PatientRecord> records = new ArrayList<>();
        SQLiteDatabase db = openHelper.getReadableDatabase();
        // The getters below read by position, so this column order must match indexes 0 to 7.
        // loginType is bound as text; for example, 102 becomes "102".
        Cursor cursor = db.rawQuery("select real_id, id, name, sex, age, file_path, time, image_base64"
                + " from save_data where login_type = ? order by real_id",
                new String[]{Integer.toString(loginType)});
        while (cursor.moveToNext()) {
            PatientRecord record = new PatientRecord();
            record.realId = cursor.getInt(0);
            record.patientId = cursor.getString(1);
            record.name = cursor.getString(2);
            record.sex = cursor.getInt(3);
            record.age = cursor.getInt(4);
            record.filePath = cursor.getString(5);
            record.time = cursor.getString(6);
            record.imageData = cursor.getString(7);
            records.add(record);
        }
        // Releases the cursor only; the database itself stays open, held by openHelper.
        cursor.close();
        return records;
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not yet exist. login_type is stored as a
            // filter column and is not copied into PatientRecord.
            db.execSQL("create table save_data (real_id integer primary key autoincrement, id text,"
                    + " name text, sex integer, age integer, file_path text, time text,"
                    + " login_type integer, image_base64 text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
