/*
 * Lets the user choose how out-of-stock items are handled, from five rows whose tick icons swap
 * between the okgold and notokgold drawables. Where a tap goes depends on the back stack. When the
 * entry below this one is named "PreferenceFragment", options 1 to 3 are posted to the
 * account-preferences endpoint by saveToPreference and are ticked and stored as the local default
 * only after a 200 or 201 reply. Otherwise the choice is written into the CartManager singleton
 * and ticked at once. The static substitutions and user_notes fields carry the result to other
 * screens, and every exit pops the back stack.
 */
package com.soltelio.goodtaste.com.spinneys.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.soltelio.goodtaste.com.spinneys.Activities.ViewPager_Activity;
import com.soltelio.goodtaste.com.spinneys.javaClasses.Constants;
import com.soltelio.goodtaste.com.spinneys.javaClasses.CustomProgressBar;
import com.soltelio.goodtaste.com.spinneys.javaClasses.IOnBackPressed;
import com.soltelio.goodtaste.com.spinneys.managers.CartManager;
import com.soltelio.spinneys.R;
import com.github.florent37.viewanimator.ViewAnimator;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.intercom.android.sdk.Intercom;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Implements IOnBackPressed so the host activity can hand the back key to this fragment;
 * onBackPressed below does the same as the back label and the menu image.
 */
public class SubstitutionsFragment  extends Fragment implements IOnBackPressed {
    LinearLayout option1Layout,option2Layout,option3Layout,option4Layout,option5Layout,notesLayout;
    ViewPager_Activity activity;
   /**
    * Static, so it outlives this fragment. onCreateView overwrites it from SUBSTITUTION_DEFAULT,
    * options 4 and 5 and a successful server save change it, and the checkout button's
    * empty-string test reads it. Cart-path taps on options 1 to 3 leave it as loaded.
    */
   public static String substitutions="yes_call_yes_substitute";
    /**
     * Set only when checkout is tapped with a non-empty note field; an empty field keeps whatever
     * value an earlier visit left here.
     */
    public static String user_notes ="";
    MaterialButton checkoutButton;

    ImageView dntCalIcon,dntCalDntDelIcon,callAndSubIcon,emailIcon,whatsappIcon;
    EditText userNoteField;
    AppCompatImageView menuImage;
    TextView backLabel;

    /**
     * Shared-preferences file that holds SUBSTITUTION_DEFAULT, TOKEN and the one-click flags; each
     * write below opens it again through the activity.
     */
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    SharedPreferences prefs;
    /**
     * The running animation is cancelled and its listener cleared first, because
     * ViewPropertyAnimator keeps a listener across animate() calls: a show after a hide would
     * otherwise carry the hide's end listener. Showing sets VISIBLE at once and fades alpha up to
     * 1. Hiding fades to 0 and applies the requested visibility only when the fade ends.
     */
    public static void animateViewVisibility(final View view, final int visibility) {
        view.animate().cancel();
        view.animate().setListener(null);
        if (visibility == View.VISIBLE) {
            view.animate().alpha(1.f).start();
            view.setVisibility(View.VISIBLE);
        } else {
            view.animate()
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(visibility);
                        }
                    })
                    .alpha(0.f)
                    .start();
        }
    }
    /**
     * Reads the entry one below the top of the back stack, which is the screen that pushed this
     * one when it was added with a back-stack name. Example: for the stack [Home,
     * PreferenceFragment, Substitutions], the count is 3, index 1 is read and the result is true.
     * At least two entries are needed, or the index goes negative. The stack is read again on
     * every call.
     */
    private boolean didPageComeFromPreference() {
    FragmentManager manager = getFragmentManager();
    String nameOfprevFragment = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 2).getName();

       return nameOfprevFragment.equals("PreferenceFragment");

}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // invalidateOptionsMenu asks the activity to rebuild its menu, and setHasOptionsMenu lets
        // this fragment add items to it.
        getActivity().invalidateOptionsMenu();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to a parent; the fragment manager attaches the returned view.
        View view =getActivity().getLayoutInflater().inflate(R.layout.fragment_substitution,null,false);
        // Fades out the activity's static bottom navigation view while this screen is open.
        animateViewVisibility(ViewPager_Activity.navView,View.GONE);

        activity =(ViewPager_Activity) getActivity();
        // Hides the Intercom launcher; nothing in this class shows it again.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);

        dntCalIcon = view.findViewById(R.id.dntcal);
        dntCalDntDelIcon = view.findViewById(R.id.dntcaldntdel);
        callAndSubIcon = view.findViewById(R.id.callandsub);
        emailIcon = view.findViewById(R.id.email);
        whatsappIcon = view.findViewById(R.id.whatsapp);

option1Layout = view.findViewById(R.id.r1);
option2Layout = view.findViewById(R.id.r2);
option3Layout = view.findViewById(R.id.r3);
option4Layout = view.findViewById(R.id.r4);
option5Layout = view.findViewById(R.id.r5);
        // All five rows start unticked; the replayed click further down ticks at most one.
        dntCalIcon.setBackgroundResource(R.drawable.notokgold);
        dntCalDntDelIcon.setBackgroundResource(R.drawable.notokgold);
        callAndSubIcon.setBackgroundResource(R.drawable.notokgold);
        emailIcon.setBackgroundResource(R.drawable.notokgold);
        whatsappIcon.setBackgroundResource(R.drawable.notokgold);

notesLayout = view.findViewById(R.id.notes_layout);
userNoteField = view.findViewById(R.id.usernote);

prefs = getActivity().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
checkoutButton = view.findViewById(R.id.checkout);

        animateViewVisibility(ViewPager_Activity.navView,View.GONE);
 // Must be assigned before the event below is logged.
 analytics = FirebaseAnalytics.getInstance(activity);

        try {
            Bundle bundle = new Bundle();

            bundle.putString(FirebaseAnalytics.Param.CURRENCY, "AED");

            // The value is the cart total's label text exactly as shown. The catch covers a null
            // ShoppingCart_fragment.total when the cart view has not been created.
            bundle.putString(FirebaseAnalytics.Param.VALUE, ShoppingCart_fragment.total.getText().toString());
            analytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);
        } catch (NumberFormatException | NullPointerException e) {
            e.printStackTrace();
        }

        // When opened from preferences there is no checkout step, so the button is hidden and each
        // tap saves straight to the account.
        if (didPageComeFromPreference()) {
            checkoutButton.setVisibility(View.GONE);
        }else {
            checkoutButton.setVisibility(View.VISIBLE);

        }

        // Runs after the visibility choice above, so a "YES" one-click flag brings the button back
        // as "Save" even when the screen was opened from preferences.
        if (prefs.getString("Call_Back_Preference_Substitute_OneClick","").equals("YES")) {
            checkoutButton.setVisibility(View.VISIBLE);
            checkoutButton.setText("Save");

        }
        ///////////SUBSTITUTION FROM PREFERENCES
        substitutions = prefs.getString("SUBSTITUTION_DEFAULT","yes_call_yes_substitute");

        /////


        option1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From preferences, the icons are left alone here; the success callback in
                // saveToPreference ticks the row only once the server accepts.
                if (didPageComeFromPreference()) {
                    saveToPreference("no_call_yes_substitute");
                }else {
                    // Cart path: ticks this row and clears the other four, then stores the choice
                    // only in CartManager, not in preferences.
                    dntCalIcon.setBackgroundResource(R.drawable.okgold);
                    dntCalDntDelIcon.setBackgroundResource(R.drawable.notokgold);
                    callAndSubIcon.setBackgroundResource(R.drawable.notokgold);
                    emailIcon.setBackgroundResource(R.drawable.notokgold);
                    whatsappIcon.setBackgroundResource(R.drawable.notokgold);
                    CartManager.getInstance().setSubstitution("no_call_yes_substitute");
                }

            }
        });

        option2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same split as option 1: a server save from preferences, or an immediate tick and
                // a CartManager write otherwise.
                if (didPageComeFromPreference()) {
                saveToPreference("no_call_no_substitute");

                }else {
                    dntCalIcon.setBackgroundResource(R.drawable.notokgold);
                    dntCalDntDelIcon.setBackgroundResource(R.drawable.okgold);
                    callAndSubIcon.setBackgroundResource(R.drawable.notokgold);
                    emailIcon.setBackgroundResource(R.drawable.notokgold);
                    whatsappIcon.setBackgroundResource(R.drawable.notokgold);
                    CartManager.getInstance().setSubstitution("no_call_no_substitute");

                }

            }
        });

        option3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is also the row the replay below clicks for the default value, so opening
                // from preferences with no stored default posts "yes_call_yes_substitute".
                if (didPageComeFromPreference()) {
                    saveToPreference("yes_call_yes_substitute");

                }else {
                    dntCalIcon.setBackgroundResource(R.drawable.notokgold);
                    dntCalDntDelIcon.setBackgroundResource(R.drawable.notokgold);
                    callAndSubIcon.setBackgroundResource(R.drawable.okgold);
                    emailIcon.setBackgroundResource(R.drawable.notokgold);
                    whatsappIcon.setBackgroundResource(R.drawable.notokgold);
                    CartManager.getInstance().setSubstitution("yes_call_yes_substitute");

                }

            }
        });

        option4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Options 4 and 5 write the local default at once, whichever screen led here,
                // and then, like the others, tell the server or go into the cart.
                substitutions="yes_email_yes_substitute";
                dntCalIcon.setBackgroundResource(R.drawable.notokgold);
                dntCalDntDelIcon.setBackgroundResource(R.drawable.notokgold);
                callAndSubIcon.setBackgroundResource(R.drawable.notokgold);
                emailIcon.setBackgroundResource(R.drawable.okgold);
                whatsappIcon.setBackgroundResource(R.drawable.notokgold);


                SharedPreferences.Editor editor = activity.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                editor.putString("SUBSTITUTION_DEFAULT", substitutions);
                // commit writes synchronously before returning, so the default is on disk before
                // the server call or the cart write below.
                editor.commit();
                if (didPageComeFromPreference()) {
                    // The success callback's switch does nothing for this value, so the row ticked
                    // above stays ticked. The callback then stores the same default again.
                    saveToPreference(substitutions);
                } else {
                    CartManager.getInstance().setSubstitution(substitutions);
                }

            }
        });


        option5Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                substitutions="yes_whatsapp_yes_substitute";
                dntCalIcon.setBackgroundResource(R.drawable.notokgold);
                dntCalDntDelIcon.setBackgroundResource(R.drawable.notokgold);
                callAndSubIcon.setBackgroundResource(R.drawable.notokgold);
                emailIcon.setBackgroundResource(R.drawable.notokgold);
                whatsappIcon.setBackgroundResource(R.drawable.okgold);


                SharedPreferences.Editor editor = activity.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                editor.putString("SUBSTITUTION_DEFAULT", substitutions);
                editor.commit();
                if (didPageComeFromPreference()) {
                    saveToPreference(substitutions);
                } else {
                    CartManager.getInstance().setSubstitution(substitutions);
                }
            }   });

        // performClick runs the listeners above, so in the preference path opening the screen
        // sends a POST for the saved value. A saved e-mail or WhatsApp value matches no branch, so
        // no row is ticked and no click is replayed.
        if (getSavedValue().equals("yes_call_yes_substitute")) {

            option3Layout.performClick();

        }else  if (getSavedValue().equals("no_call_yes_substitute")){

            option1Layout.performClick();

        }else  if (getSavedValue().equals("no_call_no_substitute")){

            option2Layout.performClick();

        }


        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only a non-empty note overwrites the static field.
                if (!userNoteField.getText().toString().isEmpty()) {

                    user_notes = userNoteField.getText().toString();
                }

                // Empty only when substitutions was loaded as an empty string, for example a
                // stored empty SUBSTITUTION_DEFAULT. menuImage is assigned further down but before
                // any tap can reach this line. Its click pops the back stack.
                if (!(substitutions.equals(""))) {
                    SharedPreferences.Editor editor = activity.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                    // Clears the packing one-click flag before leaving.
                    editor.putString("Call_Back_Preference_Packing","");
                    editor.commit();
                    menuImage.performClick();

                } else {


                    // Shakes only rows 1 to 3 to point at the choice, together with the top dialog
                    // below.
                    ViewAnimator
                            .animate(option1Layout)
                            .shake()
                            .accelerate()
                            .duration(300)
                            .start();

                    ViewAnimator
                            .animate(option2Layout)
                            .shake()
                            .accelerate()
                            .duration(300)
                            .start();

                    ViewAnimator
                            .animate(option3Layout)
                            .shake()
                            .accelerate()
                            .duration(300)
                            .start();

                    ViewPager_Activity.showTopDialog("Please select an option to proceed", activity);
                }

            }
        });

        // Resets PaybyCashorCard_Fragment.PaymentMethod to "" when it is set, then pops one entry;
        // with an empty stack it only logs. The back label and onBackPressed repeat this logic, so
        // change all three together.
        menuImage = view.findViewById(R.id.img_menu);
        menuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PaybyCashorCard_Fragment.PaymentMethod != null) {
                    PaybyCashorCard_Fragment.PaymentMethod = "";
                }
                FragmentManager fm = getFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    Log.i("ViewPager_Activity", "popping backstack");
                    fm.popBackStack();
                } else {
                    Log.i("ViewPager_Activity", "nothing on backstack, calling super");
                }
            }});

        backLabel = view.findViewById(R.id.back_tV);
        backLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PaybyCashorCard_Fragment.PaymentMethod != null) {
                    PaybyCashorCard_Fragment.PaymentMethod = "";
                }
                FragmentManager fm = getFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    Log.i("ViewPager_Activity", "popping backstack");
                    fm.popBackStack();
                } else {
                    Log.i("ViewPager_Activity", "nothing on backstack, calling super");
                }
            }
        });

        return view;
    }

    /**
     * From preferences it returns the stored default. Otherwise it seeds an empty cart value with
     * the stored default and returns the cart value, so calling it can write into CartManager.
     * Example: the cart holds "" and the default is "no_call_no_substitute"; the cart is set to
     * that, and the replay clicks row 2.
     */
    private String getSavedValue() {
        if (didPageComeFromPreference()) {
            return prefs.getString("SUBSTITUTION_DEFAULT","yes_call_yes_substitute");
        }else {
            if (CartManager.getInstance().getSubstitution().equals("")){
                CartManager.getInstance().setSubstitution(prefs.getString("SUBSTITUTION_DEFAULT","yes_call_yes_substitute"));
            }
            return CartManager.getInstance().getSubstitution();

        }
    }

    /**
     * Static and replaced on every save, so each callback dismisses whichever dialog the field
     * holds when it runs.
     */
    static CustomProgressBar progressBar;

    /**
     * Builds a new OkHttpClient on each call, with 30-second connect, read and write timeouts. It
     * POSTs {"substitution": value} and updates the UI from the callbacks.
     */
    private void saveToPreference(final String substitution) {
        progressBar = new CustomProgressBar();
        progressBar.show(activity, "");


        // HttpUrl.parse returns null for a string that is not a valid http or https URL, so
        // Constants.accountPreferences must be one.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Constants.accountPreferences).newBuilder();
        String url = urlBuilder.build().toString();

        OkHttpClient.Builder b = new OkHttpClient.Builder();
        b.addInterceptor(chain -> {
            Request original = chain.request();

            // Request customization: add request headers
            Request.Builder requestBuilder = original.newBuilder()
                    .method(original.method(), original.body());

            // Read when the request is sent; with no stored token the header becomes "Token 0".
            requestBuilder.header("Authorization", "Token "+prefs.getString("TOKEN","0"));



            Request request = requestBuilder.build();
            return chain.proceed(request);
        });
        b.connectTimeout(30, TimeUnit.SECONDS);
        b.readTimeout(30, TimeUnit.SECONDS);
        b.writeTimeout(30, TimeUnit.SECONDS);

        OkHttpClient client = b.build();
        JSONObject postdata = new JSONObject();
        try {
            postdata.put("substitution", substitution);

        } catch(Exception e) {
            e.printStackTrace();
        }

        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The media type carries the charset used to encode the JSON text.
        RequestBody body = RequestBody.create(JSON, postdata.toString());



        Request request = new Request.Builder()
                .url(url)
                .method("POST", body)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();
        // The callbacks run on an OkHttp background thread. View changes, the Snackbars among
        // them, are posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                String mMessage = e.getMessage().toString();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Dismissed before the message is shown so the spinner does not cover the
                        // Snackbar.
                        progressBar.getDialog().dismiss();

                    }
                });

                Log.w("failure Response", mMessage);
                activity.runOnUiThread(() -> {
                    // One exact host-lookup failure message becomes a connectivity hint; any other
                    // exception message is shown as it is.
                    Snackbar snackbar = Snackbar
                            .make(activity.findViewById(android.R.id.content), mMessage.equals("Unable to resolve host \"www.store.example\": No address associated with hostname")?"Check your internet connection":mMessage, Snackbar.LENGTH_SHORT)
                            .setAction("", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            })
                            .setActionTextColor(activity.getResources().getColor(android.R.color.holo_red_light));

                    snackbar.show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // string() consumes and closes the body, so it is read once here; only the error
                // branch uses it.
                String mMessage = response.body().string();

                // Only 200 and 201 count as success; every other code, 204 included, goes to the
                // error branch.
                if(response.code() == 200 || response.code() == 201 ) {


                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Mark the saved option as selected
                            switch (substitution) {

                                case "yes_call_yes_substitute" :
                                    dntCalIcon.setBackgroundResource(R.drawable.notokgold);
                                    dntCalDntDelIcon.setBackgroundResource(R.drawable.notokgold);
                                    callAndSubIcon.setBackgroundResource(R.drawable.okgold);

                                    break;

                                case "no_call_yes_substitute" :
                                    dntCalIcon.setBackgroundResource(R.drawable.okgold);
                                    dntCalDntDelIcon.setBackgroundResource(R.drawable.notokgold);
                                    callAndSubIcon.setBackgroundResource(R.drawable.notokgold);

                                    break;
                                // E-mail and WhatsApp were marked when tapped.
                                case "yes_email_yes_substitute" :
                                case "yes_whatsapp_yes_substitute" :
                                    break;
                                // Covers "no_call_no_substitute" and any other value, all of which
                                // tick row 2.
                                default :
                                    dntCalIcon.setBackgroundResource(R.drawable.notokgold);
                                    dntCalDntDelIcon.setBackgroundResource(R.drawable.okgold);
                                    callAndSubIcon.setBackgroundResource(R.drawable.notokgold);

                            }
                            // The static field and the stored default change only after success,
                            // so a failed POST keeps the previous choice in both.
                            substitutions = substitution;
                            SharedPreferences.Editor editor = activity.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                            editor.putString("SUBSTITUTION_DEFAULT", substitutions);
                            editor.commit();

                            // Dismissed last, after the default has been committed.
                            progressBar.getDialog().dismiss();

                        }
                    });
                }else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progressBar.getDialog().dismiss();

                        }
                    });

                    activity.runOnUiThread(() -> {
                        Snackbar snackbar = Snackbar
                                .make(activity.findViewById(android.R.id.content),mMessage.replaceAll("[\\[\\](){}]",""), Snackbar.LENGTH_SHORT)
                                .setAction("", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                    }
                                })
                                .setActionTextColor(activity.getResources().getColor(android.R.color.holo_red_light));

                        snackbar.show();
                    });
                }

            }
        });
    }

    @Override
    public boolean onBackPressed() {
        if (PaybyCashorCard_Fragment.PaymentMethod != null) {
            PaybyCashorCard_Fragment.PaymentMethod = "";
        }
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            Log.i("ViewPager_Activity", "popping backstack");
            fm.popBackStack();
        } else {
            Log.i("ViewPager_Activity", "nothing on backstack, calling super");
        }
        return true;
    }
    /**
     * Assigned in onCreateView; nothing else in this class uses it besides the begin-checkout
     * event.
     */
    private FirebaseAnalytics analytics;


}
