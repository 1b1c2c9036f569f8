/*
 * Static checks and lookups shared by the phone account screens. Nothing is kept between calls,
 * the patterns are compiled once, and the saved phone comes straight from AccountStore's
 * preferences file.
 */
package com.torsazo.appstore.account.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.torsazo.appstore.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks and helpers of the phone sign-up, login and reset screens.
 */
public class AccountUtils {
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final Pattern CAPTCHA = Pattern.compile("\\d{6}");
    /**
     * The lookarounds forbid a digit on either side: in "code 1234567" nothing matches, while
     * "code 123456." yields 123456.
     */
    private static final Pattern CAPTCHA_IN_SMS = Pattern.compile("(?<!\\d)(\\d{6})(?!\\d)");

    /**
     * An 11-digit mobile number starting with 1.
     */
    public static boolean isValidPhone(String phone) {
        // matches() needs the whole string, so "+8613800000000" or a number with spaces fails.
        return phone != null && PHONE.matcher(phone).matches();
    }

    /**
     * Six digits, as the server sends them.
     */
    public static boolean isValidCaptcha(String captcha) {
        return captcha != null && CAPTCHA.matcher(captcha).matches();
    }

    /**
     * The error text for a password of fewer than 6 or more than 16 characters, else null.
     */
    public static String checkPassword(Context context, String password) {
        // The length counts UTF-16 units, so lengths 6 and 16 pass, while 5 and 17 return the tip
        // text.
        if (password.length() < 6 || password.length() > 16) {
            return context.getString(R.string.tips_password_length);
        }
        return null;
    }

    /**
     * The phone that logged in last; it stays after logout.
     */
    public static String getSavedPhone(Context context) {
        // This reads the same file and key that AccountStore.write fills, without creating the
        // store.
        return context.getSharedPreferences(AccountStore.PREFS, Context.MODE_PRIVATE)
                .getString(AccountStore.KEY_LAST_PHONE, null);
    }

    /**
     * The first six-digit number in an SMS, else null.
     */
    public static String extractCaptcha(String sms) {
        // A null SMS is treated as empty, so the result is null.
        Matcher matcher = CAPTCHA_IN_SMS.matcher(sms == null ? "" : sms);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * This device's own number without the +86 prefix, or null when the SIM does not tell it or
     * the app may not read it.
     */
    public static String readPhoneNumber(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = manager.getLine1Number();
            // "+8613800000000" becomes "13800000000"; any other number, including an empty one, is
            // returned unchanged.
            return number != null && number.startsWith("+86") ? number.substring(3) : number;
        } catch (SecurityException e) {
            return null;
        }
    }
}
