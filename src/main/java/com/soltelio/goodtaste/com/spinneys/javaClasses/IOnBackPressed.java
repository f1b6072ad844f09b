package com.soltelio.goodtaste.com.spinneys.javaClasses;

/** A screen that handles the back press itself; true when it did. */
public interface IOnBackPressed {
    /**
     * Returning false lets the activity run its default back.
     */
    boolean onBackPressed();
}
