/*
 * Static helpers shared across screens; the toast builds on Application.getContext(), so a context
 * must be set first.
 */
package com.norrarix.tire.utils;

import android.util.Patterns;
import android.widget.Toast;

import java.util.Locale;

/**
 * Small helpers: toast, e-mail check, error logging and MAC formatting.
 */
public class AppUtils {

    public static void showToast(String message) {
        Toast.makeText(Application.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isValidEmail(String email) {
        // A null address counts as invalid instead of throwing.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Logs the message under where, and the exception with its causes to the error log file.
     */
    public static void logError(String where, Exception e) {
        Logger2.error(where, String.valueOf(e));
        Logger2.logException(e);
    }

    /**
     * Any MAC text (e.g. "aabbccddeeff" or "aa-bb-…") in the form BluetoothDevice.getAddress()
     * gives: upper case, colon separated.
     */
    public static String formatMacAddress(String mac) {
        // Every non-hex character is dropped first, so separators of any kind disappear.
        String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
        StringBuilder formatted = new StringBuilder();
        // Pairs are joined with colons: "aa-bb-cc-dd-ee-ff" becomes "AABBCCDDEEFF" and then
        // "AA:BB:CC:DD:EE:FF". An odd digit count leaves a single last digit, so "abc" gives
        // "AB:C".
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0)
                formatted.append(':');
            formatted.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return formatted.toString();
    }
}
