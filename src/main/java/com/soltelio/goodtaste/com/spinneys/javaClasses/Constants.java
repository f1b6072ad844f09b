package com.soltelio.goodtaste.com.spinneys.javaClasses;

/**
 * The backend's URLs. They all hang off one base URL, read from the Java system property
 * grocer.api.url (the tests point it at the stand-in server), else the production host.
 */
public class Constants {
    /**
     * Read once, when the class loads, so the property must be set before any URL here is first
     * used. Every URL ends in a slash.
     */
    public static final String BASE_URL = System.getProperty("grocer.api.url", "https://www.grocer.example/");
    public static final String Login_URL = BASE_URL + "api/auth/login/";
    public static final String GoogleLogin = BASE_URL + "api/auth/google/";
    public static final String FacebookLogin = BASE_URL + "api/auth/facebook/";
    public static final String GetCart = BASE_URL + "api/basket/";
    public static final String GetAddress = BASE_URL + "api/addresses/";
    /**
     * Same URL as GetAddress.
     */
    public static final String AddnewAddress = BASE_URL + "api/addresses/";
    public static final String GetCities = BASE_URL + "api/cities/";
    /** The city's id and a slash follow: areas/12/. */
    public static final String GetAreas = BASE_URL + "api/areas/";
    public static final String GetUserInfo = BASE_URL + "api/user/";
    public static final String UpdateUserInfo = BASE_URL + "api/user/";
    public static final String Changepassword = BASE_URL + "api/user/password/";
    public static final String DeleteACCOUNT = BASE_URL + "api/user/delete/";
    public static final String accountPreferences = BASE_URL + "api/user/preferences/";
}
