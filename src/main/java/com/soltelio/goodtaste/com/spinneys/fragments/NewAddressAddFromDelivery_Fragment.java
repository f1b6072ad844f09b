/*
 * Shows a form for adding a delivery address, prefilled with the address text and coordinates from
 * its arguments, and posts it to the server. onCreateView wires the views and starts GetCity,
 * whose reply fills the city spinner. Each city selection runs GetArea, which fills the area
 * spinner and then fills the name and title fields from shared preferences or, when no name is
 * stored yet, through GetUserInfo. The send button runs validationDetails and then addaddresses,
 * which pops the back stack on a successful reply. GetCity and addaddresses show rootLayout with a
 * running shimmer; the later replies and failures hide it again, and each onFailure handler ends
 * in a top dialog.
 */
package com.soltelio.goodtaste.com.spinneys.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.soltelio.goodtaste.com.spinneys.Activities.ViewPager_Activity;
import com.soltelio.goodtaste.com.spinneys.Config.LocationDailogFragment;
import com.soltelio.goodtaste.com.spinneys.Models.Areas;
import com.soltelio.goodtaste.com.spinneys.Models.Cities;
import com.soltelio.goodtaste.com.spinneys.javaClasses.Constants;
import com.soltelio.goodtaste.com.spinneys.javaClasses.IOnBackPressed;
import com.soltelio.spinneys.R;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;

import io.intercom.android.sdk.Intercom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewAddressAddFromDelivery_Fragment extends Fragment implements IOnBackPressed{
    /**
     * Reassigned from the same preferences file at the start of each request method. Each auth
     * interceptor reads TOKEN from it when its request is sent, and GetArea reads the stored names
     * and title from it.
     */
    SharedPreferences prefs;
    EditText line1Field,line2Field,line3Field,firstNameField,lastNameField,phoneField;
    ConstraintLayout rootLayout;
    /**
     * Options of the title spinner. A stored or fetched title is matched against these strings
     * through getPosition, which gives -1 for a title not in this list.
     */
    String[] titles = {"Mr", "Miss", "Mrs", "Ms", "Dr"};
    /**
     * The only country offered. addaddresses sends the selected entry as the country field.
     */
    String[] countries = {"AE"};
    Toolbar toolbar;
    CheckBox billingDefaultCheck, shippingDefaultCheck;
    Spinner titleSpinner, countrySpinner, citySpinner, areaSpinner;
    MaterialButton sendButton;
    ViewPager_Activity activity;
    TextView closeText, homeLabel, workLabel, otherLabel;
    AppCompatImageView backImage;
    String cityText, areaText, addressText;
    /**
     * Coordinates from the arguments. They are static, so all instances share them and code can
     * reach them without an instance; addaddresses sends them and the pin dialog receives them.
     */
    public static String lat_ = "";
    public static String lon_ = "";
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    String lastText = "";
    /**
     * Static label that holds the address text. addaddresses sends its text as line4.
     */
    public static TextView pinid;
    /**
     * Filled by GetCity. Positions in the city spinner equal indices in this list.
     */
    List<Cities> cities;
    /**
     * Filled by GetArea. Area spinner position p maps to index p-1 here, because slot 0 of the
     * spinner is an empty hint.
     */
    List<Areas> areas;
    /**
     * Id of the chosen area, or empty when none is chosen. validationDetails rejects the empty
     * value, and addaddresses parses the id as an integer.
     */
    String selectedAreaId = "";
    LinearLayout pinLocationLayout;
    /**
     * Holds home, work or other, as set by the three tag labels. It starts as home, which is also
     * sent when the user never taps a label.
     */
    String addressTag="home";
    /**
     * Animated while rootLayout is visible during requests. Each place that hides rootLayout also
     * stops the animation.
     */
    private ShimmerFrameLayout mShimmerViewContainer;

    /**
     * Checks first name, last name, phone, line1 and area in that order and stops at the first
     * empty one, so at most one error shows per tap. The text fields get an inline error; a
     * missing area is reported in a top dialog instead. Only emptiness is checked, not the format
     * of any value.
     */
    private boolean validationDetails() {
        if(firstNameField.getText().toString().isEmpty()){

            firstNameField.setError("Enter First Name");

            return false;
        }

        else if(lastNameField.getText().toString().isEmpty()){

            lastNameField.setError("Enter Last Name");
            return false;
        }

        else if(phoneField.getText().toString().isEmpty()){

            phoneField.setError("Enter Valid Phone No");
            return false;
        }

        else if(line1Field.getText().toString().isEmpty()){

            line1Field.setError("Enter Line Address 1");
            return false;
        }

        else if(selectedAreaId.isEmpty()){
            String message="Please select your area from the list ";
            ViewPager_Activity.showTopDialog(message,activity);
            return false;
        }
        return true;
    }


    /**
     * Fetches the areas of one city and rebuilds the area spinner, then fills the name and title
     * fields. It never shows the overlay itself: it relies on GetCity having shown it, and this
     * reply, GetUserInfo or a failure hides it. The city spinner's listener calls it on each
     * selection.
     */
    public void GetArea(String cityId) throws IOException {

        prefs = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        HttpUrl.Builder urlBuilder = HttpUrl.parse(Constants.GetAreas).newBuilder();
        // Appends the id as an already-encoded path segment followed by a trailing slash. For
        // example, id 7 on a base URL that ends in a slash gives .../7/.
        urlBuilder.addEncodedPathSegments(cityId + "/");
        HttpUrl url = urlBuilder.build();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The interceptor reads TOKEN only when the request goes out. With no stored token it
        // sends the header value Token 0.
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            Request.Builder requestBuilder = request.newBuilder()
                    .method(request.method(), request.body());
            requestBuilder.header("Authorization", "Token " + prefs.getString("TOKEN", "0"));
            return chain.proceed(requestBuilder.build());
        });

        // Each call builds its own client, with 30-second connect, read and write limits.
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        client.newCall(request).enqueue(new Callback() {


            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp background thread, so the overlay is hidden through
                // runOnUiThread.
                String failureResponse = e.getMessage().toString();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rootLayout.setVisibility(View.GONE);
                        mShimmerViewContainer.stopShimmerAnimation();
                    }
                });
                Log.w("failure Response", failureResponse);
                String message = failureResponse;
                // Only this exact host-resolution message is replaced with the connection hint.
                // Any other message is shown as it is, after the stripping below.
                if(message.equals("Unable to resolve host \"www.shop.example\": No address associated with hostname")){
                    message="Check your internet connection";
                }
                // Removes square brackets, parentheses, braces and double quotes. For example, a
                // message {"detail":["x"]} is shown as detail:x.
                message = message.replaceAll("[\\[\\](){}\"]", "");
                ViewPager_Activity.showTopDialog(message,activity);
                }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A response body can be read only once, so it is read before the status check and
                // both branches reuse it.
                String mMessage_ = response.body().string();
                // Only 200 and 201 fill the form. Any other status, or a body that doesn't parse,
                // is handled as a failure: the shimmer goes and the body shows.
                if (response.code() == 200 || response.code() == 201) {

                    try {
                        JSONArray jsonArray = new JSONArray(mMessage_);
                        // The list is built on the background thread and takes the place of the
                        // old one on the UI thread, where the area listener indexes into it.
                        final List<Areas> loadedAreas = new ArrayList<>();
                        // Each element needs a name and a pk. A missing key throws JSONException,
                        // which sends the whole body to onFailure.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            Areas area = new Areas();
                            area.setName(object.getString("name"));
                            area.setId(object.getString("pk"));
                            loadedAreas.add(area);

                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                areas = loadedAreas;
                                // One extra slot at index 0 holds the empty hint. For example,
                                // areas A and B give the array "", A, B, so spinner position 2
                                // maps back to areas index 1.
                                String[] areaArray = new String[areas.size() + 1];
                                areaArray[0] = "";
                                for (int i = 0; i < areas.size(); i++) {
                                    areaArray[i + 1] = areas.get(i).getName();
                                }
                                // getDropDownView greys the hint row and shows the other rows in
                                // black. isEnabled makes the hint row unselectable in the
                                // dropdown.
                                ArrayAdapter adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, areaArray) {
                                    @Override
                                    public View getDropDownView(int position, View convertView, ViewGroup parent) {

                                        View view = super.getDropDownView(position, convertView, parent);
                                        TextView tv = (TextView) view;
                                        if (position == 0) {
                                            // Set the hint text color gray
                                            tv.setTextColor(Color.GRAY);
                                        } else {
                                            tv.setTextColor(Color.BLACK);
                                        }
                                        return view;
                                    }

                                    @Override
                                    public boolean isEnabled(int position) {
                                        if (position == 0) {
                                            // Disable the first item from Spinner
                                            // First item will be use for hint
                                            return false;
                                        } else {
                                            return true;
                                        }
                                    }
                                };
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                // Setting a new adapter makes the spinner select position 0, so
                                // the area listener clears selectedAreaId. An area chosen under
                                // the previous city is dropped this way.
                                areaSpinner.setAdapter(adapter);
                                // FIRST_NAME keeps its default 0 until GetUserInfo has stored a
                                // name. After that, the names and title come from preferences and
                                // no further request is made.
                                if (prefs.getString("FIRST_NAME", "0").equals("0")) {
                                    try {
                                        GetUserInfo();
                                    } catch (IOException e) {
                                        Log.e("", "error in getting response get request with query string okhttp");
                                    }
                                } else {
                                    firstNameField.setText(prefs.getString("FIRST_NAME", "0"));
                                    lastNameField.setText(prefs.getString("LAST_NAME", "0"));
                                    // This code already runs on the UI thread, so runOnUiThread
                                    // runs the hide at once.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            rootLayout.setVisibility(View.GONE);
                                            mShimmerViewContainer.stopShimmerAnimation();
                                        }
                                    });
                                    String compareValue = prefs.getString("TITLE", "0");
                                    // Builds a fresh title adapter so that the stored title can be
                                    // looked up by position in it.
                                    ArrayAdapter adapter1 = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, titles);
                                    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    titleSpinner.setAdapter(adapter1);
                                    if (compareValue != null) {
                                        int spinnerPosition = adapter1.getPosition(compareValue);
                                        titleSpinner.setSelection(spinnerPosition);
                                    }
                                }


                            }
                        });
                    } catch (JSONException jsonException) {
                        Log.e("", "error in getting response get request with query string okhttp");
                        // Reuses the failure path, so the raw body becomes the dialog message.
                        onFailure(call, new IOException(mMessage_));
                    }


                } else {
                    onFailure(call, new IOException(mMessage_));
                }

            }
        });

    }


    /**
     * Shows the overlay, starts the shimmer and loads the city list into the city spinner.
     * onCreateView calls it once, and the replies that follow hide the overlay again.
     */
    public void GetCity() throws IOException {
        rootLayout.setVisibility(View.VISIBLE);
        mShimmerViewContainer.startShimmerAnimation();
        prefs = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        HttpUrl.Builder urlBuilder = HttpUrl.parse(Constants.GetCities).newBuilder();
        HttpUrl url = urlBuilder.build();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            Request.Builder requestBuilder = request.newBuilder()
                    .method(request.method(), request.body());
            requestBuilder.header("Authorization", "Token " + prefs.getString("TOKEN", "0"));
            return chain.proceed(requestBuilder.build());
        });

        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        client.newCall(request).enqueue(new Callback() {


            @Override
            public void onFailure(Call call, IOException e) {
                String failureResponse = e.getMessage().toString();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rootLayout.setVisibility(View.GONE);
                        mShimmerViewContainer.stopShimmerAnimation();
                    }
                });
                Log.w("failure Response", failureResponse);
                String message = failureResponse;
                if(message.equals("Unable to resolve host \"www.shop.example\": No address associated with hostname")){
                    message="Check your internet connection";
                }
                message = message.replaceAll("[\\[\\](){}\"]", "");
                ViewPager_Activity.showTopDialog(message,activity);
                }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String mMessage_ = response.body().string();
                if (response.code() == 200 || response.code() == 201) {

                    try {
                        JSONArray jsonArray = new JSONArray(mMessage_);
                        // Rebuilt on the background thread before the UI runnable reads it.
                        cities = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            Cities city = new Cities();
                            city.setName(object.getString("name"));
                            city.setId(object.getString("pk"));
                            cities.add(city);

                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Unlike the area array there is no hint slot here, so spinner
                                // position i is cities index i. With an empty list no city gets
                                // selected, so GetArea never runs and nothing on this path hides
                                // the overlay.
                                String[] cityArray = new String[cities.size()];
                                for (int i = 0; i < cities.size(); i++) {
                                    cityArray[i] = cities.get(i).getName();
                                }

                                ArrayAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, cityArray);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                // Setting a non-empty adapter makes the spinner report its first
                                // city, which starts GetArea for that city.
                                citySpinner.setAdapter(adapter);

                            }
                        });
                    } catch (JSONException jsonException) {
                        Log.e("", "error in getting response get request with query string okhttp");
                        onFailure(call, new IOException(mMessage_));
                    }


                } else {
                    onFailure(call, new IOException(mMessage_));
                }

            }
        });

    }

    /**
     * Fetches the user's profile, stores the first name, last name and title in preferences, fills
     * the form from them and hides the overlay. Only GetArea calls it, and only when no name is
     * stored yet.
     */
    public void  GetUserInfo() throws IOException {
        prefs = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        HttpUrl.Builder urlBuilder = HttpUrl.parse(Constants.GetUserInfo).newBuilder();
        HttpUrl url = urlBuilder.build();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            Request.Builder requestBuilder = request.newBuilder()
                    .method(request.method(), request.body());
            requestBuilder.header("Authorization", "Token " + prefs.getString("TOKEN", "0"));
            return chain.proceed(requestBuilder.build());
        });

        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        client.newCall(request).enqueue(new Callback() {


            @Override
            public void onFailure(Call call, IOException e) {
                String failureResponse = e.getMessage().toString();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rootLayout.setVisibility(View.GONE);
                        mShimmerViewContainer.stopShimmerAnimation();
                    }
                });
                Log.w("failure Response", failureResponse);
                String message = failureResponse;
                if(message.equals("Unable to resolve host \"www.shop.example\": No address associated with hostname")){
                    message="Check your internet connection";
                }
                message = message.replaceAll("[\\[\\](){}\"]", "");
                ViewPager_Activity.showTopDialog(message,activity);
                }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String mMessage_ = response.body().string();
                if (response.code() == 200 || response.code() == 201) {
                    try {
                        // Parsed on the background thread. Its keys are read only inside the UI
                        // runnable.
                        final JSONObject userInfo = new JSONObject(mMessage_);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A missing first_name, last_name or title key jumps to the catch
                                // below. That skips every remaining step, including hiding the
                                // overlay.
                                try {
                                    SharedPreferences pref = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    // Stored first, so later GetArea replies take the preferences
                                    // branch and skip this request.
                                    editor.putString("FIRST_NAME", userInfo.getString("first_name"));
                                    editor.putString("LAST_NAME", userInfo.getString("last_name"));
                                    editor.putString("TITLE", userInfo.getString("title"));
                                    editor.apply();
                                    editor.commit();
                                    firstNameField.setText(userInfo.getString("first_name"));
                                    lastNameField.setText(userInfo.getString("last_name"));
                                    String compareValue = userInfo.getString("title");
                                    ArrayAdapter adapter1 = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, titles);
                                    adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    titleSpinner.setAdapter(adapter1);
                                    if (compareValue != null) {
                                        int spinnerPosition = adapter1.getPosition(compareValue);
                                        titleSpinner.setSelection(spinnerPosition);
                                    }
                                    rootLayout.setVisibility(View.GONE);
                                    mShimmerViewContainer.stopShimmerAnimation();
                                } catch (JSONException e) {
                                    Log.e("", "error in getting response get request with query string okhttp");
                                }
                            }
                        });


                    } catch (JSONException jsonException) {
                        Log.e("", "error in getting response get request with query string okhttp");
                        onFailure(call, new IOException(mMessage_));
                    }
                } else {
                    onFailure(call, new IOException(mMessage_));
                }

            }
        });
    }


    /**
     * Builds the address JSON from the form and posts it. Call it only after validationDetails
     * returns true, because the area id is parsed as an integer. A 200 or 201 reply that holds an
     * errors array pops the back stack; any other status shows the body in a top dialog.
     */
    public void addaddresses() throws IOException {
        rootLayout.setVisibility(View.VISIBLE);
        mShimmerViewContainer.startShimmerAnimation();
        prefs = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Constants.AddnewAddress).newBuilder();
        HttpUrl url = urlBuilder.build();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(chain -> {
            Request request = chain.request();
            Request.Builder requestBuilder = request.newBuilder()
                    .method(request.method(), request.body());
            requestBuilder.header("Authorization", "Token " + prefs.getString("TOKEN", "0"));
            return chain.proceed(requestBuilder.build());
        });

        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();


        JSONObject json = new JSONObject();

        try {


            // The country spinner holds only AE, so AE is the value sent.
            json.put("country", countrySpinner.getSelectedItem().toString());

            if (billingDefaultCheck.isChecked()) {

                json.put("is_default_for_billing", true);

            } else {
                json.put("is_default_for_billing", false);
            }

            if (shippingDefaultCheck.isChecked()) {
                json.put("is_default_for_shipping", true);
            } else {
                json.put("is_default_for_shipping", false);
            }

            json.put("title", titleSpinner.getSelectedItem().toString());
            json.put("first_name", firstNameField.getText().toString());
            // Parsed to an integer. validationDetails has already made sure the id is not empty.
            json.put("area", Integer.valueOf(selectedAreaId));
            json.put("last_name", lastNameField.getText().toString());
            json.put("line1", line1Field.getText().toString());
            json.put("line2", line2Field.getText().toString());
            json.put("line3", line3Field.getText().toString());
            // line4 carries the address label text, which comes from the arguments or from the
            // line2 field in onCreateView.
            json.put("line4", pinid.getText().toString());
            // The city is sent by its spinner name, not by its id.
            json.put("city", citySpinner.getSelectedItem().toString());
            // A leading 00 becomes a plus sign; for example, 0044123 is sent as +44123. Any other
            // number is sent unchanged.
            if (phoneField.getText().toString().startsWith("00")) {
                json.put("phone_number", "+" + phoneField.getText().toString().substring(2));
            } else {
                json.put("phone_number", phoneField.getText().toString());
            }

            // Static coordinates, taken from the arguments in onCreateView.
            json.put("latitude", lat_);
            json.put("longitude", lon_);
            json.put("tag", addressTag);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The body is the serialized object, sent as UTF-8 JSON in a POST.
        RequestBody body = RequestBody.create(JSON, json.toString());


        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        client.newCall(request).enqueue(new Callback() {


            @Override
            public void onFailure(Call call, IOException e) {
                String failureResponse = e.getMessage().toString();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rootLayout.setVisibility(View.GONE);
                        mShimmerViewContainer.stopShimmerAnimation();
                    }
                });
                Log.w("failure Response", failureResponse);
                String message = failureResponse;
                if(message.equals("Unable to resolve host \"www.shop.example\": No address associated with hostname")){
                    message="Check your internet connection";
                }
                message = message.replaceAll("[\\[\\](){}\"]", "");
                ViewPager_Activity.showTopDialog(message,activity);
                }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String mMessage_ = response.body().string();
                if (response.code() == 200 || response.code() == 201) {
                    final JSONArray errors;
                    try {
                        JSONObject rootObj = new JSONObject(mMessage_);
                        // A 200 or 201 body must be an object with an errors array. Otherwise the
                        // catch below only logs, the overlay stays up and the screen is not
                        // popped.
                        errors = rootObj.getJSONArray("errors");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rootLayout.setVisibility(View.GONE);
                                mShimmerViewContainer.stopShimmerAnimation();
                                // isNull(0) is also true for an empty array. So ONCE_A_DAY is
                                // reset to 0 only when the first errors entry exists and is not
                                // null.
                                if (!errors.isNull(0)) {
                                    SharedPreferences sharedPref = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putLong("ONCE_A_DAY", 0);
                                    editor.apply();
                                    editor.commit();
                                }
                                // getFragmentManager returns null once the fragment is detached:
                                // the user has left the screen before the reply, so there is
                                // nothing to pop.
                                FragmentManager fragmentManager = getFragmentManager();
                                if (fragmentManager == null) {
                                    return;
                                }
                                // Pops this screen when the back stack has entries; otherwise it
                                // only logs and the screen stays.
                                int count = fragmentManager.getBackStackEntryCount();
                                if (count > 0) {
                                    Log.i("MainActivity", "popping backstack");
                                    fragmentManager.popBackStack();
                                } else {
                                    Log.i("MainActivity", "nothing on backstack, calling super");
                                }
                            }
                        });



                    } catch (JSONException jsonException) {
                        Log.e("", "error in getting response get request with query string okhttp");
                    }
                } else {
                    // For a non-2xx reply the overlay is hidden on the UI thread before the
                    // message is shown.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rootLayout.setVisibility(View.GONE);
                            mShimmerViewContainer.stopShimmerAnimation();
                        }
                    });
                    // The server body is shown after the same stripping that the failure handlers
                    // apply.
                    String message = mMessage_ ;
                    message = message.replaceAll("[\\[\\](){}\"]", "");
                    ViewPager_Activity.showTopDialog(message,activity);
                    }

            }
        });

    }

    /**
     * Hides the soft keyboard through the window of the activity's focused view. With no focused
     * view it does nothing.
     */
    void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = activity.getCurrentFocus();
        if (v == null)
            return;

        inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /**
     * Returns true as soon as Wi-Fi, then mobile data, then the active network reports connected,
     * checked in that order. It returns false when none of them is connected or each lookup
     * returns null.
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info1 = connectivity
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info1 != null)
            if (info1.isConnected())
                return true;

        NetworkInfo info = connectivity
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info != null)
            if (info.isConnected())
                return true;



        NetworkInfo ni = connectivity.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onBackPressed() {
        hideKeyboard();
        FragmentManager fragmentManager = getFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            Log.i("MainActivity", "popping backstack");
            fragmentManager.popBackStack();
        } else {
            Log.i("MainActivity", "nothing on backstack, calling super");
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Refreshes the host's options menu and opts this fragment into menu callbacks, so that
        // onOptionsItemSelected receives the home button.
        getActivity().invalidateOptionsMenu();
        setHasOptionsMenu(true);


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater lf = getActivity().getLayoutInflater();

        View view =  lf.inflate(R.layout.activity_addnewaddress, null, false);
        activity = (ViewPager_Activity) getActivity();
        // Hides the Intercom launcher while this form is created.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);

        Bundle bundle=this.getArguments();
        pinLocationLayout = view.findViewById(R.id.pinloc);

        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        rootLayout = view.findViewById(R.id.constraintlayout);
        // The address text becomes the pin label, and the coordinates go into the static lat_ and
        // lon_ fields.
        addressText = bundle.getString("address");
        cityText = bundle.getString("city");
        areaText = bundle.getString("area");
        lat_ = bundle.getString("lat");
        lon_ = bundle.getString("lon");
        pinid = view.findViewById(R.id.pinid);
        line1Field = view.findViewById(R.id.line1);
        homeLabel = view.findViewById(R.id.home);
        firstNameField = view.findViewById(R.id.firstname);
        lastNameField = view.findViewById(R.id.lastname);
        line2Field = view.findViewById(R.id.lin2);
        line3Field = view.findViewById(R.id.lin3);
        pinid.setText(addressText);
        areaSpinner = view.findViewById(R.id.area);
        citySpinner = view.findViewById(R.id.city);
        billingDefaultCheck = view.findViewById(R.id.dft_for_billing);
        shippingDefaultCheck = view.findViewById(R.id.dft_for_shipping);
        countrySpinner = view.findViewById(R.id.country);
        phoneField = view.findViewById(R.id.phone);
        otherLabel = view.findViewById(R.id.other);
        toolbar = view.findViewById(R.id.toolbar);
        sendButton = view.findViewById(R.id.send);
        titleSpinner = view.findViewById(R.id.spinner);
        // This adapter is built here but set on titleSpinner further down, after the listeners are
        // wired.
        ArrayAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        backImage = view.findViewById(R.id.img_back);
        workLabel = view.findViewById(R.id.office);

        // Text already present in line2 at this point replaces the address label.
        if(!line2Field.getText().toString().isEmpty()){
            pinid.setText(line2Field.getText().toString());
        }


        // The back arrow and the close text both go through onBackPressed, so both hide the
        // keyboard and pop the screen.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
        // Returning true consumes every touch on the root view, and dragging hides the keyboard.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    hideKeyboard();
                }
                return true;
            }

        });
        closeText = view.findViewById(R.id.close);
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             onBackPressed();
            }
        });



        pinLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog receives an empty PK and the current coordinates under editlat and
                // editlon.
                Bundle bundle = new Bundle();
                bundle.putString("PK", "");
                bundle.putString("editlat", lat_);
                bundle.putString("editlon",lon_);
                LocationDailogFragment fragment = new LocationDailogFragment();
                // Shown as a child dialog of this fragment.
                fragment.show(getChildFragmentManager(), "LocationDailogFragment");
                fragment.setArguments(bundle);
            }
        });

        // The three tag labels work as one choice. Each sets addressTag and gives itself the green
        // background with white text, while the other two get editbox3 with black text.
        otherLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addressTag="other";

                otherLabel.setBackgroundResource(R.drawable.editboxgreens);
                otherLabel.setTextColor(Color.parseColor("#ffffff"));

                workLabel.setBackgroundResource(R.drawable.editbox3);
                workLabel.setTextColor(Color.parseColor("#000000"));

                homeLabel.setBackgroundResource(R.drawable.editbox3);
                homeLabel.setTextColor(Color.parseColor("#000000"));

            }
        });

        homeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                addressTag="home";
                homeLabel.setBackgroundResource(R.drawable.editboxgreens);
                homeLabel.setTextColor(Color.parseColor("#ffffff"));

                workLabel.setBackgroundResource(R.drawable.editbox3);
                workLabel.setTextColor(Color.parseColor("#000000"));

                otherLabel.setBackgroundResource(R.drawable.editbox3);
                otherLabel.setTextColor(Color.parseColor("#000000"));

            }
        });

        workLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addressTag="work";
                homeLabel.setBackgroundResource(R.drawable.editbox3);


                workLabel.setBackgroundResource(R.drawable.editboxgreens);
                workLabel.setTextColor(Color.parseColor("#ffffff"));
                homeLabel.setTextColor(Color.parseColor("#000000"));

                otherLabel.setBackgroundResource(R.drawable.editbox3);
                otherLabel.setTextColor(Color.parseColor("#000000"));
            }
        });


        // Later GetArea or GetUserInfo replies replace this adapter and select the stored title in
        // it.
        titleSpinner.setAdapter(adapter);

        try {
            // Starts the request chain: cities first, then the areas of the selected city, then
            // the user's names.
            GetCity();

        } catch (IOException e) {
            Log.e("", "error in getting response get request with query string okhttp");
        }


        ArrayAdapter adapter1 = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, countries);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter1);

        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // Positions match cities indices directly, because the city array has no hint
                    // slot.
                    GetArea(cities.get(i).getId());
                } catch (IOException e) {
                    Log.e("", "error in getting response get request with query string okhttp");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i is one past the matching areas index because of the empty slot 0,
                // which chooses no area; it is selected automatically whenever an adapter is set.
                if(i!=0) {
                    selectedAreaId = areas.get(i-1).getId();
                }else{
                    selectedAreaId = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Only a form that passes validation is posted. While it is being posted, the
                // overlay covers the form.
                if (validationDetails()) {
                    // A second hide with flag 0 on the activity's focused view, after hideKeyboard
                    // has used HIDE_NOT_ALWAYS.
                    if (activity.getCurrentFocus() != null) {
                        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                                activity.getCurrentFocus().getWindowToken(),
                                0);
                    }
                    try {
                        addaddresses();
                    } catch (IOException e) {
                        Log.e("", "error in getting response get request with query string okhttp");
                    }
                }

            }
        });

        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        return  view;

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button pops the back stack as onBackPressed does, but without hiding the
        // keyboard. Any other item returns false, so normal menu processing goes on.
        if (item.getItemId()==android.R.id.home) {
            FragmentManager fragmentManager = getFragmentManager();
            int count = fragmentManager.getBackStackEntryCount();
            if (count > 0) {
                Log.i("MainActivity", "popping backstack");
                fragmentManager.popBackStack();
            } else {
                Log.i("MainActivity", "nothing on backstack, calling super");
            }
            return true;
        }
        return false;
    }


}
