package com.soltelio.goodtaste.com.spinneys;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.soltelio.goodtaste.com.spinneys.javaClasses.Constants;
import com.soltelio.spinneys.R;

import backend.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs each test against a freshly seeded stand-in server, and waits the way a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. This is the file the app opens as Login_Activity.MY_PREFS_NAME.
        return app.getSharedPreferences("MyPrefsFile", 0);
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Real time is measured, so the 10 seconds include the sleeps and the looper's work.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling first runs queued work, so a condition already met by it passes in the first
            // round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails only after a check that still did not hold, so the condition is always tried
            // once more at the deadline.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // The pause gives other threads time to post their results to the main looper.
            Thread.sleep(10);
        }
    }

    /** Lets animations such as the bar's fade run to their end. */
    protected static void settle() {
        // Moves the looper's clock 2 seconds ahead, running delayed work such as animation frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The messages of the top dialogs that the screen has shown, oldest first. */
    protected static List<String> topDialogs(FragmentActivity activity) {
        List<String> messages = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The tag showTopDialog adds its dialogs under.
            if ("TopDialogFragment".equals(fragment.getTag())) {
                Dialog dialog = ((DialogFragment) fragment).getDialog();
                messages.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            }
        }
        return messages;
    }

    protected static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The progress dialog is told apart from others by its R.id.title view.
            if (dialog.isShowing() && dialog.findViewById(R.id.title) != null) {
                return true;
            }
        }
        return false;
    }

    /** The drawable resource an image view or its background was last given. */
    protected static int shown(ImageView view) {
        // Falls back to the background when no image drawable is set.
        return shadowOf(view.getDrawable() != null ? view.getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    /** Asks the stand-in server directly, as another client would: the reply's code and body. */
    protected static JSONObject call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.BASE_URL + path).openConnection();
        connection.setRequestMethod(method);
        // Sent as "Token " followed by the token: Token abc.
        connection.setRequestProperty("Authorization", "Token " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        int code = connection.getResponseCode();
        // For codes of 400 and above, getInputStream throws, so their body comes from the error
        // stream.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        // The body is kept as raw text, not parsed: {"code":404,"body":"..."}.
        return new JSONObject().put("code", code).put("body", out.toString("UTF-8"));
    }
}
