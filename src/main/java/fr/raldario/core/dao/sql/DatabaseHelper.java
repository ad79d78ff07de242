/*
 * Creates and hands out the one SQLite database behind the DAOs. getDatabase keeps a single helper
 * in a static field, builds a new one only when the application context differs from the one it
 * holds, and returns that helper's writable database. On first opening, onCreate makes each table
 * listed in TABLES with an autoincrement _id, a required json column and that table's own columns.
 * A version change drops every listed table and rebuilds them empty, so locally kept rows do not
 * survive an upgrade.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The application's one local database. Each table keeps its beans whole as JSON, beside the
 * columns that the DAOs' queries filter or sort on.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Table name, then its columns besides _id and json.
     */
    private static final String[][] TABLES = {
            {"catalog", "server_pk TEXT UNIQUE, server_id INTEGER, type INTEGER, is_default INTEGER"},
            {"land", "server_pk TEXT UNIQUE, is_default INTEGER"},
            {"enterprise", "server_pk TEXT UNIQUE, entity_type INTEGER, sub_type INTEGER"},
            {"user_key", "user_pk TEXT, form_field_id INTEGER, data_id TEXT"},
            {"form", "server_pk TEXT UNIQUE"},
            {"fact", "server_pk TEXT UNIQUE, document_type_pk TEXT, entity_pk TEXT, date_fait INTEGER"},
            {"patient", "server_pk TEXT UNIQUE, external_pk TEXT"},
            {"city_doctor", "server_pk TEXT UNIQUE, name TEXT, first_name TEXT"},
            {"biology_analysis", "server_pk TEXT UNIQUE, loinc TEXT, platform TEXT"},
            {"appointment", "server_pk TEXT UNIQUE, sampler_pk TEXT, office_pk TEXT, date INTEGER, date_sample INTEGER,"
                    + " section TEXT, status TEXT, over INTEGER, qrcode_origin TEXT"},
            {"dmdiv_result", "appointment_id INTEGER, dmdiv_id INTEGER, product_external_pk TEXT"},
            {"barcode", "appointment_id INTEGER, number TEXT, type_pk TEXT"},
            {"prescription", "server_pk TEXT UNIQUE, patient_pk TEXT"},
            {"sampler_establishment", "server_pk TEXT UNIQUE, establishment_sample_id INTEGER"},
            {"tour", "server_pk TEXT UNIQUE"},
    };

    /**
     * Shared by all callers; read and replaced only inside the synchronized getDatabase.
     */
    private static DatabaseHelper sInstance;

    private final Context mContext;

    private DatabaseHelper(Context pContext) {
        // Database version 1; raising it makes SQLiteOpenHelper call onUpgrade, which discards
        // every listed table.
        super(pContext, "thuit.db", null, 1);
        mContext = pContext;
    }

    /**
     * @return the database of the context's application, opened once
     */
    public static synchronized SQLiteDatabase getDatabase(Context pContext) {
        // Reducing to the application context makes calls from any activity or service of the app
        // compare equal below, so they reuse one helper instead of opening a new one each time.
        Context application = pContext.getApplicationContext();
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new DatabaseHelper(application);
        }
        return sInstance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase pDatabase) {
        for (String[] table : TABLES) {
            // For "form" this runs CREATE TABLE form (_id INTEGER PRIMARY KEY AUTOINCREMENT, json
            // TEXT NOT NULL, server_pk TEXT UNIQUE).
            pDatabase.execSQL("CREATE TABLE " + table[0] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL, " + table[1] + ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion) {
        // The old and new version numbers are not looked at; only tables named in TABLES are
        // dropped.
        for (String[] table : TABLES) {
            pDatabase.execSQL("DROP TABLE IF EXISTS " + table[0]);
        }
        onCreate(pDatabase);
    }
}
