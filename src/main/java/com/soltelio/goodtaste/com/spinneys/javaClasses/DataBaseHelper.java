package com.soltelio.goodtaste.com.spinneys.javaClasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The local database: the cart, one row per product (pk, quantity, unit). */
public class DataBaseHelper extends SQLiteOpenHelper {
    public static final String TABLE_CART = "cart";

    public DataBaseHelper(Context context) {
        // Version 1. Raising it runs onUpgrade, which drops the cart.
        super(context, "grocer.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CART + " (pk TEXT, quantity TEXT, unit TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is migrated: the cart is dropped and made empty again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CART);
        onCreate(db);
    }

    public void insertCart(String pk, String quantity, String unit) {
        ContentValues values = new ContentValues();
        values.put("pk", pk);
        values.put("quantity", quantity);
        values.put("unit", unit);
        // Adds a row on every call, so the same pk twice gives two rows.
        getWritableDatabase().insert(TABLE_CART, null, values);
    }

    /** Empties the cart table. */
    public void removeCartCount() {
        getWritableDatabase().delete(TABLE_CART, null, null);
    }

    /** Empties the whole local database; the cart is all it holds. */
    public void removeFullDB() {
        removeCartCount();
    }
}
