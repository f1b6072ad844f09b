/*
 * Exercises the signed-in main screen under Robolectric: bottom-bar navigation, sorting, the
 * substitution choice at checkout and as an account default, the profile form, account deletion
 * and adding a delivery address. Before each test, @Before clears static state held on
 * ViewPager_Activity, Fragment_BrandsBySearch and the CartManager singleton, and stores a token
 * the server accepts. Each test then launches ViewPager_Activity and inspects the fragment in
 * frame_container. Screen switches go through the static bottom bar and are settled before any
 * check. Steps that depend on the server are awaited, then verified against the server itself with
 * call. An analytics shadow records the last logged event for the checkout test.
 */
package com.soltelio.goodtaste.com.spinneys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.soltelio.goodtaste.com.spinneys.Activities.Login_Activity;
import com.soltelio.goodtaste.com.spinneys.Activities.ViewPager_Activity;
import com.soltelio.goodtaste.com.spinneys.fragments.Fragment_BrandsBySearch;
import com.soltelio.goodtaste.com.spinneys.fragments.Home_Fragment;
import com.soltelio.goodtaste.com.spinneys.fragments.NewAddressAddFromDelivery_Fragment;
import com.soltelio.goodtaste.com.spinneys.fragments.PreferenceFragment;
import com.soltelio.goodtaste.com.spinneys.fragments.ProfileDetailFragment;
import com.soltelio.goodtaste.com.spinneys.fragments.ShoppingCart_fragment;
import com.soltelio.goodtaste.com.spinneys.fragments.SubstitutionsFragment;
import com.soltelio.goodtaste.com.spinneys.managers.CartManager;
import com.soltelio.spinneys.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * Swaps FirebaseAnalytics for the shadow below in every test of this class.
 */
@Config(shadows = MainScreenTest.ShadowAnalytics.class)
public class MainScreenTest extends AppTest {
    /** Google's analytics service isn't here: the last event the app logged is kept instead. */
    @Implements(FirebaseAnalytics.class)
    public static class ShadowAnalytics {
        /**
         * Static so the test can read them without reaching the shadow instance; each logEvent
         * overwrites both.
         */
        static String lastEvent;
        static Bundle lastParams;

        @Implementation
        protected void logEvent(String name, Bundle params) {
            lastEvent = name;
            lastParams = params;
        }
    }

    private ViewPager_Activity activity;

    @Before
    public void signedIn() {
        // These statics outlive a single activity, so a choice made in one test would otherwise
        // carry into the next; relevance is the starting sort key.
        ViewPager_Activity.sortList.clear();
        Fragment_BrandsBySearch.selecteditems = "relevance";
        CartManager.getInstance().setSubstitution("");
        // A token the server knows for anna; tests that need a refusal overwrite it with
        // "expired".
        prefs().edit().putString("TOKEN", "anna-token").commit();
    }

    private void launch() {
        activity = Robolectric.buildActivity(ViewPager_Activity.class).setup().get();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private void select(int item) {
        // Selecting the item on the static bottom bar fires the same listener a tap would; settle
        // lets the fragment transaction run before the caller checks.
        ViewPager_Activity.navViewBar.setSelectedItemId(item);
        settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private int icon(int id) {
        // Yields the drawable resource id reported by the inherited shown(ImageView) overload,
        // which the tests compare with R.drawable ids such as okgold.
        return shown((ImageView) activity.findViewById(id));
    }

    private String selected(int spinner) {
        return ((Spinner) activity.findViewById(spinner)).getSelectedItem().toString();
    }

    private static JSONObject profileOnServer(String token) throws Exception {
        // call returns the status under code and the raw response text under body, which is parsed
        // here.
        return new JSONObject(call("GET", "api/user/", token, null).getString("body"));
    }

    @Test
    public void eachBarItemOpensItsScreenAndTheBarShowsAgainBackOnABarScreen() {
        launch();
        assertTrue(shown() instanceof Home_Fragment);
        // Parallel arrays: bar item i must open the screen at index i, and back must return to the
        // home fragment every time.
        int[] items = {R.id.nav_sort, R.id.nav_cart, R.id.nav_address, R.id.nav_account};
        Class<?>[] screens = {Fragment_BrandsBySearch.class, ShoppingCart_fragment.class,
                NewAddressAddFromDelivery_Fragment.class, PreferenceFragment.class};
        for (int i = 0; i < items.length; i++) {
            select(items[i]);
            assertTrue(screens[i].isInstance(shown()));
            activity.onBackPressed();
            settle();
            assertTrue(shown() instanceof Home_Fragment);
        }
        select(R.id.nav_sort);
        // The sort screen hides the bottom bar, and going back shows it again.
        assertEquals(View.GONE, ViewPager_Activity.navView.getVisibility());
        activity.onBackPressed();
        settle();
        assertEquals(View.VISIBLE, ViewPager_Activity.navView.getVisibility());
    }

    @Test
    public void sortChoiceIsRecordedAndSurvivesReopening() {
        launch();
        select(R.id.nav_sort);
        RecyclerView list = activity.findViewById(R.id.listm);
        // There are seven sort options, and the first, relevance, starts checked because @Before
        // set it.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals(R.drawable.okgold, shown((ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.check)));

        // Position 4 maps to price_asc. isselected is kept as the strings true and false, and
        // exactly one entry is true afterwards.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertEquals("price_asc", Fragment_BrandsBySearch.selecteditems);
        for (int i = 0; i < 7; i++) {
            assertEquals(i == 4 ? "true" : "false", ViewPager_Activity.sortList.get(i).getIsselected());
        }
        click(R.id.btn_apply);
        assertTrue(shown() instanceof Home_Fragment);

        // Reopening rebuilds the list from the static sortList, so position 4 stays checked and
        // position 0 is cleared.
        select(R.id.nav_sort);
        list = activity.findViewById(R.id.listm);
        assertEquals(R.drawable.okgold, shown((ImageView) list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.check)));
        assertEquals(R.drawable.notokgold, shown((ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.check)));
        // Both img_back and txt_back leave the sort screen for home.
        click(R.id.img_back);
        assertTrue(shown() instanceof Home_Fragment);
        select(R.id.nav_sort);
        click(R.id.txt_back);
        assertTrue(shown() instanceof Home_Fragment);
    }

    @Test
    public void checkoutChoiceGoesIntoTheCart() {
        // Seeds the cart total so the cart shows 45.00 and the checkout event carries that value.
        prefs().edit().putString("cartamount", "45.00").commit();
        launch();
        select(R.id.nav_cart);
        assertEquals("45.00", text(R.id.total));
        click(R.id.checkout);
        assertTrue(shown() instanceof SubstitutionsFragment);
        // Reached from the cart, the substitutions screen keeps its checkout button, unlike the
        // path from the account menu, and starts on callandsub.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.checkout).getVisibility());
        assertEquals(R.drawable.okgold, icon(R.id.callandsub));
        assertEquals(FirebaseAnalytics.Event.BEGIN_CHECKOUT, ShadowAnalytics.lastEvent);
        // The value is sent as the string 45.00, so it is read back with getString.
        assertEquals("45.00", ShadowAnalytics.lastParams.getString(FirebaseAnalytics.Param.VALUE));

        click(R.id.r1);
        assertEquals(R.drawable.okgold, icon(R.id.dntcal));
        assertEquals(R.drawable.notokgold, icon(R.id.callandsub));
        // At checkout the choice goes into the CartManager singleton; r1 maps to
        // no_call_yes_substitute.
        assertEquals("no_call_yes_substitute", CartManager.getInstance().getSubstitution());
        click(R.id.checkout);
        assertTrue(shown() instanceof ShoppingCart_fragment);

        // Returning to substitutions shows the choice already made, so the icons are read again
        // before r4 is chosen.
        click(R.id.checkout);
        assertEquals(R.drawable.okgold, icon(R.id.dntcal));
        assertEquals(R.drawable.notokgold, icon(R.id.callandsub));
        click(R.id.r4);
        assertEquals("yes_email_yes_substitute", CartManager.getInstance().getSubstitution());
    }

    @Test
    public void defaultChoiceIsStoredOnlyOnceTheServerTakesIt() throws Exception {
        launch();
        select(R.id.nav_account);
        click(R.id.substitutions);
        assertTrue(shown() instanceof SubstitutionsFragment);
        // From the account menu the checkout button is hidden and the screen loads the stored
        // default, so the test waits for the progress indicator to clear.
        assertEquals(View.GONE, activity.findViewById(R.id.checkout).getVisibility());
        await(() -> !progressShowing());

        click(R.id.r2);
        // The default is written to preferences only once the server accepts it, so the test polls
        // for the value.
        await(() -> "no_call_no_substitute".equals(prefs().getString("SUBSTITUTION_DEFAULT", null)));
        assertEquals(R.drawable.okgold, icon(R.id.dntcaldntdel));
        assertEquals(R.drawable.notokgold, icon(R.id.callandsub));

        activity.findViewById(R.id.r4).performClick();
        // Progress shows while the request for r4 is out and clears once it is answered.
        assertTrue(progressShowing());
        await(() -> !progressShowing());
        assertEquals("yes_email_yes_substitute", prefs().getString("SUBSTITUTION_DEFAULT", null));
        assertEquals(R.drawable.okgold, icon(R.id.email));
        assertEquals(R.drawable.notokgold, icon(R.id.dntcaldntdel));
        click(R.id.r5);
        assertEquals("yes_whatsapp_yes_substitute", prefs().getString("SUBSTITUTION_DEFAULT", null));
        assertEquals(R.drawable.okgold, icon(R.id.whatsapp));
        assertEquals(R.drawable.notokgold, icon(R.id.email));
    }

    @Test
    public void refusedDefaultChoiceShowsTheServersMessageAndChangesNothing() throws Exception {
        // An expired token makes the server refuse the change.
        prefs().edit().putString("TOKEN", "expired").commit();
        launch();
        select(R.id.nav_account);
        click(R.id.substitutions);
        await(() -> !progressShowing());
        click(R.id.r1);
        await(() -> !progressShowing() && activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        // The snackbar shows the detail pair as it appears in the response JSON, quotes included.
        assertEquals("\"detail\":\"Invalid token.\"", text(com.google.android.material.R.id.snackbar_text));
        // The icon and the stored default both stay as they were.
        assertEquals(R.drawable.notokgold, icon(R.id.dntcal));
        assertNull(prefs().getString("SUBSTITUTION_DEFAULT", null));
    }

    private void openProfile() throws Exception {
        launch();
        select(R.id.nav_account);
        click(R.id.profile);
        assertTrue(shown() instanceof ProfileDetailFragment);
        // The profile loads from the server after the fragment appears, so fields are read only
        // after progress clears.
        await(() -> !progressShowing());
    }

    @Test
    public void profileShowsTheServersDataAndSendsWhatChanged() throws Exception {
        openProfile();
        assertEquals("Anna", text(R.id.firstname));
        assertEquals("Baker", text(R.id.lastname));
        assertEquals("anna@example.com", text(R.id.email));
        assertEquals("+971501234567", text(R.id.phonenumber));
        assertEquals("Ms", selected(R.id.spinner));
        assertEquals("Female", selected(R.id.gender));
        assertEquals("United Arab Emirates", selected(R.id.nationality));
        assertEquals("Show halal products only", selected(R.id.halapref));
        // Shown as day-month-year, while the server holds year-month-day.
        assertEquals("05-03-1990", text(R.id.dob));
        assertEquals(R.drawable.okgold, icon(R.id.sms_image));
        assertEquals(R.drawable.notok, icon(R.id.email_image));

        Fragment before = shown();
        type(R.id.firstname, "Annie");
        click(R.id.dob);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 1985, 0, 2 is 2 January 1985, shown as 02-01-1985 and
        // sent as 1985-01-02.
        picker.updateDate(1985, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("02-01-1985", text(R.id.dob));
        // Tapping the email icon turns email_notification on from its loaded off state.
        click(R.id.email_image);
        click(R.id.send);
        await(() -> topDialogs(activity).contains("Successsfully updated"));
        JSONObject profile = profileOnServer("anna-token");
        assertEquals("Annie", profile.getString("first_name"));
        assertEquals("Baker", profile.getString("last_name"));
        assertEquals("1985-01-02", profile.getString("date_of_birth"));
        assertTrue(profile.getBoolean("email_notification"));
        // Untouched fields go back unchanged: last name Baker, and gender F for Female.
        assertEquals("F", profile.getString("gender"));
        settle();
        // After the update the profile fragment is replaced by a new instance, which reloads and
        // shows the new name.
        assertNotSame(before, shown());
        await(() -> "Annie".equals(text(R.id.firstname)));
    }

    @Test
    public void profileThatFailedToLoadSendsNothing() throws Exception {
        prefs().edit().putString("TOKEN", "expired").commit();
        openProfile();
        // A failed load leaves the error dialog and an unfilled form; send must then neither start
        // a request nor add a dialog.
        assertEquals("detail:Invalid token.", topDialogs(activity).get(0));
        click(R.id.send);
        assertFalse(progressShowing());
        assertEquals(1, topDialogs(activity).size());
    }

    @Test
    public void passwordChangeIsCheckedBeforeItIsSent() throws Exception {
        openProfile();
        // "short" has 5 characters, under the minimum of 8, so the old password field is flagged
        // before anything is sent.
        type(R.id.oldpassword, "short");
        click(R.id.send);
        assertEquals("Password must be min 8 characters", ((EditText) activity.findViewById(R.id.oldpassword)).getError().toString());
        type(R.id.oldpassword, "anna-pass-1");
        type(R.id.newpassword, "new-pass-99");
        // new-pass-99 and new-pass-98 differ, so the repeat field is flagged and nothing is sent.
        type(R.id.repeatnewpassword, "new-pass-98");
        click(R.id.send);
        assertEquals("Password not matching", ((EditText) activity.findViewById(R.id.repeatnewpassword)).getError().toString());
        assertFalse(progressShowing());

        type(R.id.repeatnewpassword, "new-pass-99");
        click(R.id.send);
        await(() -> topDialogs(activity).contains("Successsfully updated"));
        // A login with the new password returning 200 shows the server stored the change.
        assertEquals(200, call("POST", "api/auth/login/", "", "{\"username\":\"anna@example.com\",\"password\":\"new-pass-99\"}").getInt("code"));
    }

    @Test
    public void deletingTheAccountTakesTheRightPassword() throws Exception {
        openProfile();
        click(R.id.delete_account);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pressing proceed with the password field empty only shows a prompt.
        dialog.findViewById(R.id.proceed).performClick();
        settle();
        assertEquals("Please enter your password to delete your account", topDialogs(activity).get(0));

        ((EditText) dialog.findViewById(R.id.sub)).setText("wrong-pass");
        dialog.findViewById(R.id.proceed).performClick();
        await(() -> topDialogs(activity).contains("password:Wrong password."));
        // After a wrong password the account stays reachable with its token.
        assertEquals(200, call("GET", "api/user/", "anna-token", null).getInt("code"));

        click(R.id.delete_account);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.sub)).setText("anna-pass-1");
        dialog.findViewById(R.id.proceed).performClick();
        // Deletion completes after the server's reply. The app then opens Login_Activity, finishes
        // this screen and sets LOGOUT, and the token now gets 401.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Login_Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("1", prefs().getString("LOGOUT", null));
        assertEquals(401, call("GET", "api/user/", "anna-token", null).getInt("code"));
    }

    @Test
    public void profileBackGoesBackOrHomeWhenNothingIsStacked() throws Exception {
        openProfile();
        // The profile was opened from the account screen, so back pops to PreferenceFragment.
        activity.onBackPressed();
        settle();
        assertTrue(shown() instanceof PreferenceFragment);

        activity.onBackPressed();
        settle();
        // Replacing without addToBackStack leaves nothing to pop, so the next back takes the home
        // path: home fragment shown, home item checked, bar visible and the activity kept.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new ProfileDetailFragment()).commit();
        settle();
        activity.onBackPressed();
        settle();
        assertTrue(shown() instanceof Home_Fragment);
        assertTrue(ViewPager_Activity.navViewBar.getMenu().findItem(R.id.nav_home).isChecked());
        assertEquals(View.VISIBLE, ViewPager_Activity.navView.getVisibility());
        assertFalse(activity.isFinishing());
    }

    private void openAddress() throws Exception {
        launch();
        select(R.id.nav_address);
        assertTrue(shown() instanceof NewAddressAddFromDelivery_Fragment);
        // The constraintlayout placeholder is hidden once the form's data has loaded, and the
        // tests fill the form only after that.
        await(() -> activity.findViewById(R.id.constraintlayout).getVisibility() == View.GONE);
    }

    @Test
    public void newAddressIsCheckedAndSentWithTheChosenAreaAndPin() throws Exception {
        openAddress();
        Spinner areas = activity.findViewById(R.id.area);
        // Dubai is preselected with three entries in its area list. The names come from the
        // profile, which also caches FIRST_NAME.
        assertEquals("Dubai", selected(R.id.city));
        assertEquals(3, areas.getCount());
        assertEquals("Anna", text(R.id.firstname));
        assertEquals("Ms", selected(R.id.spinner));
        assertEquals("Anna", prefs().getString("FIRST_NAME", null));

        // Each send flags one field, in this order: first name, last name, phone, first address
        // line, then area.
        type(R.id.firstname, "");
        click(R.id.send);
        assertEquals("Enter First Name", ((EditText) activity.findViewById(R.id.firstname)).getError().toString());
        type(R.id.firstname, "Anna");
        type(R.id.lastname, "");
        click(R.id.send);
        assertEquals("Enter Last Name", ((EditText) activity.findViewById(R.id.lastname)).getError().toString());
        type(R.id.lastname, "Baker");
        click(R.id.send);
        assertEquals("Enter Valid Phone No", ((EditText) activity.findViewById(R.id.phone)).getError().toString());
        // Entered with the 00 prefix, the number reaches the server as +971501112233.
        type(R.id.phone, "00971501112233");
        click(R.id.send);
        assertEquals("Enter Line Address 1", ((EditText) activity.findViewById(R.id.line1)).getError().toString());
        type(R.id.line1, "Villa 9");
        click(R.id.send);
        assertEquals("Please select your area from the list ", topDialogs(activity).get(0));
        ((Spinner) activity.findViewById(R.id.city)).setSelection(2);
        await(() -> areas.getCount() == 1);
        click(R.id.send);
        assertEquals("Please select your area from the list ", topDialogs(activity).get(1));
        ((Spinner) activity.findViewById(R.id.city)).setSelection(0);
        await(() -> areas.getCount() == 3);

        click(R.id.office);
        // Choosing office paints it white and home black; the address is saved with the tag work.
        assertEquals(0xffffffff, ((TextView) activity.findViewById(R.id.office)).getCurrentTextColor());
        assertEquals(0xff000000, ((TextView) activity.findViewById(R.id.home)).getCurrentTextColor());
        click(R.id.pinloc);
        // The pin dialog is a child fragment of the address screen, found by its tag.
        DialogFragment pin = (DialogFragment) shown().getChildFragmentManager().findFragmentByTag("LocationDailogFragment");
        ((EditText) pin.getDialog().findViewById(R.id.latitude)).setText("25.2");
        ((EditText) pin.getDialog().findViewById(R.id.longitude)).setText("55.3");
        pin.getDialog().findViewById(R.id.save).performClick();
        settle();
        // The pin is shown as latitude, comma, longitude, and the same text is sent as line4.
        assertEquals("25.2, 55.3", text(R.id.pinid));
        // Area position 2 is sent as area id 12.
        areas.setSelection(2);
        ((CheckBox) activity.findViewById(R.id.dft_for_billing)).setChecked(true);
        settle();
        click(R.id.send);
        await(() -> shown() instanceof Home_Fragment);

        JSONArray saved = new JSONArray(call("GET", "api/addresses/", "anna-token", null).getString("body"));
        JSONObject address = saved.getJSONObject(saved.length() - 1);
        // There are two addresses afterwards: the account's existing one plus this one, which
        // comes last.
        assertEquals(2, saved.length());
        assertEquals(12, address.getInt("area"));
        assertEquals("+971501112233", address.getString("phone_number"));
        assertEquals("Villa 9", address.getString("line1"));
        assertEquals("25.2, 55.3", address.getString("line4"));
        assertEquals("25.2", address.getString("latitude"));
        assertEquals("55.3", address.getString("longitude"));
        assertEquals("work", address.getString("tag"));
        assertTrue(address.getBoolean("is_default_for_billing"));
        assertFalse(address.getBoolean("is_default_for_shipping"));
    }

    @Test
    public void addressTakesCachedNamesAndShowsARefusal() throws Exception {
        // Names and title cached in preferences take precedence over the profile's values when the
        // form is filled.
        prefs().edit().putString("FIRST_NAME", "Cached").putString("LAST_NAME", "Name").putString("TITLE", "Dr").commit();
        openAddress();
        assertEquals("Cached", text(R.id.firstname));
        assertEquals("Name", text(R.id.lastname));
        assertEquals("Dr", selected(R.id.spinner));

        // A local number without a country code passes the phone check.
        type(R.id.phone, "0501112233");
        type(R.id.line1, "Villa 9");
        ((Spinner) activity.findViewById(R.id.area)).setSelection(1);
        settle();
        // The token is replaced only after the form has loaded, so just the save is refused and
        // the form stays open.
        prefs().edit().putString("TOKEN", "expired").commit();
        click(R.id.send);
        await(() -> topDialogs(activity).contains("detail:Invalid token."));
        assertTrue(shown() instanceof NewAddressAddFromDelivery_Fragment);
    }

    @Test
    public void refusedCityListIsShownAndTheFormFreed() throws Exception {
        prefs().edit().putString("TOKEN", "expired").commit();
        launch();
        select(R.id.nav_address);
        // With an expired token the city list request is refused: its dialog shows and the
        // placeholder is still hidden, so the form is not left blocked.
        await(() -> topDialogs(activity).contains("detail:Invalid token."));
        assertEquals(View.GONE, activity.findViewById(R.id.constraintlayout).getVisibility());
    }

    @Test
    public void addressSavedAfterTheUserLeftStillLands() throws Exception {
        openAddress();
        type(R.id.phone, "0501112233");
        type(R.id.line1, "Villa 9");
        ((Spinner) activity.findViewById(R.id.area)).setSelection(1);
        settle();
        View shimmer = activity.findViewById(R.id.constraintlayout);
        activity.findViewById(R.id.send).performClick();
        // Back is pressed right after send, before the reply arrives; the save must still reach
        // the server and the placeholder must still be cleared.
        activity.onBackPressed();
        await(() -> shimmer.getVisibility() == View.GONE);
        assertTrue(shown() instanceof Home_Fragment);
        assertTrue(call("GET", "api/addresses/", "anna-token", null).getString("body").contains("Villa 9"));
    }
}
