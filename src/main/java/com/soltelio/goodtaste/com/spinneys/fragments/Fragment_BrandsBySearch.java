/*
 * Shows a sort-option screen over the host activity. On creation it inflates the layout, hides the
 * activity's bottom navigation and the Intercom launcher, and lists sort choices from
 * ViewPager_Activity's static sortList through a SortAdapter. That list is filled with seven
 * entries, each a display name plus a sort key, only while it is empty, so entries as left by an
 * earlier visit are shown again. The back label, the back image, the apply button and the
 * back-press callback each pop the fragment back stack when it has entries.
 */
package com.soltelio.goodtaste.com.spinneys.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soltelio.goodtaste.com.spinneys.Activities.ViewPager_Activity;
import com.soltelio.goodtaste.com.spinneys.Models.Brands;
import com.soltelio.goodtaste.com.spinneys.adapters.SortAdapter;
import com.soltelio.goodtaste.com.spinneys.javaClasses.IOnBackPressed;
import com.soltelio.spinneys.R;
import com.google.android.material.button.MaterialButton;

import io.intercom.android.sdk.Intercom;

public class Fragment_BrandsBySearch extends Fragment implements IOnBackPressed {
    private EditText surname;
    public static final String RESULT_FULL_NAME = "RESULT_FULL_NAME";
    public static final String EXTRA_NAME = "EXTRA_NAME";
    ViewPager_Activity activity;
    int sortIndex=0;
    /**
     * Static, so one value is shared by every instance; it starts at "relevance", the key given to
     * the first entry seeded into sortList.
     */
    public static String selecteditems="relevance";
    MaterialButton applyButton;
    RecyclerView sortRecycler;
    String[] sortLabels ={"Relevancy",
            "Customer Rating",
            "Newest",
            "Price High to Low",
            "Price Low to High",
            "Title A to Z",
            "Title Z to A"};

    TextView backLabel;

    ImageView backImage;
    SortAdapter sortAdapter;

    /**
     * Fades a view in or out and sets its visibility. Showing makes the view visible at once while
     * alpha rises to 1. Any other value fades alpha to 0 first and applies the visibility only
     * when that fade ends.
     */
    public static void animateViewVisibility(final View view, final int visibility) {
        view.animate().cancel();
        // The listener set on a view's animator stays for later animations, so it is cleared here;
        // otherwise a listener from an earlier hide could set the view hidden again after it has
        // been shown.
        view.animate().setListener(null);
        if (visibility == View.VISIBLE) {
            view.animate().alpha(1f).start();
            view.setVisibility(View.VISIBLE);
        } else {
            view.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(visibility);
                }
            }).alpha(0f).start();
        }
    }
    /**
     * Returns true in both branches, so the back press counts as handled even when the stack is
     * empty and nothing is popped; in that case it only logs.
     */
    @Override
    public boolean onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            Log.i("MainActivity", "popping backstack");
            fragmentManager.popBackStack();
        } else {
            Log.i("MainActivity", "nothing on backstack, calling super");
        }
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means layout params on the layout's root are not taken from
        // any container.
        View view=getActivity().getLayoutInflater().inflate(R.layout.sort_by,null,false);
        // The bottom navigation fades out and becomes GONE while this screen is open.
        animateViewVisibility(ViewPager_Activity.navView,View.GONE);
        applyButton=view.findViewById(R.id.btn_apply);
        backImage=view.findViewById(R.id.img_back);
        sortRecycler=view.findViewById(R.id.listm);
        // The cast needs the host to be a ViewPager_Activity; any other host throws
        // ClassCastException.
        activity=(ViewPager_Activity)getActivity();
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);

        backLabel=view.findViewById(R.id.txt_back);
        // Seeding runs only on an empty list, so later visits keep the seven entries as they were.
        // The setCount value is the sort key, for example "price_desc" for "Price High to Low",
        // and only the first entry starts with isselected "true".
        if(ViewPager_Activity.sortList.size()==0){
            Brands brands= new Brands();

            brands.setName("Relevancy");
            brands.setCount("relevance");
            brands.setIsselected("true");
            ViewPager_Activity.sortList.add(brands);
            Brands brands2= new Brands();

            brands2.setName("Customer Rating");
            brands2.setCount("rating");
            brands2.setIsselected("false");
            ViewPager_Activity.sortList.add(brands2);
            Brands brands3= new Brands();

            brands3.setName("Newest");
            brands3.setCount("newest");
            brands3.setIsselected("false");
            ViewPager_Activity.sortList.add(brands3);
            Brands brands4= new Brands();

            brands4.setName("Price High to Low");
            brands4.setCount("price_desc");
            brands4.setIsselected("false");
            ViewPager_Activity.sortList.add(brands4);
            Brands brands5= new Brands();

            brands5.setName("Price Low to High");
            brands5.setCount("price_asc");
            brands5.setIsselected("false");
            ViewPager_Activity.sortList.add(brands5);
            Brands brands6= new Brands();

            brands6.setName("Title A to Z");
            brands6.setCount("title_az");
            brands6.setIsselected("false");
            ViewPager_Activity.sortList.add(brands6);
            Brands brands7= new Brands();

            brands7.setName("Title Z to A");
            brands7.setCount("title_za");
            brands7.setIsselected("false");
            ViewPager_Activity.sortList.add(brands7);

        }

        // The adapter receives the shared list itself, not a copy, so entries it changes are the
        // ones seen on the next visit.
        sortAdapter= new SortAdapter(ViewPager_Activity.sortList,activity,activity);
        sortRecycler.setAdapter(sortAdapter);
        sortRecycler.setLayoutManager(new LinearLayoutManager(activity,LinearLayoutManager.VERTICAL,false));
        // The back label, the back image and the apply button all run the same pop-or-log logic as
        // onBackPressed.
        backLabel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    Log.i("ViewPager_Activity", "popping backstack");
                    fragmentManager.popBackStack();
                } else {
                    Log.i("ViewPager_Activity", "nothing on backstack, calling super");
                }
            }
        });
        backImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    Log.i("ViewPager_Activity", "popping backstack");
                    fragmentManager.popBackStack();
                } else {
                    Log.i("ViewPager_Activity", "nothing on backstack, calling super");
                }
            }
        });
        // Apply only pops the back stack; this fragment does not write the choice to
        // selecteditems.
        applyButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    Log.i("ViewPager_Activity", "popping backstack");
                    fragmentManager.popBackStack();
                } else {
                    Log.i("ViewPager_Activity", "nothing on backstack, calling super");
                }

            }
        });
        return view;
    }
}
