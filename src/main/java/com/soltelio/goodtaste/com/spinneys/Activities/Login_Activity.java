/*
 * Runs the sign-in screen, with two ways in: a username and password, or a Google account sign-in.
 * Either way the credentials are posted to the server, and on success the returned token is saved
 * in shared preferences before a chain of follow-up requests starts. The password path needs
 * location permission first, and a granted permission clicks the login button again. Once a token
 * is stored, CartCount loads the server cart into the local database and then calls getAddress,
 * which opens the location screen when the address list is empty and the main pager screen
 * otherwise. When the server reports two-factor authentication, a verification fragment replaces
 * the form instead. The progress bar is one static field that each request method replaces and
 * that the callbacks dismiss, so one request chain is expected to run at a time.
 */
package com.soltelio.goodtaste.com.spinneys.Activities;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltelio.goodtaste.com.spinneys.Models.Cart;
import com.soltelio.goodtaste.com.spinneys.Models.UnverifiedUser;
import com.soltelio.goodtaste.com.spinneys.Services.NotificationUtils;
import com.soltelio.goodtaste.com.spinneys.fragments.TwoStepAuthenticationFragment;
import com.soltelio.goodtaste.com.spinneys.javaClasses.Constants;
import com.soltelio.goodtaste.com.spinneys.javaClasses.CustomProgressBar;
import com.soltelio.goodtaste.com.spinneys.javaClasses.DataBaseHelper;
import com.soltelio.goodtaste.com.spinneys.managers.CartManager;
import com.soltelio.spinneys.R;
import com.github.florent37.viewanimator.ViewAnimator;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the form views, the preferences handle that the network callbacks reuse, and the Google
 * sign-in state. handleSignInResult passes that state to GoogleTokenTask through fields rather
 * than arguments.
 */
public class Login_Activity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so it is created once by the first onCreate and shared by later instances. The
     * password login wipes it, and CartCount writes the server's cart lines into it.
     */
    public static DataBaseHelper dbHelper=null;
    EditText emailInput;
    MaterialButton loginButton;
    EditText passwordInput;
    ImageView passwordToggleImage;
    /**
     * Reassigned by postRequest, CartCount and getAddress before each request. The interceptors
     * read it on OkHttp's threads to build the Authorization header, and presentActivity edits it.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    TextView registerView;
    TextView skipView;
    TextView forgotPasswordView;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private static final String TAG = Login_Activity.class.getSimpleName();
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    /**
     * Static and overwritten by each call to postRequest, getAddress and the provider postRequest.
     * CartCount creates none, so it dismisses the dialog that the login post opened.
     */
    private static CustomProgressBar progressBar;
    private static final int PERMISSION_REQUEST_CODE = 200;
    private View view;

    /**
     * Matched in onActivityResult so that the Google sign-in result is handled and other results
     * are skipped, such as the settings screen started with code 1000.
     */
    private static final int RC_SIGN_IN = 7;
    GoogleSignInClient googleSignInClient;

    GoogleSignInOptions googleSignInOptions;
    SignInButton googleSignInButton;
    /**
     * getAddress adds one to this for each element of the address array. The main-thread step then
     * compares it with zero to choose the next screen.
     */
    int addressCount=0;

    /**
     * Set together with googleAccount by handleSignInResult just before GoogleTokenTask starts.
     * The task reads both fields on its background thread.
     */
    String oauthScope;
    Account googleAccount;

    /**
     * Only the Google sign-in button is registered with this listener. Any other id falls through
     * the switch and does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.login_button_gl:
            signIn();
            break;
        }
    }

    /**
     * A fresh client is built from the options made in onCreate. signOut clears the previously
     * chosen account, so the account chooser is offered again instead of the last account being
     * reused.
     */
    private void signIn() {
        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);
        googleSignInClient.signOut();
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RC_SIGN_IN results are read here. The settings screen started with code 1000
        // returns here too and is ignored.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * On success with an ID token, this builds a Google account from the returned email and starts
     * GoogleTokenTask to get an OAuth token for the profile scope. A success without an ID token
     * does nothing. A failure shows the status code.
     */
    private void handleSignInResult(final GoogleSignInResult result) {
        if (result.isSuccess()) {
            if ((result.getSignInAccount().getIdToken()) != null) {
                try {
                    oauthScope = "oauth2:profile";
                    // "com.google" is the account type GoogleAuthUtil expects for Google accounts.
                    // The email is the account name.
                    googleAccount = new Account(result.getSignInAccount().getEmail(), "com.google");

                    new GoogleTokenTask().execute();

                } catch (Exception e) {
                    Log.e("", "error in getting response get request with query string okhttp");
                }
            }
        } else {
            // This is reached from onActivityResult, which already runs on the main thread, so the
            // runnable runs at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Login_Activity.this.showTopDialog("GoogleSignInResult error " + result.getStatus().getStatusCode());
                }
            });

        }
    }

    /**
     * Sets or clears the given bits in the window's layout flags and writes the attributes back.
     * For example, flags 0b0101 with bits 0b0100 and on false give 0b0001.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * finish runs after super, so the screen closes even when super only popped the two-factor
     * fragment from the back stack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        // The helper is kept static, so a second onCreate reuses the existing instance instead of
        // opening another.
        if(dbHelper==null){dbHelper = new DataBaseHelper(Login_Activity.this);}

        googleSignInButton = findViewById(R.id.login_button_gl);
        googleSignInButton.setSize(SignInButton.SIZE_STANDARD);
        googleSignInButton.setOnClickListener(this);
        // handleSignInResult needs both parts requested here: the ID token decides whether to go
        // on, and the email names the account for GoogleAuthUtil.
        googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        emailInput = findViewById(R.id.email);
        registerView = findViewById(R.id.register);
        passwordInput = findViewById(R.id.password);
        loginButton = findViewById(R.id.btlogin);
        passwordToggleImage = findViewById(R.id.imagepassword);
        forgotPasswordView = findViewById(R.id.etforgotpassword);
        skipView = findViewById(R.id.skip);
        preferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // Both successful login paths store "1" under Skip, so the skip link is hidden on later
        // visits. Before any login the default "0" keeps it shown.
        String skip = preferences.getString("Skip", "0");


        if (skip.equals("1")) {
            skipView.setVisibility(View.GONE);
        }

        // onResume registers this receiver for two actions and onPause unregisters it, so it only
        // reacts while the screen is in the foreground.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("registrationComplete")) {
                    // FCM successfully registered
                    // now subscribe to `global` topic to receive app wide notifications

                    FirebaseMessaging.getInstance().subscribeToTopic("global");

                    // Logs the registration id that is stored under regId in a separate
                    // preferences file.
                    Login_Activity.this.displayFirebaseRegId();

                } else if (intent.getAction().equals("pushNotification")) {

                    // new push notification is received
                    String message = intent.getStringExtra("message");

                }
            }
        };

        // The order matters: hide the keyboard, validate the fields, then require location
        // permission before posting. Without permission, onRequestPermissionsResult picks the flow
        // up again by clicking this button once permission is granted.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                if (validationDetails()) {
                    if (checkPermission()) {
                        try {
                            postRequest();
                        } catch (IOException e) {
                            Log.e("", "error in getting response get request with query string okhttp");
                        }
                    } else {
                        requestPermission();
                    }
                }
            }
        });
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing here means Back from the next screen does not come back to this form.
                Intent intent = new Intent(Login_Activity.this, ForgotPassword_Activity.class);
                startActivity(intent);
                finish();
            }
        });
        // Returning true consumes the touch. Without it the view would not receive the later
        // ACTION_UP, and the password would stay visible.
        passwordToggleImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // PRESSED: show the password
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;

                case MotionEvent.ACTION_UP:
                    // RELEASED: hide the password again

                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;

                }
                return true;
            }
        });
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A guest stores 1 under ONCE_A_DAY, while both login paths store 3600000L. Code
                // elsewhere reads the value.
                SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                editor.putLong("ONCE_A_DAY", 1);
                editor.commit();


                // presentActivity starts the next screen and finishes this one.
                presentActivity(getWindow().getDecorView().findViewById(android.R.id.content));
            }
        });
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after starting registration keeps this form off the back stack.
                Intent i = new Intent(Login_Activity.this, Register_Activity.class);
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * Posts the username, the password and the device's ANDROID_ID as JSON to Login_URL, with
     * 30-second timeouts. It runs only after validation and the permission check. The reply
     * arrives on an OkHttp thread, and from there the flow goes to two-factor verification, a
     * field shake, or the token store and CartCount.
     */
    public void postRequest() throws IOException {
        // Create progress dialog instance
        progressBar = new CustomProgressBar();
        progressBar.show(this, "");

        String postUrl = Constants.Login_URL;
        preferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        //add interceptors
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                Request.Builder requestBuilder = original.newBuilder()
                        .method(original.method(), original.body());

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        // Connecting, reading and writing each get 30 seconds before the call fails into
        // onFailure.
        httpClient.connectTimeout(30, TimeUnit.SECONDS);
        httpClient.readTimeout(30, TimeUnit.SECONDS);
        httpClient.writeTimeout(30, TimeUnit.SECONDS);

        OkHttpClient client = httpClient.build();

        // ANDROID_ID identifies this device, and the server receives it as device_id next to the
        // credentials.
        String deviceId = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        JSONObject postdata = new JSONObject();
        try {
            postdata.put("username", emailInput.getText().toString());
            postdata.put("password", passwordInput.getText().toString());
            postdata.put("device_id", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody body =
                RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"), postdata.toString());

        Request request = new Request.Builder()
                .url(postUrl)
                .method("POST", body)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        // enqueue runs the callbacks off the main thread. Dialog and view work is therefore posted
        // with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Login_Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.getDialog().dismiss();
                    }
                });
                final String backError = e.getMessage().toString();
                Log.w("failure Response", backError);
                // The regex strips square brackets, parentheses, braces and double quotes. For
                // example, ["Bad credentials"] is shown as Bad credentials.
                Login_Activity.this.showTopDialog(backError.replaceAll("[\\[\\](){}\"]", ""));
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body can be read only once, so it is kept in mMessage for every branch
                // below.
                final String mMessage = response.body().string();
                try {
                    // Only status 200 is parsed. Every other code shakes both fields and shows the
                    // cleaned body.
                    if (response.code() == 200) {
                        final JSONObject root = new JSONObject(mMessage);
                        // A reply without two_factor_enabled throws JSONException, and the outer
                        // catch only prints it.
                        boolean is_two_factor_enabled = root.getBoolean("two_factor_enabled");
                        if (!is_two_factor_enabled) {
                            // This value is read before the clear below and written back
                            // afterwards, so it survives the logout-style wipe.
                            final String FCMTOKEN = preferences.getString("FCMTOKEN", "");
                            // Clears all preferences and the local database before the new session
                            // is stored, so nothing from a previous user or guest session is left
                            // behind.
                            SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                            editor.clear().commit();
                            dbHelper.removeFullDB();
                            if (!mMessage.equals("")) {
                                editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                                String token;
                                try {
                                    // Saved under TOKEN. The interceptors in CartCount and
                                    // getAddress read it and send it as "Token <value>".
                                    token = root.get("token").toString();
                                    editor.putString("TOKEN", token);
                                    editor.putString("FCMTOKEN", FCMTOKEN);
                                    editor.putString("NEWFCM", "yes");
                                    editor.putString("EMAIL", emailInput.getText().toString());

                                    editor.putString("Skip", "1");
                                    editor.putLong("ONCE_A_DAY", 3600000L);
                                    editor.commit();
                                    editor.apply();
                                    try {
                                        // The progress bar stays open here. CartCount dismisses it
                                        // once the cart request finishes.
                                        CartCount();
                                    } catch (IOException e) {
                                        Log.e("", "error in getting response get request with query string okhttp");
                                    }
                                } catch (JSONException e) {
                                    Log.e("", "error in getting response get request with query string okhttp");
                                }

                            } else {
                                Login_Activity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressBar.getDialog().dismiss();
                                    }
                                });
                                Login_Activity.this.showTopDialog(mMessage.replaceAll("[\\[\\](){}\"]", ""));

                            }
                        } else {
                            // In the two-factor branch no token is stored. The email and phone
                            // number go to the verification fragment as the parcelable
                            // "user_to_verify".
                            UnverifiedUser userToVerify = new UnverifiedUser(root.getString("email"), root.getString("phone_number"));
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("user_to_verify", userToVerify);
                            Fragment fragment = new TwoStepAuthenticationFragment();
                            fragment.setArguments(bundle);
                            // The transaction runs on the main thread and may come after the
                            // activity's state was saved, as when the reply finds it in the
                            // background; the fragment then shows when the user returns.
                            Login_Activity.this.runOnUiThread(() -> {
                                FragmentTransaction fragmentTransaction = Login_Activity.this.getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.container, fragment);
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commitAllowingStateLoss();
                                progressBar.getDialog().dismiss();
                            });
                        }
                    } else {
                        // Each field shakes for 300 ms before the server's message appears.
                        Login_Activity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                ViewAnimator.animate(emailInput).shake().accelerate().duration(300).start();
                                ViewAnimator.animate(passwordInput).shake().accelerate().duration(300).start();
                                progressBar.getDialog().dismiss();
                            }
                        });
                        Login_Activity.this.showTopDialog(mMessage.replaceAll("[\\[\\](){}\"]", ""));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Sends a GET to GetCart with the stored token. On 200 or 201 it writes each returned line
     * into the local database. Then, on the main thread, it updates the cart count and subtotal
     * and calls getAddress. It is reached only after a login stores TOKEN.
     */
    public void CartCount() throws IOException {
        preferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        HttpUrl.Builder urlBuilder = okhttp3.HttpUrl.parse(Constants.GetCart).newBuilder();

        HttpUrl reqUrl = urlBuilder.build();


        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        //add interceptors
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder()
                        .method(original.method(), original.body());

                // The header is built when the request is sent, from the token the login path
                // committed just before. If TOKEN is missing, "Token 0" is sent.
                requestBuilder.header("Authorization",
                        "Token " + preferences.getString("TOKEN", "0"));
                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        httpClient.connectTimeout(30, TimeUnit.SECONDS);
        httpClient.readTimeout(30, TimeUnit.SECONDS);
        httpClient.writeTimeout(30, TimeUnit.SECONDS);

        OkHttpClient client = httpClient.build();


        Request request = new Request.Builder()
                .url(reqUrl)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                final String mMessage = e.getMessage().toString();

                Login_Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.getDialog().dismiss();
                    }
                });
                Log.w("failure Response", mMessage);
                String replacetext = "";
                // Only this exact resolver message becomes the connection hint. Any other message
                // is shown as it is, with the regex cleanup below.
                if (mMessage.equals("Unable to resolve host \"www.grocer.example\": No address associated with hostname")) {
                    replacetext = "Check your internet connection";
                } else {
                    replacetext = mMessage;
                }
                Login_Activity.this.showTopDialog(replacetext.replaceAll("[\\[\\](){}\"]", ""));
            }


            @Override
            public void onResponse(Call call, final Response response) throws IOException {


                final String mMessage = response.body().string();
                // Any other status is handled as a failure: the dialog closes and the body shows.
                if (response.code() == 200 || response.code() == 201) {

                    // Runs before the inserts below, so what it removes is gone before the
                    // server's lines are written.
                    dbHelper.removeCartCount();
                    try {
                        final JSONObject root = new JSONObject(mMessage);

                        JSONArray responseArray = root.getJSONArray("lines");
                        // One insertCart per element of lines. For example, two lines with units
                        // "kg" and null store "kg" and "".
                        for (int i = 0; i < responseArray.length(); i++) {

                            JSONObject jsonObject = responseArray.getJSONObject(i);
                            Cart cart = new Cart();
                            cart.setQuantity(jsonObject.getString("quantity"));
                            JSONObject products = jsonObject.getJSONObject("product");
                            cart.setPk(products.getString("pk"));
                            // isNull is true both for a missing key and for JSON null, and either
                            // case stores an empty unit.
                            if (!jsonObject.isNull("unit")) {
                                cart.setUnit(jsonObject.getString("unit"));
                            } else {
                                cart.setUnit("");
                            }
                            dbHelper.insertCart(products.getString("pk"), jsonObject.getString("quantity"), cart.getUnit());
                        }


                        // Runs on the main thread because getAddress creates a progress dialog and
                        // the dismissal touches views.
                        Login_Activity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                progressBar.getDialog().dismiss();

                                SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                                CartManager.getInstance().setCartCount(Login_Activity.this, root);
                                String subtotal = "";
                                // When normal_subtotal_excl_packaging is absent, the exception is
                                // swallowed and cartamount is not written.
                                try {
                                    subtotal = root.getString("normal_subtotal_excl_packaging");
                                    editor.putString("cartamount", subtotal);

                                } catch (Exception e) {
                                }


                                editor.apply();
                                try {
                                    getAddress();
                                } catch (IOException e) {
                                    Log.e("", "error in getting response get request with query string okhttp");
                                }

                            }
                        });
                    } catch (JSONException e) {
                        Log.e("", "error in getting response get request with query string okhttp");
                    }
                } else {
                    // A status other than 200 or 201 goes to onFailure with the body as its
                    // message. It closes the dialog and shows the cleaned text the same way as a
                    // network error.
                    onFailure(call, new IOException(mMessage));
                }


            }


        });


    }


    /**
     * Sends a GET to GetAddress with the stored token, shows its own progress bar, and counts the
     * returned addresses. It creates a dialog, so it is called from the main thread in CartCount.
     */
    public void getAddress() throws IOException {
        progressBar = new CustomProgressBar();
        progressBar.show(this, "");
        preferences = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        HttpUrl.Builder urlBuilder = okhttp3.HttpUrl.parse(Constants.GetAddress).newBuilder();

        HttpUrl reqUrl = urlBuilder.build();
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        //add interceptors
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder()
                        .method(original.method(), original.body());

                requestBuilder.header("Authorization",
                        "Token " + preferences.getString("TOKEN", "0"));
                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        httpClient.connectTimeout(30, TimeUnit.SECONDS);
        httpClient.readTimeout(30, TimeUnit.SECONDS);
        httpClient.writeTimeout(30, TimeUnit.SECONDS);

        OkHttpClient client = httpClient.build();


        Request request = new Request.Builder()
                .url(reqUrl)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final String mMessage = e.getMessage().toString();
                progressBar.getDialog().dismiss();

                Log.w("failure Response", mMessage);
                String replacetext = "";
                if (mMessage.equals("Unable to resolve host \"www.grocer.example\": No address associated with hostname")) {
                    replacetext = "Check your internet connection";
                } else {
                    replacetext = mMessage;
                }
                Login_Activity.this.showTopDialog(replacetext.replaceAll("[\\[\\](){}\"]", ""));
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String mMessage = response.body().string();
                if (response.code() == 200 || response.code() == 201) {
                    try {


                        // The reply must be a top-level JSON array. For example, [{…},{…}] with
                        // addressCount starting at 0 leaves it at 2, which opens the main pager.
                        JSONArray responseArray = new JSONArray(mMessage);

                        for (int i = 0; i < responseArray.length(); i++) {
                            addressCount++;

                        }


                        Login_Activity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                progressBar.getDialog().dismiss();

                                // With no saved addresses the user goes to the location screen.
                                // Otherwise address is set to "1" and presentActivity opens the
                                // pager.
                                if (addressCount == 0) {
                                    Intent i = new Intent(Login_Activity.this, Location_Activity.class);
                                    startActivity(i);
                                    Login_Activity.this.finish();

                                } else {
                                    progressBar.getDialog().dismiss();

                                    SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                                    editor.putString("address", "1");
                                    editor.commit();

                                    presentActivity(getWindow().getDecorView().findViewById(android.R.id.content));
                                }
                            }
                        });

                    } catch (JSONException e) {
                        Log.e("", "error in getting response get request with query string okhttp");
                    }
                } else {
                    // For other status codes the dialog closes without a message, and the user
                    // stays on this screen.
                    progressBar.getDialog().dismiss();
                }
            }

        });

    }

    /**
     * Uses the window token of the clicked view. Flag 0 hides the keyboard whatever way it was
     * opened.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The reveal point is the center of the given view. For example, content at x 0, y 0, 1080
     * wide and 1920 high gives (540, 960). The width and height are halved in integer arithmetic
     * before they are added. The method also sets 2fa_popup to true and starts ViewPager_Activity
     * with the shared-element transition named "transition".
     */
    public void presentActivity(View view) {
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(this, view, "transition");
        int revealX = (int) (view.getX() + view.getWidth() / 2);
        int revealY = (int) (view.getY() + view.getHeight() / 2);

        Intent intent = new Intent(this, ViewPager_Activity.class);
        intent.putExtra("EXTRA_CIRCULAR_REVEAL_X", revealX);
        intent.putExtra("EXTRA_CIRCULAR_REVEAL_Y", revealY);

        // preferences was first set in onCreate, so it is not null by the time either caller
        // reaches here.
        preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("2fa_popup", true);
        preferencesEditor.commit();
        preferencesEditor.apply();
        ContextCompat.startActivity(this, intent, options.toBundle());
        finish();
    }


    /**
     * OK runs the given listener. Cancel only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(Login_Activity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * The email is checked first, so when both fields are empty only the email field shows an
     * error.
     */
    private boolean validationDetails() {

        if (emailInput.getText().toString().isEmpty()) {
            emailInput.setError("Enter User ID");
            return false;
        } else if (passwordInput.getText().toString().isEmpty()) {
            passwordInput.setError("Enter Password");
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The same receiver is registered twice, once for each action. The single unregister call
        // in onPause removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

        // clear the notification area when the app is opened
        NotificationUtils.clearNotifications(getApplicationContext());
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    private void displayFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        // Gives null when no id has been stored, and the log then shows "null".
        String regId = pref.getString("regId", null);

        Log.e(TAG, "Firebase reg id: " + regId);
    }

    /**
     * Only fine location decides whether the login goes ahead. The notification permission
     * requested on newer versions is not checked here.
     */
    private boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        // TIRAMISU is API 33, where posting notifications needs a runtime permission, so it is
        // requested along with location.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_REQUEST_CODE:
            if (grantResults.length > 0) {
                // Location is the first entry in both request arrays, so grantResults[0] is its
                // result.
                boolean locationAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (locationAccepted) {
                    // performClick runs the validation, the permission check and postRequest
                    // again, now with permission granted.
                    loginButton.performClick();
                } else {

                    // A rationale is offered only when the user denied without choosing never to
                    // be asked. OK then requests location alone.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Login_Activity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                showMessageOKCancel("You need to allow access location permission for using this app",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                            PERMISSION_REQUEST_CODE);
                                                }
                                            }
                                        });
                                return;
                            }
                        }
                        return;
                    } else {
                        // Permission permanently denied: point the user to the app settings
                        Login_Activity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog cannot be cancelled by Back or an outside touch, so
                                // only proceed closes it. Proceed opens this app's details in
                                // system settings with code 1000.
                                final Dialog dialog = new Dialog(Login_Activity.this);
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setContentView(R.layout.wishlistlayout);
                                TextView wishlistName = dialog.findViewById(R.id.wishlistname);
                                wishlistName.setText("Location permission denied");
                                TextView proceed = dialog.findViewById(R.id.proceed);
                                TextView nonusers = dialog.findViewById(R.id.nonusers);
                                TextView users = dialog.findViewById(R.id.users);
                                users.setText("Grocer app is using your location to deliver the items to your exact place, You cannot access this application without granting location permission");
                                nonusers.setText("Click settings to manually set permissions to use location");
                                proceed.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivityForResult(intent, 1000);
                                    }
                                });
                                dialog.show();
                                // Sets the dialog window to full width and content height once it
                                // is shown.
                                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    public void showTopDialog(String errorMsg) {
        // The dialog is drawn by ViewPager_Activity's static method, using this activity as the
        // host.
        ViewPager_Activity.showTopDialog(errorMsg, this);
    }

    /**
     * Gets an OAuth access token for googleAccount and oauthScope on a background thread. Each
     * failure type shows its own message and returns "". onPostExecute runs on the main thread and
     * sends a non-empty token to the Google login endpoint.
     */
    public class GoogleTokenTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String code = "";
            try {
                code = GoogleAuthUtil.getToken(Login_Activity.this, googleAccount, oauthScope);
                return code;
            } catch (IOException transientEx) {
                Log.e(TAG, transientEx.toString());
                Login_Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Login_Activity.this.showTopDialog("token transientEx error");

                    }
                });
            } catch (UserRecoverableAuthException e) {
                Log.e(TAG, e.toString());
                // The recovery intent is never started, so the user only sees the error dialog.
                Login_Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Login_Activity.this.showTopDialog("token UserRecoverableAuthException error");

                    }
                });
            } catch (GoogleAuthException authEx) {
                Log.e(TAG, authEx.toString());
                Login_Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Login_Activity.this.showTopDialog("token GoogleAuthException error");

                    }
                });
            }
            return "";
        }

        @Override
        protected void onPostExecute(String token) {
            // An empty token means getToken failed, and its error is already shown.
            if (token.isEmpty()) {
                return;
            }
            try {
                // The one access token fills the code, access_token and id_token fields, and
                // "google" selects the Google endpoint.
                postRequest(token, token, token, "google");
            } catch (IOException e) {
                Log.e("", "error in getting response get request with query string okhttp");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Posts a social login token to the Facebook endpoint when loginProvider is "facebook" and to
     * the Google endpoint for any other value. On 200 or 201 it stores the reply's key as TOKEN,
     * sets LOGOUT to "0", and starts CartCount. Unlike the password path, it does not clear
     * preferences or the local database first.
     */
    public void postRequest(final String code, String at, String idToken, String loginProvider) throws IOException {
        // Create progress dialog instance
        progressBar = new CustomProgressBar();
        progressBar.show(this, "");

        final MediaType MEDIA_TYPE = MediaType.parse("application/json");
        String postUrl;
        if (loginProvider.equals("facebook")) {
            postUrl = Constants.FacebookLogin;
        } else {
            postUrl = Constants.GoogleLogin;
        }


        // A default OkHttpClient with no interceptor, so no Authorization header is added to this
        // request.
        OkHttpClient client = new OkHttpClient();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("code", code);
            jsonObject.put("access_token", at);
            jsonObject.put("id_token", idToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody postBody = RequestBody.create(MEDIA_TYPE, jsonObject.toString());


        Request request = new Request.Builder()
                .url(postUrl)
                .method("POST", postBody)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Login_Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.getDialog().dismiss();
                        Login_Activity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Login_Activity.this.showTopDialog("post server onFailure error");

                            }
                        });
                    }
                });
                final String backError = e.getMessage().toString();
                Log.w("failure Response", backError);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                final String mMessage = response.body().string();
                // Read before the writes below so the same FCMTOKEN can be written back with the
                // new session values.
                final String FCMTOKEN = preferences.getString("FCMTOKEN", "");
                if (response.code() == 200 || response.code() == 201) {
                    if (!mMessage.equals("")) {
                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                        String token;
                        try {
                            JSONObject root = new JSONObject(mMessage);
                            // The session token is read from key here, while the password login
                            // reads it from token.
                            token = root.get("key").toString();
                            editor.putString("TOKEN", token);
                            editor.putString("Skip", "1");
                            editor.putLong("ONCE_A_DAY", 3600000L);
                            editor.putString("LOGOUT", "0");
                            editor.putString("FCMTOKEN", FCMTOKEN);
                            editor.putString("NEWFCM", "yes");
                            editor.commit();
                            editor.apply();
                            try {
                                CartCount();
                            } catch (IOException e) {
                                Log.e("", "error in getting response get request with query string okhttp");
                            }


                        } catch (JSONException e) {
                            Log.e("", "error in getting response get request with query string okhttp");
                        }
                    } else {
                        Login_Activity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                progressBar.getDialog().dismiss();
                                Login_Activity.this.showTopDialog("200 post server response error");

                            }
                        });

                    }
                } else {
                    Login_Activity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a body containing this exact duplicate-email JSON gets the
                            // specific message. Any other failing status shows the generic one.
                            if (mMessage.contains("{\"non_field_errors\":[\"User is already registered with this e-mail address.\"]}")) {
                                Login_Activity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Login_Activity.this.showTopDialog("User is already registered with this e-mail address");

                                    }
                                });

                            } else {
                                Login_Activity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Login_Activity.this.showTopDialog("post 400 server resposne error");

                                    }
                                });

                            }
                            // Runs after the message runnable has been queued, so the dialog
                            // closes whichever message is shown.
                            progressBar.getDialog().dismiss();

                        }
                    });
                }
            }
        });

    }
}
