package com.soltelio.goodtaste.com.spinneys.managers;

import android.content.Context;

import com.soltelio.goodtaste.com.spinneys.Activities.Login_Activity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cart of this session: how many items it holds (kept in MyPrefsFile as CART_COUNT) and the
 * substitution choice made at checkout ("" until one is made).
 */
public class CartManager {
    /**
     * Made when the class loads: one cart per process, so substitution is "" again after a
     * restart.
     */
    private static final CartManager instance = new CartManager();
    private String substitution = "";

    public static CartManager getInstance() {
        return instance;
    }

    /** Counts the quantities of the server cart's lines. */
    public void setCartCount(Context context, JSONObject cart) {
        int count = 0;
        JSONArray lines = cart.optJSONArray("lines");
        // A cart without lines counts 0, and a line without quantity adds 0: lines of 2 and 3 give
        // 5.
        for (int i = 0; lines != null && i < lines.length(); i++) {
            count += lines.optJSONObject(i).optInt("quantity");
        }
        context.getSharedPreferences(Login_Activity.MY_PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("CART_COUNT", count).apply();
    }

    public String getSubstitution() {
        return substitution;
    }

    public void setSubstitution(String substitution) {
        this.substitution = substitution;
    }
}
