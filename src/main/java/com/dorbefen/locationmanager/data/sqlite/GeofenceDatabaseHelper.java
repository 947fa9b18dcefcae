package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class GeofenceDatabaseHelper extends SQLiteOpenHelper {

    private static GeofenceDatabaseHelper instance;

    private static final int version = 4;
    private static final String sqlOne   = SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create(""));
    public static final String sqlTwo   = SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create(""));
    public static final String sqlThree = SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create(""));
    private static final String sqlFour  = SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create(""));
    private static final String sqlFive  = SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create(""));
    private static final String sqlSix   = SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create(""));
    private static final String sqlSeven = SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create(""));
    private static final String sqlEight  = SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create(""));
    private static final String sqlNine  = SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create(""));
    private static final String sqlTen  = SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create(""));
    private static final String sqlEleven = SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create(""));

    public static GeofenceDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // IMPORTANT ensure application context is used
            instance = new GeofenceDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceDatabaseHelper(Context context) {
        super(context, SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create("")), null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create("")));
        db.execSQL(SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create("")));

        TSLog.logger.debug(SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create("")));
        TSLog.logger.debug(SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create("")));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create("")),
                SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create(""))
                + oldVersion + SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create("")) + newVersion);
        switch(oldVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create("")));
            case 2:
                try {
                    db.execSQL(SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create("")),
                            SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create("")) + e.getMessage());
                }
            case 3:
                db.execSQL(SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create("")));
                try {
                    db.execSQL(SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create("")),
                            SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create("")) + e.getMessage());
                }
                break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch(newVersion) {
            case 1:
                db.execSQL(SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create("")));
            case 2:
                db.execSQL(SQLiteLocationDAO.onCreate(GeofenceDatabaseHelper$GeofenceDAO.create("")));
                break;
            default:
                break;
        }
        onCreate(db);
    }
}
