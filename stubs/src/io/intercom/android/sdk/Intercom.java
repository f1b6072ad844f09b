package io.intercom.android.sdk;

/**
 * Stand-in for the Intercom chat SDK, which can't be used here (see README): just the calls this
 * app makes. There is no chat service here, so hiding the launcher and logging out change nothing.
 */
public class Intercom {
    public enum Visibility { VISIBLE, GONE }

    private static final Intercom client = new Intercom();

    public static Intercom client() {
        return client;
    }

    /**
     * This does nothing, unlike Intercom, which shows or hides its launcher.
     */
    public void setLauncherVisibility(Visibility visibility) {
    }

    public void logout() {
    }
}
