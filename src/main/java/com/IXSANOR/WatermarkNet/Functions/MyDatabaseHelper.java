/*
 * Creates the app's SQLite database on first open, through SQLiteOpenHelper. It holds a history
 * table keyed by an autoincrement ID and a product-list table with no key, and most values in both
 * are stored as text.
 */
package com.IXSANOR.WatermarkNet.Functions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: LogInfo holds the check history, ProductListInfo the cached product list.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "WatermarkNet.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file and calls
     * onUpgrade when this one is higher.
     */
    private static final int DB_VERSION = 1;

    public MyDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // When an insert leaves LogID out, SQLite fills it in, and autoincrement stops the IDs of
        // deleted rows from being handed out again.
        db.execSQL("create table LogInfo(LogID integer primary key autoincrement, CameraTime text,"
                + " ResultIs integer, ProductName text, FactoryName text, ProductNameEn text,"
                + " FactoryNameEn text, ProductPrice text, ProductURL text, TakeCount integer,"
                + " Coordinates text, IsSent text, BarCode text, DetMsg text, DetMsgEn text,"
                + " ProductLogo text, TitleColor text, Title text, TitleEn text, Address text)");
        db.execSQL("create table ProductListInfo(Arr text, Bar text, Factory text, Logo text,"
                + " Arr_en text, Factory_en text, InfoType integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
