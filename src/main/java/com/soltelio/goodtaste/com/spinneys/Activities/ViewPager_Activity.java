package com.soltelio.goodtaste.com.spinneys.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.soltelio.goodtaste.com.spinneys.Models.Brands;
import com.soltelio.goodtaste.com.spinneys.fragments.Fragment_BrandsBySearch;
import com.soltelio.goodtaste.com.spinneys.fragments.Home_Fragment;
import com.soltelio.goodtaste.com.spinneys.fragments.NewAddressAddFromDelivery_Fragment;
import com.soltelio.goodtaste.com.spinneys.fragments.PreferenceFragment;
import com.soltelio.goodtaste.com.spinneys.fragments.ShoppingCart_fragment;
import com.soltelio.goodtaste.com.spinneys.javaClasses.IOnBackPressed;
import com.soltelio.goodtaste.com.spinneys.javaClasses.TopDialogFragment;
import com.soltelio.spinneys.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: Home, and a bottom bar whose other items open their screens in
 * frame_container on the back stack, each under its class name.
 */
public class ViewPager_Activity extends AppCompatActivity {
    /**
     * Static, so fragments reach the bar without holding the activity. They point at the views of
     * the latest onCreate.
     */
    public static View navView;
    public static BottomNavigationView navViewBar;
    /** The sort options, kept while the app runs so that the choice survives reopening. */
    public static List<Brands> sortList = new ArrayList<>();
    /**
     * Both flags hold the strings "true" or "false", not booleans.
     */
    public static String RiderectToUpdateProfile = "false";
    public static String gotCategory = "false";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);
        navView = findViewById(R.id.navView);
        navViewBar = findViewById(R.id.navViewBar);
        navViewBar.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
            // Home alone replaces the container without a back stack entry.
            case R.id.nav_home:
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new Home_Fragment()).commit();
                break;
            case R.id.nav_sort:
                open(new Fragment_BrandsBySearch());
                break;
            case R.id.nav_cart:
                open(new ShoppingCart_fragment());
                break;
            case R.id.nav_address:
                Fragment address = new NewAddressAddFromDelivery_Fragment();
                Bundle bundle = new Bundle();
                // The address screen opens blank: address, city, area, lat and lon are all empty
                // strings.
                for (String key : new String[]{"address", "city", "area", "lat", "lon"}) {
                    bundle.putString(key, "");
                }
                address.setArguments(bundle);
                open(address);
                break;
            case R.id.nav_account:
                open(new PreferenceFragment());
                break;
            }
            // Returning true marks the tapped item as selected, also for ids not handled above.
            return true;
        });
        // Only on a fresh start. After recreation the fragment manager restores the shown screen,
        // and selecting Home would replace it.
        if (savedInstanceState == null) {
            navViewBar.setSelectedItemId(R.id.nav_home);
        }
    }

    /** Opens a screen in frame_container on the back stack, named by its class. */
    public void open(Fragment fragment) {
        // The back stack entry is named by the simple class name, such as ShoppingCart_fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    @Override
    public void onBackPressed() {
        // The shown screen handles back first. The default pop or finish runs only when it is no
        // IOnBackPressed or returns false.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (!(shown instanceof IOnBackPressed) || !((IOnBackPressed) shown).onBackPressed()) {
            super.onBackPressed();
        }
    }

    /** The same top dialog as the login screen's, for the screens hosted here. */
    public static void showTopDialog(String errorMsg, Activity activity) {
        // activity must be a FragmentActivity, or the cast throws ClassCastException.
        // commitAllowingStateLoss adds the dialog even after state was saved, at the cost of
        // losing it on recreation.
        Fragment selectOptionDialog = new TopDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("dataKey", errorMsg);
        selectOptionDialog.setArguments(bundle);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(selectOptionDialog, "TopDialogFragment").commitAllowingStateLoss();
    }

    /** The bar's screens call this when they show, so the bar comes back after a screen that hid it. */
    public static void showNavigation() {
        // navView is set by onCreate; before that it is null.
        Fragment_BrandsBySearch.animateViewVisibility(navView, View.VISIBLE);
    }
}
