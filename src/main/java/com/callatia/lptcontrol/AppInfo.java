/*
 * Static helpers shared by the screens: they read the installed version name, fill a six-entry
 * luminosity table with 0 to 5, format bytes as spaced two-digit uppercase hex, and show an info
 * dialog that joins the version and a company string.
 */
package com.callatia.lptcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * App-wide helpers: the version, the info dialog, the hex dump of a packet and the luminosity
 * table.
 */
public class AppInfo {

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields "?" so the dialog still has a version to show.
            return "?";
        }
    }

    /**
     * Fills the luminosity table: index 0..5 to the value that a type 0 device takes.
     */
    public static void init(byte[] lumTable) {
        // The caller's array must hold at least six entries; each index maps to itself, so
        // lumTable[3] is 3.
        for (int i = 0; i < 6; i++) {
            lumTable[i] = (byte) i;
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking gives 0 to 255, so byte -1 prints as FF.
            hex.append(String.format("%02X ", b & 0xff));
        }
        // Trim drops the last separator space; an empty array gives an empty string.
        return hex.toString().trim();
    }

    public static void showInfo(Activity activity) {
        new AlertDialog.Builder(activity)
                .setIcon(R.mipmap.lptcontrol_icon)
                .setTitle(R.string.app_name)
                .setMessage(String.format("Version %s\n%s", getAppVersion(activity),
                        activity.getString(R.string.website_company)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
