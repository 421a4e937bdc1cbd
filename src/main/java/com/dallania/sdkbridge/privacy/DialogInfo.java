package com.dallania.sdkbridge.privacy;

import org.json.JSONArray;

/**
 * The dialog texts and policy entries of the last config that parseConfig read.
 */
public class DialogInfo {
    public static JSONArray privacyJson;
    public static String dialogTitle;
    public static String dialogDesc;
    public static String exitButton;
    public static String cancelButton;
    public static String agreeButton;
    public static String disagreeButton;
}
