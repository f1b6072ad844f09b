/*
 * Drives the login screen under Robolectric against the server the tests share, and checks what
 * each path leaves behind: shared preferences, the local cart table, the next started activity,
 * dialogs and the progress indicator. Most tests launch the activity, fill the email and password
 * fields and click the login button. They then poll with await, because results arrive only after
 * the server replies, and consume the next started activity from the shadow. Google sign-in is
 * driven by calling onActivityResult with request code 7 and a built result intent, while a
 * GoogleAuthUtil shadow derives the account's token from its name. Permission flows either grant
 * ACCESS_FINE_LOCATION on the application shadow before launch or call onRequestPermissionsResult
 * directly.
 */
package com.soltelio.goodtaste.com.spinneys;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.soltelio.goodtaste.com.spinneys.Activities.ForgotPassword_Activity;
import com.soltelio.goodtaste.com.spinneys.Activities.Location_Activity;
import com.soltelio.goodtaste.com.spinneys.Activities.Login_Activity;
import com.soltelio.goodtaste.com.spinneys.Activities.Register_Activity;
import com.soltelio.goodtaste.com.spinneys.Activities.ViewPager_Activity;
import com.soltelio.goodtaste.com.spinneys.Services.MyFirebaseMessagingService;
import com.soltelio.goodtaste.com.spinneys.fragments.TwoStepAuthenticationFragment;
import com.soltelio.goodtaste.com.spinneys.javaClasses.Constants;
import com.soltelio.spinneys.R;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashSet;

/**
 * Applies the GoogleAuthUtil shadow to every test in this class, so any token fetch the app makes
 * during Google sign-in gets the derived value below instead of calling Google.
 */
@Config(shadows = LoginActivityTest.ShadowGoogleAuthUtil.class)
public class LoginActivityTest extends AppTest {
    /** Google isn't here: it hands out an access token that the stand-in server knows as the account's. */
    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuthUtil {
        @Implementation
        public static String getToken(Context context, Account account, String scope) {
            return "google-" + account.name.substring(0, account.name.indexOf('@'));
        }
    }

    private Login_Activity launch() {
        // setup() takes the activity through create, start, resume and becoming visible, so views
        // and listeners set up in those callbacks exist before the test touches them.
        return Robolectric.buildActivity(Login_Activity.class).setup().get();
    }

    private Login_Activity logIn(String email, String password) {
        // Granting location before launch lets the click go straight to the login request; without
        // it the click stops at a permission request, as
        // locationIsAskedForFirstAndLoginGoesOnOnceGranted shows.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Login_Activity activity = launch();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btlogin).performClick();
        return activity;
    }

    private static String awaitNextScreen(Activity activity) throws InterruptedException {
        // Polls because the screen change happens only after the server replies. Peek leaves the
        // intent in place while waiting, and the final get consumes it so that a later check sees
        // the one after it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** What Google's sign-in screen hands back for a signed-in account. */
    private static Intent signInResult(String email) {
        // Builds a signed-in account object for the given email through the library's factory zaa.
        // The two extras below carry it and a success status under the keys the sign-in result is
        // read from.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", "id-token", email, null, null, null, null, 0L, "1", new HashSet<>());
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    @Test
    public void launcherOpensTheLoginScreen() {
        // Resolves the package's launcher intent, so this checks that the manifest makes
        // Login_Activity the entry point, then launches with that same intent.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Login_Activity.class.getName(), launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(Login_Activity.class, launcher).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btlogin).getVisibility());
        // Only prints the backend base URL to the test output; nothing asserts on it.
        System.out.println("Login screen up, backend at " + Constants.BASE_URL);
    }

    @Test
    public void passwordLoginStoresTheSessionCopiesTheCartAndOpensTheMainScreen() throws Exception {
        // Seeds a push token and a stale last name so the test can show that login keeps FCMTOKEN
        // but clears LAST_NAME.
        prefs().edit().putString("FCMTOKEN", "fcm-1").putString("LAST_NAME", "Old").commit();
        Login_Activity activity = logIn("anna@example.com", "anna-pass-1");

        assertEquals(ViewPager_Activity.class.getName(), awaitNextScreen(activity));
        // Compared against the default "0", so a missing TOKEN fails here just as a stored "0"
        // would.
        assertNotEquals("0", prefs().getString("TOKEN", "0"));
        assertEquals("anna@example.com", prefs().getString("EMAIL", null));
        assertEquals("1", prefs().getString("Skip", null));
        assertEquals("fcm-1", prefs().getString("FCMTOKEN", null));
        assertNull(prefs().getString("LAST_NAME", null));
        assertEquals("45.00", prefs().getString("cartamount", null));
        // A CART_COUNT of 5 equals the two cart rows' quantities checked below, 2 + 3.
        assertEquals(5, prefs().getInt("CART_COUNT", 0));
        assertEquals("1", prefs().getString("address", null));
        // Reads the local cart table through the activity's static dbHelper; try-with-resources
        // closes the cursor even when an assertion fails.
        try (Cursor cart = Login_Activity.dbHelper.getReadableDatabase().rawQuery("SELECT pk, quantity, unit FROM cart ORDER BY pk", null)) {
            assertEquals(2, cart.getCount());
            cart.moveToFirst();
            // Cursor.getString gives null for a NULL column, and concatenation would print "null".
            // The trailing space for 502 therefore means its unit is stored as an empty string.
            assertEquals("501 2 kg", cart.getString(0) + " " + cart.getString(1) + " " + cart.getString(2));
            cart.moveToNext();
            assertEquals("502 3 ", cart.getString(0) + " " + cart.getString(1) + " " + cart.getString(2));
        }
        assertFalse(progressShowing());
    }

    @Test
    public void userWithoutAddressIsSentToChooseALocation() throws Exception {
        Login_Activity activity = logIn("ben@example.com", "ben-pass-22");
        // ben has no saved address, so after login the app opens Location_Activity rather than the
        // main screen.
        assertEquals(Location_Activity.class.getName(), awaitNextScreen(activity));
    }

    @Test
    public void emptyFieldsGetTheirErrorAndNothingIsSent() {
        Login_Activity activity = logIn("", "");
        // With both fields empty, validation flags the email first. After the email is filled, the
        // same click flags the password, and the progress indicator never shows, so no request
        // starts.
        assertEquals("Enter User ID", ((EditText) activity.findViewById(R.id.email)).getError().toString());
        ((EditText) activity.findViewById(R.id.email)).setText("anna@example.com");
        activity.findViewById(R.id.btlogin).performClick();
        assertEquals("Enter Password", ((EditText) activity.findViewById(R.id.password)).getError().toString());
        assertFalse(progressShowing());
    }

    @Test
    public void locationIsAskedForFirstAndLoginGoesOnOnceGranted() throws Exception {
        // Launches without granting location, so the login click asks for it instead of sending.
        Login_Activity activity = launch();
        ((EditText) activity.findViewById(R.id.email)).setText("anna@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText("anna-pass-1");
        activity.findViewById(R.id.btlogin).performClick();
        // Takes the shadow's record of the last requestPermissions call, so its request code and
        // permissions can be replayed below.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertFalse(progressShowing());
        // Consumes the intent that requestPermissions starts, so awaitNextScreen later reads the
        // screen opened by login.
        shadowOf(activity).getNextStartedActivity();

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Only the first result is granted and the second is denied, which shows that login
        // resumes once location alone is granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(ViewPager_Activity.class.getName(), awaitNextScreen(activity));
    }

    @Test
    public void locationDeniedForGoodPointsToTheSettings() {
        Login_Activity activity = launch();
        // Delivers request code 200 with location and notifications both denied, with no request
        // made first; the dialog shows its message in the wishlistname view.
        activity.onRequestPermissionsResult(200, new String[]{ACCESS_FINE_LOCATION, POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Location permission denied", ((TextView) dialog.findViewById(R.id.wishlistname)).getText().toString());
        // The dialog's proceed button opens this app's system details page, where the denied
        // permission can be turned on.
        dialog.findViewById(R.id.proceed).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
    }

    @Test
    public void wrongPasswordShakesBothFieldsAndShowsTheServersMessage() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Login_Activity activity = launch();
        EditText email = activity.findViewById(R.id.email);
        EditText password = activity.findViewById(R.id.password);
        email.setText("anna@example.com");
        password.setText("wrong-pass");
        // Off their place, so that only a shake, which ends at 0, brings them back.
        email.setTranslationX(7);
        password.setTranslationX(7);
        activity.findViewById(R.id.btlogin).performClick();
        // The error dialog appears only after the server's reply. settle then lets the shake run
        // to its end, because the translations read 0 only once it has finished.
        await(() -> !topDialogs(activity).isEmpty());
        settle();
        // The dialog text joins the server's field name and message with a colon.
        assertEquals("non_field_errors:Unable to log in with provided credentials.", topDialogs(activity).get(0));
        assertEquals(0f, email.getTranslationX(), 0);
        assertEquals(0f, password.getTranslationX(), 0);
        assertFalse(progressShowing());
        // No TOKEN at all means a refused login stores nothing, not even a placeholder value.
        assertNull(prefs().getString("TOKEN", null));
    }

    @Test
    public void refusedCartAfterTheLoginIsShown() throws Exception {
        // The wrong password leaves a single error dialog and no session. An invalid token is then
        // written by hand, so CartCount, called directly, meets a refusal.
        Login_Activity activity = logIn("anna@example.com", "wrong-pass");
        await(() -> topDialogs(activity).size() == 1);
        prefs().edit().putString("TOKEN", "expired").commit();
        activity.CartCount();
        await(() -> topDialogs(activity).size() == 2);
        assertEquals("detail:Invalid token.", topDialogs(activity).get(1));
        // Nothing is started: a refused cart request keeps the user on the login screen.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void twoFactorUserIsAskedToVerifyAndNothingIsStored() throws Exception {
        Login_Activity activity = logIn("cara@example.com", "cara-pass-3");
        // The two-step fragment takes the container only after the server's reply, so the test
        // polls for it.
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TwoStepAuthenticationFragment);
        View verify = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("cara@example.com", ((TextView) verify.findViewById(R.id.two_step_email)).getText().toString());
        assertEquals("+971509876543", ((TextView) verify.findViewById(R.id.two_step_phone)).getText().toString());
        assertNull(prefs().getString("TOKEN", null));
        assertFalse(progressShowing());
    }

    @Test
    public void googleSignInBecomesASessionAndFollowsTheCartAndAddressPath() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Login_Activity activity = launch();
        ((ViewGroup) activity.findViewById(R.id.login_button_gl)).getChildAt(0).performClick();
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Consumes that intent so that the screen opened after the result is the next one read.
        shadowOf(activity).getNextStartedActivity();

        // Feeds back a successful sign-in result on the same request code, as Google's screen
        // would.
        activity.onActivityResult(7, Activity.RESULT_OK, signInResult("anna@example.com"));
        assertEquals(ViewPager_Activity.class.getName(), awaitNextScreen(activity));
        // A length of 32 rules out the google-anna value the shadow returns, so the stored TOKEN
        // is the session the server issued in exchange.
        assertEquals(32, prefs().getString("TOKEN", "").length());
        assertEquals("45.00", prefs().getString("cartamount", null));
    }

    @Test
    public void googleFailuresShowTheirDialogOnce() throws Exception {
        Login_Activity activity = launch();
        // A canceled result with status 12501 is shown as its own dialog naming that code.
        activity.onActivityResult(7, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        await(() -> topDialogs(activity).size() == 1);
        assertEquals("GoogleSignInResult error 12501", topDialogs(activity).get(0));

        // An email the server doesn't know gets a 400, shown as the second dialog.
        activity.onActivityResult(7, Activity.RESULT_OK, signInResult("nobody@example.com"));
        await(() -> topDialogs(activity).size() == 2);
        assertEquals("post 400 server resposne error", topDialogs(activity).get(1));

        // With the server stopped the request cannot connect and ends in the failure dialog.
        server.stop();
        activity.onActivityResult(7, Activity.RESULT_OK, signInResult("anna@example.com"));
        await(() -> topDialogs(activity).size() == 3);
        // Waits and settles after the third dialog appears, then counts again, so a second dialog
        // for the same failure would be caught.
        Thread.sleep(200);
        settle();
        assertEquals(3, topDialogs(activity).size());
        assertEquals("post server onFailure error", topDialogs(activity).get(2));
        assertNull(prefs().getString("TOKEN", null));
    }

    @Test
    public void skipOpensTheMainScreenOnceAndIsHiddenAfterALogin() {
        Login_Activity activity = launch();
        // Skip opens exactly one screen, finishes the login activity and writes ONCE_A_DAY as 1.
        activity.findViewById(R.id.skip).performClick();
        assertEquals(ViewPager_Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, prefs().getLong("ONCE_A_DAY", 0));
        assertTrue(activity.isFinishing());

        // With Skip set to "1", as a completed login leaves it, a fresh launch hides the skip
        // button.
        prefs().edit().putString("Skip", "1").commit();
        assertEquals(View.GONE, launch().findViewById(R.id.skip).getVisibility());
    }

    @Test
    public void registerAndForgotPasswordOpenTheirScreens() {
        Login_Activity activity = launch();
        activity.findViewById(R.id.register).performClick();
        assertEquals(Register_Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A new activity is launched because the first one is finishing after it opened
        // registration.
        Login_Activity again = launch();
        again.findViewById(R.id.etforgotpassword).performClick();
        assertEquals(ForgotPassword_Activity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void holdingTheEyeShowsThePasswordUntilReleased() {
        Login_Activity activity = launch();
        View eye = activity.findViewById(R.id.imagepassword);
        EditText password = activity.findViewById(R.id.password);
        // Pressing the eye switches the field to plain text; releasing it restores the password
        // variation.
        eye.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        eye.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void newPushTokenIsStoredAndTheLoginScreenSubscribes() throws Exception {
        // Starts Firebase through its init provider only when no app exists yet, because
        // initializing the default app a second time throws.
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.soltelio.spinneys.firebaseinitprovider");
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification on the offers channel so the test can show that launching the login
        // screen clears it.
        notifications.notify(1, new Notification.Builder(app, "offers").setSmallIcon(R.drawable.ok).build());
        launch();
        assertEquals(0, shadowOf(notifications).size());

        // Creates the messaging service and hands it a new token directly, as Firebase does on a
        // token refresh.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-7");
        // The Login_Activity log line shows that the token reached the login screen's handling;
        // the test waits for it because that handling completes after the call returns.
        await(() -> ShadowLog.getLogsForTag("Login_Activity").stream().anyMatch(log -> log.msg.equals("Firebase reg id: fcm-token-7")));
        // The token lands in two places: regId in the ah_firebase preferences and FCMTOKEN in the
        // main preferences.
        assertEquals("fcm-token-7", app.getSharedPreferences("ah_firebase", 0).getString("regId", null));
        assertEquals("fcm-token-7", prefs().getString("FCMTOKEN", null));
    }
}
