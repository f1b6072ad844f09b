/*
 * Shows and edits the signed-in user's profile. It loads the profile with an authorized GET, fills
 * the text fields and spinners, and keeps the loaded values in the original* fields so the send
 * button can tell what the user changed. Sending issues a PATCH with personal details, and when
 * the password boxes are filled and pass validationDetails it sends a separate password request,
 * either on its own or chained after a successful PATCH. A delete dialog sends the password to the
 * delete endpoint, and on success it marks the user logged out, logs out of Intercom and opens the
 * login screen. Each request is an OkHttp call whose interceptor adds the stored token, and whose
 * callbacks go through the host activity's runOnUiThread to dismiss the shared static progress
 * bar.
 */
package com.soltelio.goodtaste.com.spinneys.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soltelio.goodtaste.com.spinneys.Activities.Login_Activity;
import com.soltelio.goodtaste.com.spinneys.Activities.ViewPager_Activity;
import com.soltelio.goodtaste.com.spinneys.javaClasses.Constants;
import com.soltelio.goodtaste.com.spinneys.javaClasses.CustomProgressBar;
import com.soltelio.goodtaste.com.spinneys.javaClasses.IOnBackPressed;
import com.soltelio.spinneys.R;

import io.intercom.android.sdk.Intercom;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IOnBackPressed. Its onBackPressed sends the system back key down the same path as a
 * tap on the back arrow.
 */
public class ProfileDetailFragment extends Fragment implements IOnBackPressed {
    Button sendButton;
    Button deleteAccountButton;
    /**
     * Title string from the last profile load. Once loading finishes, it chooses the title
     * spinner's entry.
     */
    String title = "";
    /**
     * Set from getActivity in onCreateView before GetUserInfo runs. Every request method and
     * callback uses it for dialogs, preferences and runOnUiThread, so it must be assigned before
     * any request starts.
     */
    ViewPager_Activity hostActivity;
    Spinner titleSpinner, genderSpinner, halalSpinner, nationalitySpinner;
    /**
     * The two halal strings are also comparison keys. GetUserInfo stores one of them in
     * originalHalalPref, and updatepersonalinfo matches the selected item against the show-all
     * text to decide halal_only, so the text must stay identical in all three places. "----" in
     * genderOptions is the entry that unknown server gender codes map to.
     */
    String[] titleOptions = {"Mr", "Miss", "Mrs", "Ms", "Dr"}, genderOptions = {"----", "Male", "Female"}, halalOptions = {"Show halal products only", "Show all products, including non-halal"};
    TextView firstNameView, lastNameView, emailView, emailNotifView, smsView, dateOfBirthView;
    TextView homeLink;
    /**
     * Holds the date chosen in the picker. It starts at the current time, seeds the picker each
     * time it opens, and feeds updateLabel("") after a pick.
     */
    Calendar calendar;
    EditText oldPasswordInput, newPasswordInput, repeatPasswordInput, phoneNumberInput;
    /**
     * Kept as fields so GetUserInfo's callback can look up positions by label when it selects the
     * loaded values.
     */
    ArrayAdapter genderAdapter, halalAdapter, countryAdapter;
    /**
     * Snapshot of the profile as loaded, kept in the form the widgets display and used to detect
     * changes. originalGender holds a spinner label and originalNationality holds an ISO code or
     * the string "null". originalDob holds a dd-MM-yyyy display date until a date is picked, when
     * it becomes the yyyy-MM-dd value to send. smsNotification and emailNotification are live
     * "true"/"false" strings toggled by the icons and labels, not snapshots. originalNationality
     * stays null until the load callback assigns it.
     */
    String originalTitle, originalFirstName, originalLastName, originalEmail, originalGender, originalNationality, originalHalalPref, originalDob, originalPhone, smsNotification, emailNotification, userPk;
    ImageView backImage, smsImage, emailImage;
    /**
     * Static, so every instance shares one bar. Each request method replaces it, and each callback
     * dismisses whichever bar the field holds at the moment the callback runs.
     */
    private static CustomProgressBar progressBar;
    /**
     * Name of the SharedPreferences file. The TOKEN is read from it, and names, title and logout
     * flags are written to it.
     */
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    /**
     * Assigned at the start of each request method. The interceptors read TOKEN from it when the
     * call executes, not when the client is built.
     */
    SharedPreferences prefs;
    String placeholder = "";

    /**
     * Writes the date of birth into dateOfBirthView and returns a string to the caller. With an
     * empty argument it formats calendar, shows dd-MM-yyyy, and returns and stores the yyyy-MM-dd
     * form in originalDob: picking 15 April 1990 shows 15-04-1990 and stores 1990-04-15. With a
     * yyyy-MM-dd argument it shows and returns dd-MM-yyyy, so 1990-04-15 gives 15-04-1990. If
     * parsing fails, the view keeps its text and the argument is returned unchanged. The parameter
     * shadows the placeholder field.
     */
    private String updateLabel(String placeholder) {
        String dateText;
        if (placeholder.equals("")) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            dateOfBirthView.setText(sdf.format(calendar.getTime()));
                // This yyyy-MM-dd form differs from the displayed text. After a pick, originalDob
                // no longer equals dateOfBirthView, so the send button treats the date as changed
                // and updatepersonalinfo sends this value.
                dateText = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
            originalDob =dateText;
        } else {
            try {
                // The parse and display formatters here use the default locale, unlike the
                // Locale.US formatters in the branch above.
                Date d = new SimpleDateFormat("yyyy-MM-dd").parse(placeholder);
                SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MM-yyyy");
                dateText = displayFormat.format(d);
                Log.d("Date Format:", "Final Date:" + dateText);
                dateOfBirthView.setText(dateText);
            } catch (Exception e) {
                e.printStackTrace();
                // The caller still gets a value, the raw server string, when it cannot be
                // reformatted.
                dateText = placeholder;
            }
        }
        return dateText;
    }

    @Override
    public boolean onBackPressed() {
        backImage.performClick();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().invalidateOptionsMenu();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.profiledetailsfragment, null, false);
        hostActivity = (ViewPager_Activity) getActivity();
        // Hides the Intercom launcher while this screen is shown.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
        sendButton = rootView.findViewById(R.id.send);
        deleteAccountButton = rootView.findViewById(R.id.delete_account);
        titleSpinner = rootView.findViewById(R.id.spinner);
        nationalitySpinner = rootView.findViewById(R.id.nationality);
        genderSpinner = rootView.findViewById(R.id.gender);
        halalSpinner = rootView.findViewById(R.id.halapref);
        dateOfBirthView = rootView.findViewById(R.id.dob);
        smsView = rootView.findViewById(R.id.sms);
        emailNotifView = rootView.findViewById(R.id.email_);
        ViewPager_Activity.navView.setVisibility(View.GONE);
        // Gives the title spinner an adapter so it works before the load. GetUserInfo's callback
        // later sets a new adapter over the same options.
        ArrayAdapter titleAdapter = new ArrayAdapter(hostActivity, android.R.layout.simple_spinner_item, titleOptions);
        titleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        titleSpinner.setAdapter(titleAdapter);
        // Country names come from each available locale's display country in the device's current
        // language. Empty names and those starting with "wor" or "Wor" are skipped.
        ArrayList<String> countriesList = new ArrayList();
        for (Locale loc : Locale.getAvailableLocales()) {
            if (!(TextUtils.isEmpty(loc.getDisplayCountry()) || loc.getDisplayCountry().startsWith("wor") || loc.getDisplayCountry().startsWith("Wor"))) {
                countriesList.add(loc.getDisplayCountry());
            }
        }
        Collections.sort(countriesList);
        // Inserting "----" after sorting keeps the no-selection entry at position 0, so a spinner
        // with no chosen nationality shows it.
        countriesList.add(0, "----");
        // Several locales share a country, so the list holds repeats. The LinkedHashSet drops them
        // and keeps the sorted order: two locales for Canada yield a single Canada entry.
        Set<String> s = new LinkedHashSet(countriesList);
        // Built over an Object array of the label strings, so getPosition later finds a country by
        // equals on its display name.
        countryAdapter = new ArrayAdapter(hostActivity, android.R.layout.simple_spinner_item, s.toArray());
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nationalitySpinner.setAdapter(countryAdapter);
        genderAdapter = new ArrayAdapter(hostActivity, android.R.layout.simple_spinner_item, genderOptions);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);
        halalAdapter = new ArrayAdapter(hostActivity, android.R.layout.simple_spinner_item, halalOptions);
        halalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        halalSpinner.setAdapter(halalAdapter);
        emailView = rootView.findViewById(R.id.email);
        firstNameView = rootView.findViewById(R.id.firstname);
        lastNameView = rootView.findViewById(R.id.lastname);
        backImage = rootView.findViewById(R.id.img_back);
        smsImage = rootView.findViewById(R.id.sms_image);
        emailImage = rootView.findViewById(R.id.email_image);
        // Starts at today's date, which the picker shows until the user chooses one.
        calendar = Calendar.getInstance();
        // The month is zero-based, as DatePicker also reports it.
        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                ProfileDetailFragment.this.calendar.set(Calendar.YEAR, year);
                ProfileDetailFragment.this.calendar.set(Calendar.MONTH, monthOfYear);
                ProfileDetailFragment.this.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The empty argument selects updateLabel's calendar branch, which also rewrites
                // originalDob.
                ProfileDetailFragment.this.updateLabel("");
            }
        };
        dateOfBirthView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The picker opens on the calendar's current fields, so reopening it shows the
                // last chosen date.
                new DatePickerDialog(ProfileDetailFragment.this.hostActivity, R.style.DialogTheme, dateListener, ProfileDetailFragment.this.calendar.get(Calendar.YEAR), ProfileDetailFragment.this.calendar.get(Calendar.MONTH), ProfileDetailFragment.this.calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        backImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Three outcomes. With back stack entries, the host activity restarts when its
                // RiderectToUpdateProfile flag is "true", and otherwise one entry is popped. With
                // an empty back stack, the frame is replaced with a new Home_Fragment.
                FragmentManager manager = ProfileDetailFragment.this.getFragmentManager();
                if (manager.getBackStackEntryCount() > 0) {
                    Log.i("MainActivity", "popping backstack");
                    if (ViewPager_Activity.RiderectToUpdateProfile.equalsIgnoreCase("true")) {
                        // The flag is cleared before the restart, so this branch is taken once per
                        // setting of the flag.
                        ViewPager_Activity.RiderectToUpdateProfile = "false";
                        // Starts a fresh ViewPager_Activity and finishes the current one instead
                        // of popping the stack.
                        Intent viewPage = new Intent(ProfileDetailFragment.this.hostActivity, ViewPager_Activity.class);
                        ProfileDetailFragment.this.startActivity(viewPage);
                        ProfileDetailFragment.this.hostActivity.finish();
                        return;
                    }
                    manager.popBackStack();
                    return;
                }
                // With nothing on the back stack, marks the first bottom-nav item checked, swaps
                // in Home_Fragment and makes the nav view hidden in onCreateView visible again.
                ViewPager_Activity.navViewBar.getMenu().getItem(0).setChecked(true);
                Fragment homeFragment = new Home_Fragment();
                FragmentManager fragmentManager = ProfileDetailFragment.this.hostActivity.getSupportFragmentManager();
                FragmentTransaction transactionPage = fragmentManager.beginTransaction();
                transactionPage.replace(R.id.frame_container, homeFragment);
                transactionPage.commit();
                ViewPager_Activity.navView.setVisibility(View.VISIBLE);
            }
        });
        homeLink = rootView.findViewById(R.id.heading);
        oldPasswordInput = rootView.findViewById(R.id.oldpassword);
        newPasswordInput = rootView.findViewById(R.id.newpassword);
        repeatPasswordInput = rootView.findViewById(R.id.repeatnewpassword);
        phoneNumberInput = rootView.findViewById(R.id.phonenumber);
        // The heading repeats the back arrow's navigation line for line, so a change to one
        // listener needs the same change in the other.
        homeLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentManager manager = ProfileDetailFragment.this.getFragmentManager();
                if (manager.getBackStackEntryCount() > 0) {
                    Log.i("MainActivity", "popping backstack");
                    if (ViewPager_Activity.RiderectToUpdateProfile.equalsIgnoreCase("true")) {
                        ViewPager_Activity.RiderectToUpdateProfile = "false";
                        Intent viewPage = new Intent(ProfileDetailFragment.this.hostActivity, ViewPager_Activity.class);
                        ProfileDetailFragment.this.startActivity(viewPage);
                        ProfileDetailFragment.this.hostActivity.finish();
                        return;
                    }
                    manager.popBackStack();
                    return;
                }
                ViewPager_Activity.navViewBar.getMenu().getItem(0).setChecked(true);
                Fragment homeFragment = new Home_Fragment();
                FragmentManager fragmentManager = ProfileDetailFragment.this.hostActivity.getSupportFragmentManager();
                FragmentTransaction transactionPage = fragmentManager.beginTransaction();
                transactionPage.replace(R.id.frame_container, homeFragment);
                transactionPage.commit();
                ViewPager_Activity.navView.setVisibility(View.VISIBLE);
            }
        });
        smsImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips the string flag and its icon. The new value reaches the server only with
                // the next personal-info update.
                if (ProfileDetailFragment.this.smsNotification.equals("true")) {
                    ProfileDetailFragment.this.smsImage.setImageResource(R.drawable.notokgold);
                    ProfileDetailFragment.this.smsNotification = "false";
                    return;
                }
                ProfileDetailFragment.this.smsImage.setImageResource(R.drawable.okgold);
                ProfileDetailFragment.this.smsNotification = "true";
            }
        });
        emailImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ProfileDetailFragment.this.emailNotification.equals("true")) {
                    ProfileDetailFragment.this.emailImage.setImageResource(R.drawable.notokgold);
                    ProfileDetailFragment.this.emailNotification = "false";
                    return;
                }
                ProfileDetailFragment.this.emailImage.setImageResource(R.drawable.okgold);
                ProfileDetailFragment.this.emailNotification = "true";
            }
        });
        // Tapping the SMS label toggles the same flag as tapping its icon.
        smsView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ProfileDetailFragment.this.smsNotification.equals("true")) {
                    ProfileDetailFragment.this.smsImage.setImageResource(R.drawable.notokgold);
                    ProfileDetailFragment.this.smsNotification = "false";
                    return;
                }
                ProfileDetailFragment.this.smsImage.setImageResource(R.drawable.ok);
                ProfileDetailFragment.this.smsNotification = "true";
            }
        });
        // Tapping the email label toggles the same flag as tapping its icon.
        emailNotifView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ProfileDetailFragment.this.emailNotification.equals("true")) {
                    ProfileDetailFragment.this.emailImage.setImageResource(R.drawable.notokgold);
                    ProfileDetailFragment.this.emailNotification = "false";
                    return;
                }
                ProfileDetailFragment.this.emailImage.setImageResource(R.drawable.okgold);
                ProfileDetailFragment.this.emailNotification = "true";
            }
        });
        // Starts the asynchronous profile load. Any IOException is logged and the form stays
        // unfilled.
        try {
            GetUserInfo();
        } catch (IOException e) {
            Log.e("", "error in getting response get request with query string okhttp");
        }
        // Any difference in title, names, email, gender, nationality, halal preference or date of
        // birth sends a personal-info update. That update may chain into a password change
        // afterwards. Only when none of them differ is a password change tried, provided any of
        // the three password boxes is filled. If nothing differs at all, the user is asked to
        // modify something. Until the profile has loaded there is nothing to compare, and nothing
        // is sent.
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The load callback assigns originalNationality after title, names, email, gender,
                // halal and date. A JSONException before that point leaves it null, and sending
                // stays disabled.
                if (ProfileDetailFragment.this.originalNationality == null) {
                    return;
                }
                try {
                    // Comparisons run in order: title, first name, last name, email, gender,
                    // nationality, halal, date. The first difference calls updatepersonalinfo,
                    // which then sends every changed field, not only that one. Phone and the
                    // notification flags are not compared here; they travel with any update this
                    // triggers.
                    if (ProfileDetailFragment.this.originalTitle.equals(ProfileDetailFragment.this.titleSpinner.getSelectedItem().toString())) {
                        if (ProfileDetailFragment.this.originalFirstName.equals(ProfileDetailFragment.this.firstNameView.getText().toString())) {
                            if (ProfileDetailFragment.this.originalLastName.equals(ProfileDetailFragment.this.lastNameView.getText().toString())) {
                                if (!ProfileDetailFragment.this.originalEmail.equals(ProfileDetailFragment.this.emailView.getText().toString())) {
                                    ProfileDetailFragment.this.updatepersonalinfo();
                                } else if (!ProfileDetailFragment.this.originalGender.equals(ProfileDetailFragment.this.genderSpinner.getSelectedItem().toString())) {
                                    ProfileDetailFragment.this.updatepersonalinfo();
                                } else if (ProfileDetailFragment.this.originalNationality.equals(ProfileDetailFragment.this.getCountryCode(ProfileDetailFragment.this.nationalitySpinner.getSelectedItem().toString()))) {
                                    if (ProfileDetailFragment.this.originalHalalPref.equals(ProfileDetailFragment.this.halalSpinner.getSelectedItem().toString())) {
                                        // Compares the displayed dd-MM-yyyy text with originalDob.
                                        // They are equal after a load and differ after any pick,
                                        // even a pick of the same date.
                                        if (ProfileDetailFragment.this.originalDob.equals(ProfileDetailFragment.this.dateOfBirthView.getText().toString())) {
                                            // Each of the three password boxes leads to the same
                                            // path. Filling any one runs validationDetails, whose
                                            // errors point at the boxes that still need input.
                                            if (!ProfileDetailFragment.this.oldPasswordInput.getText().toString().isEmpty()) {
                                                if (ProfileDetailFragment.this.validationDetails()) {
                                                    ProfileDetailFragment.this.updatepassword();
                                                }
                                            } else if (!ProfileDetailFragment.this.newPasswordInput.getText().toString().isEmpty()) {
                                                if (ProfileDetailFragment.this.validationDetails()) {
                                                    ProfileDetailFragment.this.updatepassword();
                                                }
                                            } else if (!ProfileDetailFragment.this.repeatPasswordInput.getText().toString().isEmpty()) {
                                                if (ProfileDetailFragment.this.validationDetails()) {
                                                    ProfileDetailFragment.this.updatepassword();
                                                }
                                            } else {
                                                // Reached only when nothing compared differs and all
                                                // three password boxes are empty.
                                                ViewPager_Activity.showTopDialog("Please modify the items", ProfileDetailFragment.this.hostActivity);
                                            }
                                        } else {
                                            ProfileDetailFragment.this.updatepersonalinfo();
                                        }
                                    } else {
                                        ProfileDetailFragment.this.updatepersonalinfo();
                                    }
                                } else {
                                    ProfileDetailFragment.this.updatepersonalinfo();
                                }
                            } else {
                                ProfileDetailFragment.this.updatepersonalinfo();
                            }
                        } else {
                            ProfileDetailFragment.this.updatepersonalinfo();
                        }
                    } else {
                        ProfileDetailFragment.this.updatepersonalinfo();
                    }
                } catch (IOException e) {
                    Log.e("", "error in getting response get request with query string okhttp");
                }
            }
        });
        // Opens a full-width dialog that asks for the password. Cancel closes it, and Proceed
        // sends the deletion only when the box is non-empty.
        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Dialog dialog = new Dialog(ProfileDetailFragment.this.hostActivity);
                dialog.setContentView(R.layout.delete_dailog);
                TextView cancel = dialog.findViewById(R.id.cancel);
                TextView proceed = dialog.findViewById(R.id.proceed);
                final EditText input = dialog.findViewById(R.id.sub);
                cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                proceed.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // An empty password keeps the dialog open with a prompt. Any other text
                        // closes the dialog before the request starts.
                        if (input.getText().toString().equals("")) {
                            ViewPager_Activity.showTopDialog("Please enter your password to delete your account", ProfileDetailFragment.this.hostActivity);
                            return;
                        }
                        dialog.dismiss();
                        try {
                            ProfileDetailFragment.this.deleteAccount(input.getText().toString());
                        } catch (IOException e) {
                            Log.e("", "error in getting response get request with query string okhttp");
                        }
                    }
                });
                dialog.show();
                // The dialog spans the screen width.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        ViewPager_Activity.gotCategory = "false";
        return rootView;
    }

    /**
     * Loads the profile with an authorized GET and, on the UI thread, fills the fields, records
     * the original* snapshot and selects the spinners. A progress bar shows until a callback
     * dismisses it. A 200 or 201 response is parsed as a JSON object. Any other status shows the
     * cleaned body as a message, and a network failure shows the exception text.
     */
    public void GetUserInfo() throws IOException {
        progressBar = new CustomProgressBar();
        progressBar.show(this.hostActivity, "");
        prefs = this.hostActivity.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        final String getProfileUrl = Constants.GetUserInfo;
        // HttpUrl.parse returns null for a malformed URL, so Constants.GetUserInfo must be an
        // absolute http or https URL.
        HttpUrl.Builder builder = HttpUrl.parse(getProfileUrl).newBuilder();
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        // Rebuilds each request with an Authorization header of "Token " plus the stored TOKEN, or
        // "Token 0" when none is stored. The value is read when the call runs.
        b.addInterceptor(new Interceptor() {
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request.Builder newRequest = chain.request().newBuilder().method(chain.request().method(), chain.request().body());
                newRequest.header("Authorization", "Token " + ProfileDetailFragment.this.prefs.getString("TOKEN", "0"));
                return chain.proceed(newRequest.build());
            }
        });
        // Connect, read and write timeouts are each 30 seconds. A timeout reaches onFailure like
        // any other network error.
        b.connectTimeout(30, TimeUnit.SECONDS);
        b.readTimeout(30, TimeUnit.SECONDS);
        b.writeTimeout(30, TimeUnit.SECONDS);
        OkHttpClient client = b.build();
        client.newCall(new Request.Builder().url(builder.build()).header("Accept", "application/json").header("Content-Type", "application/json").build()).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                // OkHttp calls onFailure on a background thread, so dismissing the progress bar is
                // posted to the UI thread.
                String mMessage = e.getMessage().toString();
                ProfileDetailFragment.this.hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ProfileDetailFragment.progressBar.getDialog().dismiss();
                    }
                });
                Log.w("failure Response", mMessage);
                // One exact host-resolution message is replaced with a connection hint. Every
                // other message is shown as it is, after cleanup.
                if (mMessage.equals("Unable to resolve host \"www.grocer.example\": No address associated with hostname")) {
                    mMessage = "Check your internet connection";
                }
                // The regex removes square brackets, parentheses, braces and double quotes. For
                // example, {"detail":"Bad"} becomes detail:Bad.
                ViewPager_Activity.showTopDialog(mMessage.replaceAll("[\\[\\](){}\"]", ""), ProfileDetailFragment.this.hostActivity);
            }

            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // The whole body is read once into mMessage, which both branches below use.
                String mMessage = response.body().string();
                // Only 200 and 201 count as success.
                if (response.code() == 200 || response.code() == 201) {
                    try {
                        // Parsed off the UI thread. A body that isn't a JSON object is caught and
                        // logged below, and no field is filled.
                        final JSONObject userInfo = new JSONObject(mMessage);
                        // All view and field updates happen inside this Runnable on the UI thread.
                        // The parsed object is final so the Runnable can read it.
                        ProfileDetailFragment.this.hostActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    ProfileDetailFragment.progressBar.getDialog().dismiss();
                                    // getString throws JSONException for a missing key, which
                                    // skips every later assignment in this block. Fields set
                                    // before that point keep their new values.
                                    ProfileDetailFragment.this.userPk = userInfo.getString("pk");
                                    ProfileDetailFragment.this.emailView.setText(userInfo.getString("email"));
                                    ProfileDetailFragment.this.firstNameView.setText(userInfo.getString("first_name"));
                                    ProfileDetailFragment.this.lastNameView.setText(userInfo.getString("last_name"));
                                    // A null phone becomes an empty string in both the box and
                                    // originalPhone, so an untouched empty box counts as
                                    // unchanged.
                                    if (userInfo.isNull("phone_number")) {
                                        ProfileDetailFragment.this.phoneNumberInput.setText("");
                                        ProfileDetailFragment.this.originalPhone = "";
                                    } else {
                                        ProfileDetailFragment.this.phoneNumberInput.setText(userInfo.getString("phone_number"));
                                        ProfileDetailFragment.this.originalPhone = userInfo.getString("phone_number");
                                    }
                                    ProfileDetailFragment.this.title = userInfo.getString("title");
                                    ProfileDetailFragment.this.originalTitle = userInfo.getString("title");
                                    ProfileDetailFragment.this.originalFirstName = userInfo.getString("first_name");
                                    ProfileDetailFragment.this.originalLastName = userInfo.getString("last_name");
                                    ProfileDetailFragment.this.originalEmail = userInfo.getString("email");
                                    if (userInfo.isNull("gender")) {
                                        ProfileDetailFragment.this.originalGender = userInfo.getString("gender");
                                    } else {
                                        ProfileDetailFragment.this.originalGender = userInfo.getString("gender");
                                    }
                                    // halal_only absent, null or "false" all map to the show-all
                                    // label. Any other value maps to the halal-only label.
                                    if (userInfo.isNull("halal_only")) {
                                        ProfileDetailFragment.this.originalHalalPref = "Show all products, including non-halal";
                                    } else if (userInfo.getString("halal_only").equals("false")) {
                                        ProfileDetailFragment.this.originalHalalPref = "Show all products, including non-halal";
                                    } else {
                                        ProfileDetailFragment.this.originalHalalPref = "Show halal products only";
                                    }
                                    // A null date of birth gives an empty originalDob, which skips
                                    // the reformat below.
                                    if (userInfo.isNull("date_of_birth")) {
                                        ProfileDetailFragment.this.originalDob = "";
                                    } else {
                                        ProfileDetailFragment.this.originalDob = userInfo.getString("date_of_birth");
                                    }
                                    // A null nationality is stored as the string "null". That is
                                    // the same value getCountryCode returns for "----", so the
                                    // unset case compares equal in the send button.
                                    if (userInfo.isNull("nationality")) {
                                        ProfileDetailFragment.this.originalNationality = "null";
                                    } else {
                                        ProfileDetailFragment.this.originalNationality = userInfo.getString("nationality");
                                    }
                                    // A notification flag becomes "true" only when the JSON
                                    // value's string form is "true". Null or any other value gives
                                    // "false" with the unchecked icon.
                                    if (userInfo.isNull("sms_notification")) {
                                        ProfileDetailFragment.this.smsImage.setImageResource(R.drawable.notok);
                                        ProfileDetailFragment.this.smsNotification = "false";
                                    } else if (userInfo.getString("sms_notification").equals("true")) {
                                        ProfileDetailFragment.this.smsNotification = "true";
                                        ProfileDetailFragment.this.smsImage.setImageResource(R.drawable.okgold);
                                    } else {
                                        ProfileDetailFragment.this.smsNotification = "false";
                                        ProfileDetailFragment.this.smsImage.setImageResource(R.drawable.notok);
                                    }
                                    if (userInfo.isNull("email_notification")) {
                                        ProfileDetailFragment.this.emailImage.setImageResource(R.drawable.notok);
                                        ProfileDetailFragment.this.emailNotification = "false";
                                    } else if (userInfo.getString("email_notification").equals("true")) {
                                        ProfileDetailFragment.this.emailNotification = "true";
                                        ProfileDetailFragment.this.emailImage.setImageResource(R.drawable.okgold);
                                    } else {
                                        ProfileDetailFragment.this.emailNotification = "false";
                                        ProfileDetailFragment.this.emailImage.setImageResource(R.drawable.notok);
                                    }
                                } catch (JSONException err) {
                                    Log.e("", "error in getting response get request with query string okhttp");
                                }
                                // A date of birth from the server is yyyy-MM-dd and is shown
                                // reformatted as dd-MM-yyyy, the form the send button compares.
                                if (!ProfileDetailFragment.this.originalDob.equalsIgnoreCase("")) {
                                    ProfileDetailFragment.this.originalDob = ProfileDetailFragment.this.updateLabel(ProfileDetailFragment.this.originalDob);
                                }
                                String selectedCountry = null;
                                String selectedTitle = ProfileDetailFragment.this.title;
                                // Server gender codes M, F and O are mapped to spinner labels.
                                // Anything else becomes "----". The label is what the send
                                // button compares the spinner against.
                                String selectedGender = ProfileDetailFragment.this.originalGender.equals("M") ? "Male" : ProfileDetailFragment.this.originalGender.equals("F") ? "Female" : ProfileDetailFragment.this.originalGender.equals("O") ? "Other" : "----";
                                ProfileDetailFragment.this.originalGender = selectedGender;
                                // originalHalalPref already holds one of the two labels, so this
                                // picks the same label for the spinner.
                                String selectedHalalPref = ProfileDetailFragment.this.originalHalalPref.equals("Show all products, including non-halal") ? "Show all products, including non-halal" : "Show halal products only";
                                // Only a real code is turned into a label. new Locale("",
                                // code).getDisplayCountry() gives the name in the device's
                                // language, matching the names built for countryAdapter. For
                                // example, "AE" gives "United Arab Emirates" on an English device.
                                if (!(ProfileDetailFragment.this.originalNationality.equals("") || ProfileDetailFragment.this.originalNationality.equals("null"))) {
                                    selectedCountry = new Locale("", ProfileDetailFragment.this.originalNationality).getDisplayCountry();
                                }
                                // A fresh title adapter is set before selecting. getPosition
                                // searches titleOptions by equals, so the server title must match
                                // one of them exactly in case and spelling.
                                ArrayAdapter titleAdapter = new ArrayAdapter(ProfileDetailFragment.this.hostActivity, android.R.layout.simple_spinner_item, ProfileDetailFragment.this.titleOptions);
                                titleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                ProfileDetailFragment.this.titleSpinner.setAdapter(titleAdapter);
                                if (selectedTitle != null) {
                                    ProfileDetailFragment.this.titleSpinner.setSelection(titleAdapter.getPosition(selectedTitle));
                                }
                                // originalGender was replaced by its label above, so this
                                // selection and the send button's comparison both work on labels.
                                ProfileDetailFragment.this.genderSpinner.setSelection(ProfileDetailFragment.this.genderAdapter.getPosition(selectedGender));
                                if (selectedCountry != null) {
                                    // When the profile has no nationality, the spinner stays on
                                    // position 0, "----".
                                    ProfileDetailFragment.this.nationalitySpinner.setSelection(ProfileDetailFragment.this.countryAdapter.getPosition(selectedCountry));
                                }
                                ProfileDetailFragment.this.halalSpinner.setSelection(ProfileDetailFragment.this.halalAdapter.getPosition(selectedHalalPref));
                            }
                        });
                    } catch (JSONException err) {
                        Log.e("", "error in getting response get request with query string okhttp");
                    }
                } else {
                    ProfileDetailFragment.this.hostActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            ProfileDetailFragment.progressBar.getDialog().dismiss();
                        }
                    });
                    ViewPager_Activity.showTopDialog(mMessage.replaceAll("[\\[\\](){}\"]", ""), ProfileDetailFragment.this.hostActivity);
                }
            }
        });
    }

    /**
     * Sends the password as the JSON object {"password": ...} to the delete endpoint with the
     * stored token. On 200 or 201 it writes LOGOUT "1" and Skip "0" to preferences, logs out of
     * Intercom, opens Login_Activity and finishes the host activity. Any other status shows the
     * cleaned response body, and a network failure shows the exception text.
     */
    public void deleteAccount(String password) throws IOException {
        progressBar = new CustomProgressBar();
        progressBar.show(this.hostActivity, "");
        prefs = this.hostActivity.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        final String deleteAccountUrl = Constants.DeleteACCOUNT;
        HttpUrl.Builder builder1 = HttpUrl.parse(deleteAccountUrl).newBuilder();
        OkHttpClient.Builder b1 = new OkHttpClient.Builder();
        b1.addInterceptor(new Interceptor() {
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request.Builder newRequest = chain.request().newBuilder().method(chain.request().method(), chain.request().body());
                newRequest.header("Authorization", "Token " + ProfileDetailFragment.this.prefs.getString("TOKEN", "0"));
                return chain.proceed(newRequest.build());
            }
        });
        b1.connectTimeout(30, TimeUnit.SECONDS);
        b1.readTimeout(30, TimeUnit.SECONDS);
        b1.writeTimeout(30, TimeUnit.SECONDS);
        OkHttpClient client1 = b1.build();
        // The JSON body is sent as UTF-8. The other write requests use the same media type.
        MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
        JSONObject postdata = new JSONObject();
        try {
            postdata.put("password", password);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        RequestBody body = RequestBody.create(MEDIA_TYPE, postdata.toString());
        // method("POST", body) is followed by put(body), and OkHttp's builder keeps the last
        // method set, so this request goes out as PUT.
        client1.newCall(new Request.Builder().url(builder1.build()).method("POST", body).put(body).header("Accept", "application/json").header("Content-Type", "application/json").build()).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                String mMessage = e.getMessage().toString();
                ProfileDetailFragment.this.hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ProfileDetailFragment.progressBar.getDialog().dismiss();
                    }
                });
                Log.w("failure Response", mMessage);
                if (mMessage.equals("Unable to resolve host \"www.grocer.example\": No address associated with hostname")) {
                    mMessage = "Check your internet connection";
                }
                ViewPager_Activity.showTopDialog(mMessage.replaceAll("[\\[\\](){}\"]", ""), ProfileDetailFragment.this.hostActivity);
            }

            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                String mMessage = response.body().string();
                // Same status rule as the profile load: only 200 and 201 count as success.
                if (response.code() == 200 || response.code() == 201) {
                    ProfileDetailFragment.this.hostActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            ProfileDetailFragment.progressBar.getDialog().dismiss();
                            // Preferences are updated and Intercom logged out before
                            // Login_Activity starts and the host activity finishes.
                            SharedPreferences.Editor editor = ProfileDetailFragment.this.hostActivity.getSharedPreferences(ProfileDetailFragment.MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                            editor.putString("LOGOUT", "1");
                            editor.putString("Skip", "0");
                            editor.apply();
                            Intercom.client().logout();
                            Intent loginIntent = new Intent(ProfileDetailFragment.this.hostActivity, Login_Activity.class);
                            ProfileDetailFragment.this.startActivity(loginIntent);
                            ProfileDetailFragment.this.hostActivity.finish();
                        }
                    });
                } else {
                    ProfileDetailFragment.this.hostActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            ProfileDetailFragment.progressBar.getDialog().dismiss();
                        }
                    });
                    ViewPager_Activity.showTopDialog(mMessage.replaceAll("[\\[\\](){}\"]", ""), ProfileDetailFragment.this.hostActivity);
                }
            }
        });
    }

    /**
     * Checks the three password boxes in a fixed order and stops at the first problem, putting its
     * error on that box. The old password needs at least 8 characters, the new and repeat boxes
     * must be non-empty, and those two must be equal. For example, old "abc12345", new "x" and
     * repeat "y" pass the first three checks and fail the last, with the error on the repeat box.
     */
    private boolean validationDetails() {
        if (this.oldPasswordInput.getText().toString().length() < 8) {
            this.oldPasswordInput.setError("Password must be min 8 characters");
            return false;
        } else if (this.newPasswordInput.getText().toString().isEmpty()) {
            this.newPasswordInput.setError("Enter password to confirm");
            return false;
        } else if (this.repeatPasswordInput.getText().toString().isEmpty()) {
            this.repeatPasswordInput.setError("Enter repeat password to confirm");
            return false;
        } else if (this.newPasswordInput.getText().toString().equals(this.repeatPasswordInput.getText().toString())) {
            return true;
        } else {
            this.repeatPasswordInput.setError("Password not matching");
            return false;
        }
    }

    /**
     * Builds a PATCH body from the form and sends it with the stored token. Title, names, email,
     * nationality, date of birth and phone go in only when they differ from the snapshot.
     * halal_only and both notification flags are always sent, and gender is sent for Male, Female
     * or Other. On success the names and title are saved to preferences, and then either a fresh
     * instance replaces this fragment or the password change follows.
     */
    public void updatepersonalinfo() throws IOException {

        progressBar = new CustomProgressBar();
        progressBar.show(this.hostActivity, "");
        prefs = this.hostActivity.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        final String updateInfoUrl = Constants.UpdateUserInfo;
        HttpUrl.Builder updateInfoBuilder = HttpUrl.parse(updateInfoUrl).newBuilder();
        OkHttpClient.Builder b2 = new OkHttpClient.Builder();
        b2.addInterceptor(new Interceptor() {
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request.Builder newRequest = chain.request().newBuilder().method(chain.request().method(), chain.request().body());
                newRequest.header("Authorization", "Token " + ProfileDetailFragment.this.prefs.getString("TOKEN", "0"));
                return chain.proceed(newRequest.build());
            }
        });
        b2.connectTimeout(30, TimeUnit.SECONDS);
        b2.readTimeout(30, TimeUnit.SECONDS);
        b2.writeTimeout(30, TimeUnit.SECONDS);
        OkHttpClient updateInfoClient = b2.build();
        MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
        JSONObject updateInfoObject = new JSONObject();
        try {
            if (!this.originalTitle.equals(this.titleSpinner.getSelectedItem().toString())) {
                updateInfoObject.put("title", this.titleSpinner.getSelectedItem().toString());
            }
            if (!this.originalFirstName.equals(this.firstNameView.getText().toString())) {
                updateInfoObject.put("first_name", this.firstNameView.getText().toString());
            }
            if (!this.originalLastName.equals(this.lastNameView.getText().toString())) {
                updateInfoObject.put("last_name", this.lastNameView.getText().toString());
            }
            if (!this.originalEmail.equals(this.emailView.getText().toString())) {
                updateInfoObject.put("email", this.emailView.getText().toString());
            }
            // The selected item is compared directly with the show-all label. Any other selection
            // sends halal_only "true", as a string.
            if (this.halalSpinner.getSelectedItem().equals("Show all products, including non-halal")) {
                updateInfoObject.put("halal_only", "false");
            } else {
                updateInfoObject.put("halal_only", "true");
            }
            // "----" selects no nationality, which is sent as an empty code
            String finalCountryCode = "";
            if (!getCountryCode(this.nationalitySpinner.getSelectedItem().toString()).equals("null")) {
                finalCountryCode  = getCountryCode(this.nationalitySpinner.getSelectedItem().toString());
            }
            // Nationality is sent only when the selected code differs from originalNationality.
            // For example, an original "AE" with "----" selected gives getCountryCode "null",
            // which differs, so an empty string is sent.
            if (!this.originalNationality.equals(getCountryCode(this.nationalitySpinner.getSelectedItem().toString()))) {
                updateInfoObject.put("nationality", finalCountryCode);

            }
            // Gender is sent on every update unless the spinner shows "----", in which case the
            // key is left out.
            if (this.genderSpinner.getSelectedItem().toString().equals("Male")) {
                updateInfoObject.put("gender", "M");
            } else if (this.genderSpinner.getSelectedItem().toString().equals("Female")) {
                updateInfoObject.put("gender", "F");
            } else if (this.genderSpinner.getSelectedItem().toString().equals("Other")) {
                updateInfoObject.put("gender", "O");
            }
            // After a pick, originalDob holds the yyyy-MM-dd form while the view shows dd-MM-yyyy,
            // so they differ and the yyyy-MM-dd value is sent. After a load with no pick, both
            // hold the same text and the key is omitted.
            if (!this.originalDob.equals(this.dateOfBirthView.getText().toString())) {
                updateInfoObject.put("date_of_birth", this.originalDob);
            }
            // Both notification flags are always sent, as the strings "true" or "false".
            if (this.smsNotification.equals("true")) {
                updateInfoObject.put("sms_notification", "true");
            } else {
                updateInfoObject.put("sms_notification", "false");
            }
            if (this.emailNotification.equals("true")) {
                updateInfoObject.put("email_notification", "true");
            } else {
                updateInfoObject.put("email_notification", "false");
            }
            // Compared with originalPhone, which is empty when the server had no phone number.
            if (!this.originalPhone.equals(this.phoneNumberInput.getText().toString())) {
                updateInfoObject.put("phone_number", this.phoneNumberInput.getText().toString());
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        RequestBody updateInfoBody = RequestBody.create(MEDIA_TYPE, updateInfoObject.toString());
        // patch(body) sets the method to PATCH, the same method the call before it names.
        updateInfoClient.newCall(new Request.Builder().url(updateInfoBuilder.build()).method("PATCH", updateInfoBody).patch(updateInfoBody).header("Accept", "application/json").header("Content-Type", "application/json").build()).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                String mMessage = e.getMessage().toString();
                ProfileDetailFragment.this.hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ProfileDetailFragment.progressBar.getDialog().dismiss();
                    }
                });
                Log.w("failure Response", mMessage);
                if (mMessage.equals("Unable to resolve host \"www.grocer.example\": No address associated with hostname")) {
                    mMessage = "Check your internet connection";
                }
                ViewPager_Activity.showTopDialog(mMessage.replaceAll("[\\[\\](){}\"]", ""), ProfileDetailFragment.this.hostActivity);
            }

            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                String mMessage = response.body().string();
                // Same status rule as the other requests: only 200 and 201 count as success.
                if (response.code() == 200 || response.code() == 201) {
                    ProfileDetailFragment.this.hostActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            ProfileDetailFragment.progressBar.getDialog().dismiss();
                            SharedPreferences.Editor editor = ProfileDetailFragment.this.hostActivity.getSharedPreferences(ProfileDetailFragment.MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                            // The new names and title are saved to preferences before the screen
                            // moves on, whichever branch follows.
                            editor.putString("FIRST_NAME", ProfileDetailFragment.this.firstNameView.getText().toString());
                            editor.putString("LAST_NAME", ProfileDetailFragment.this.lastNameView.getText().toString());
                            editor.putString("TITLE", ProfileDetailFragment.this.titleSpinner.getSelectedItem().toString());
                            editor.apply();
                            editor.commit();
                            // An empty repeat box means no password change is pending, so the
                            // screen reloads to show the saved data. Otherwise the password
                            // request follows this update, once its boxes pass their checks.
                            if (ProfileDetailFragment.this.repeatPasswordInput.getText().toString().isEmpty()) {
                                ViewPager_Activity.showTopDialog("Successsfully updated", ProfileDetailFragment.this.hostActivity);
                                // A new instance replaces this one, so its onCreateView reloads
                                // the profile and refreshes the snapshot.
                                ProfileDetailFragment profileFragment = new ProfileDetailFragment();
                                AppCompatActivity activity = (AppCompatActivity) ProfileDetailFragment.this.getActivity();
                                activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, profileFragment).commit();
                                return;
                            }
                            try {
                                // The password request starts only after the PATCH succeeded and
                                // only if validation passes. On success it shows its own message
                                // and replaces the fragment.
                                if (ProfileDetailFragment.this.validationDetails()) {
                                    ProfileDetailFragment.this.updatepassword();
                                }
                            } catch (IOException e) {
                                Log.e("", "error in getting response get request with query string okhttp");
                            }
                        }
                    });
                } else {
                    ProfileDetailFragment.this.hostActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            ProfileDetailFragment.progressBar.getDialog().dismiss();
                        }
                    });
                    ViewPager_Activity.showTopDialog(mMessage.replaceAll("[\\[\\](){}\"]", ""), ProfileDetailFragment.this.hostActivity);
                }
            }
        });
    }

    /**
     * Sends old_password, new_password and new_password_repeat from the three boxes with the
     * stored token. On 200 or 201 it shows a success message and replaces this fragment with a
     * fresh instance, which reloads the profile. Otherwise it shows the cleaned response body, or
     * the exception text on a network failure. Each caller runs validationDetails first.
     */
    public void updatepassword() throws IOException {
        progressBar = new CustomProgressBar();
        progressBar.show(this.hostActivity, "");
        prefs = this.hostActivity.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        final String updatePasswordUrl = Constants.Changepassword;
        HttpUrl.Builder updatePasswordBuilder = HttpUrl.parse(updatePasswordUrl).newBuilder();
        OkHttpClient.Builder b2 = new OkHttpClient.Builder();
        b2.addInterceptor(new Interceptor() {
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request.Builder newRequest = chain.request().newBuilder().method(chain.request().method(), chain.request().body());
                newRequest.header("Authorization", "Token " + ProfileDetailFragment.this.prefs.getString("TOKEN", "0"));
                return chain.proceed(newRequest.build());
            }
        });
        b2.connectTimeout(30, TimeUnit.SECONDS);
        b2.readTimeout(30, TimeUnit.SECONDS);
        b2.writeTimeout(30, TimeUnit.SECONDS);
        OkHttpClient updatePasswordclient = b2.build();
        MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
        JSONObject updatePasswordObject = new JSONObject();
        try {
            updatePasswordObject.put("old_password", this.oldPasswordInput.getText().toString());
            updatePasswordObject.put("new_password", this.newPasswordInput.getText().toString());
            updatePasswordObject.put("new_password_repeat", this.repeatPasswordInput.getText().toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        RequestBody updatePasswordbody = RequestBody.create(MEDIA_TYPE, updatePasswordObject.toString());
        // As in deleteAccount, put(body) after method("POST", body) makes this a PUT request.
        updatePasswordclient.newCall(new Request.Builder().url(updatePasswordBuilder.build()).method("POST", updatePasswordbody).put(updatePasswordbody).header("Accept", "application/json").header("Content-Type", "application/json").build()).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                String mMessage = e.getMessage().toString();
                ProfileDetailFragment.this.hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ProfileDetailFragment.progressBar.getDialog().dismiss();
                    }
                });
                Log.w("failure Response", mMessage);
                if (mMessage.equals("Unable to resolve host \"www.grocer.example\": No address associated with hostname")) {
                    mMessage = "Check your internet connection";
                }
                ViewPager_Activity.showTopDialog(mMessage.replaceAll("[\\[\\](){}\"]", ""), ProfileDetailFragment.this.hostActivity);
            }

            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                String mMessage = response.body().string();
                // Only 200 and 201 count as success. The early return keeps the error handling
                // below from also running.
                if (response.code() == 200 || response.code() == 201) {
                    ProfileDetailFragment.this.hostActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            ViewPager_Activity.showTopDialog("Successsfully updated", ProfileDetailFragment.this.hostActivity);
                            ProfileDetailFragment.progressBar.getDialog().dismiss();
                            ProfileDetailFragment profileFragment = new ProfileDetailFragment();
                            AppCompatActivity activity = (AppCompatActivity) ProfileDetailFragment.this.getActivity();
                            activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, profileFragment).commit();
                        }
                    });
                    return;
                }
                ProfileDetailFragment.this.hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ProfileDetailFragment.progressBar.getDialog().dismiss();
                    }
                });
                ViewPager_Activity.showTopDialog(mMessage.replaceAll("[\\[\\](){}\"]", ""), ProfileDetailFragment.this.hostActivity);
            }
        });
    }


    /**
     * Maps a display name back to its two-letter ISO code. It builds a name-to-code map over
     * Locale.getISOCountries in the device's current language, the same language used for the
     * spinner labels. "----" returns the string "null", and a name absent from the map returns
     * Java null. Where two codes share a display name, the later code in the list wins. The map is
     * rebuilt on each call, and one send can call this up to four times.
     */
    public String getCountryCode(String country) {
        if (country.equals("----")) {
            return "null";
        }
        Map<String, String> countryCodes = new HashMap<>();
        for (String countryCode : Locale.getISOCountries()) {
            Locale locale = new Locale("", countryCode);
            countryCodes.put(locale.getDisplayCountry(), countryCode);
        }
        return countryCodes.get(country);
    }


}
