/*
 * Static helpers for the reader app: comparing an app version against the version an issue needs,
 * finding views by tag, generating view ids, parsing prices into BigDecimal, formatting times,
 * HMAC/MD5 hex digests, device and screen queries, and a fixed-text error dialog keyed by the
 * MESSAGE_ constants. The only in-memory state is the atomic counter behind generateViewId.
 * hashMac relies on toHexString, and getCurrencyAsBigDecimal hands its work to parse with the
 * locale of the current configuration. The device and screen queries take a Context and read
 * system services or resources at call time.
 */
package com.alrefen.imcreader.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SupportUtilities {

    /**
     * Codes passed to showCloseAlertDialog to pick its text; 22 breaks the sequence for the
     * friendlier already-owned message, so codes are matched by value, not by position.
     */
    public static final int MESSAGE_PURCHASE_ERROR = 1;
    public static final int MESSAGE_PURCHASE_ALREADY_OWN = 2;
    public static final int MESSAGE_PURCHASE_ALREADY_OWN_FRIENDLY = 22;
    public static final int MESSAGE_SERVER_ERROR = 3;
    public static final int MESSAGE_INTERNET_ERROR = 4;
    public static final int MESSAGE_INSUFFICIENT_SPACE = 5;
    public static final int MESSAGE_DOWNLOAD_ERROR = 6;
    public static final int MESSAGE_INCORRECT_VERSION = 7;
    /**
     * Used both to build the SecretKeySpec and, through getAlgorithm, to look up the Mac, so key
     * and MAC algorithm always agree.
     */
    private static final String HASH_ALGORITHM = "HmacSHA256";
    public static final String TAG = "IMCReader.Supp";
    /**
     * Next id returned by generateViewId; it starts at 1, and because the roll-over also goes to
     * 1, 0 is never handed out.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);


    //  helper to append a line to a log file on the sdcard, good for debugging
    public static void appendLog(String text)
    {
        // Each call opens the file in append mode, writes one line and closes it, so earlier
        // entries are kept; any I/O failure is printed and swallowed, and the caller is not told.
        File logFile = new File("sdcard/imcReaderLog.txt");
        if (!logFile.exists())
        {
            try
            {
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.newLine();
            buf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Compares up to four numeric components, most significant first: a missing component counts
     * as 0 and the first unequal pair decides. Equal versions return true, so an app can open an
     * issue that needs its own version. Example: app {"2","1"} against issue {"2","0","5"} ties on
     * 2, then 1 > 0 returns true; app {"1","9"} against issue {"2"} returns false at once.
     * Components past the fourth are ignored, and a non-numeric component throws
     * NumberFormatException.
     */
    public static boolean checkForValidClientVersion(String[] appVersion, String[] issueVersion) {

        Log.i(TAG, "Checking app " + TextUtils.join("\u2022", appVersion) + " against issue " + TextUtils.join("\u2022", issueVersion));

        /**Starts at Client version index - exit or continue**/
        //1 - ? client version index
        int appOS1 = 0;
        if (appVersion.length > 0) {
            appOS1 = Integer.parseInt(appVersion[0]);
        }

        int issueOS1 = 0;
        if (issueVersion.length > 0) {
            issueOS1 = Integer.parseInt(issueVersion[0]);
        }

        //Check 1 and exit early
        if (appOS1 > issueOS1) {
            return true;
        } else if (appOS1 < issueOS1) {
            return false;
        }

        //2 - ? client version index
        int appOS2 = 0;
        if (appVersion.length > 1) {
            appOS2 = Integer.parseInt(appVersion[1]);
        }

        int issueOS2 = 0;
        if (issueVersion.length > 1) {
            issueOS2 = Integer.parseInt(issueVersion[1]);
        }

        //Check 2 and exit early
        if (appOS2 > issueOS2) {
            return true;
        } else if (appOS2 < issueOS2) {
            return false;
        }

        //3 - ? client version index
        int appOS3 = 0;
        if (appVersion.length > 2) {
            appOS3 = Integer.parseInt(appVersion[2]);
        }

        int issueOS3 = 0;
        if (issueVersion.length > 2) {
            issueOS3 = Integer.parseInt(issueVersion[2]);
        }

        //check 3 and exit early
        if (appOS3 > issueOS3) {
            return true;
        } else if (appOS3 < issueOS3) {
            return false;
        }

        //4 - ? client version index
        int appOS4 = 0;
        if (appVersion.length > 3) {
            appOS4 = Integer.parseInt(appVersion[3]);
        }

        int issueOS4 = 0;
        if (issueVersion.length > 3) {
            issueOS4 = Integer.parseInt(issueVersion[3]);
        }

        //check 4 and exit early
        if (appOS4 > issueOS4) {
            return true;
        } else if (appOS4 < issueOS4) {
            return false;
        }

        return appOS4 >= issueOS4;
    }

    /**
     * Walks the tree depth first. A child group's matching descendants are added before the child
     * itself, and root is never tested. The int tag is boxed, so equals matches only an Integer
     * tag of the same value, and a String tag "5" does not match 5. Results are soft references,
     * so callers must check get() for null.
     */
    public static ArrayList<SoftReference<View>> findViewsByTag(ViewGroup root, int tag) {
        ArrayList<SoftReference<View>> views = new ArrayList<SoftReference<View>>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(findViewsByTag((ViewGroup) child, tag));
            }

            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(new SoftReference<View>(child));
            }
        }
        return views;
    }

    /**
     * Returns the current counter value and advances it. The compare-and-set retries when another
     * thread moved the counter between the read and the write, so two threads never both return
     * the same read. Example: at 0x00FFFFFF the call returns 0x00FFFFFF and stores 1.
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static String getActionBarLogo() {
        return "";
    }

    /**
     * Returns ZERO for null, for strings of one character or less and when parsing fails, so a
     * zero result may mean any of these. Otherwise the price is parsed with the locale of the
     * context's current configuration: "$4.99" under a US locale is stripped to "4.99" and becomes
     * 4.99.
     */
    public static BigDecimal getCurrencyAsBigDecimal(Context context, String issuePrice) {
        BigDecimal result = BigDecimal.ZERO;
        if ((issuePrice != null) && (issuePrice.length() > 1)) {
            Locale currentLocale = context.getResources().getConfiguration().locale;

            try {
                result = parse(issuePrice, currentLocale);
            } catch (ParseException e) {
                e.printStackTrace();
                Log.v(TAG, "****** failed to parse price as bigdemical " + issuePrice);
            }
            Log.v(TAG, "****** price as bigdemical " + result.toString());
        } else {
            Log.v(TAG, "****** failed to parse price as bigdemical - _issuePrice != null && _issuePrice.length() > 1");
        }

        return result;
    }

    /**
     * Counts entries under the kernel CPU directory whose whole name is "cpu" followed by digits,
     * so cpu0 to cpu7 gives 8 while cpufreq is skipped. If the directory cannot be listed,
     * listFiles returns null, reading its length throws, and the catch falls back to 1.
     */
    public static int getNumCores() {

        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by one or more digits
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            });

            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch (Exception e) {
            // Default to return 1 core
            return 1;
        }
    }

    /**
     * The Long is unboxed, so a null endDate throws NullPointerException. The span is a fixed 365
     * days and takes no account of leap days.
     */
    public static Long getStartDateForAnnualBundle(Long endDate) {
        //A year in milliseconds is: (365 days * 24 hours in a day * 60 minutes in an hour * 60 seconds in a minute * 1000)
        //We subtract that from the endDate to find the start date
        return endDate - 31536000000L;
    }

    /**
     * Integer division truncates each field, and hours wrap at 24. Example: 3,725,000 ms gives 1 h
     * 2 min 5 s, "01:02:05"; 65,000 ms has no hour part and gives "01:05"; 90,000,000 ms (25 h)
     * shows as "01:00:00".
     */
    public static String getTimeFromMilliseconds(int timeInMilliseconds) {
        String timeString;
        long second = (timeInMilliseconds / 1000) % 60;
        long minute = (timeInMilliseconds / (1000 * 60)) % 60;
        long hour = (timeInMilliseconds / (1000 * 60 * 60)) % 24;

        if (hour > 0) {
            timeString = String.format("%02d:%02d:%02d", hour, minute, second);
        } else {
            timeString = String.format("%02d:%02d", minute, second);
        }

        return timeString;
    }

    /**
     * Computes an HMAC-SHA256 of text keyed by key, both turned into bytes with the platform
     * default charset, and returns the 32-byte result as 64 lowercase hex characters through
     * toHexString. The two checked crypto failures are rethrown as SignatureException, so callers
     * handle one type.
     */
    public static String hashMac(String text, String key)
            throws SignatureException {

        try {
            Key sk = new SecretKeySpec(key.getBytes(), HASH_ALGORITHM);
            Mac mac = Mac.getInstance(sk.getAlgorithm());
            mac.init(sk);
            final byte[] hmac = mac.doFinal(text.getBytes());
            return toHexString(hmac);
        } catch (NoSuchAlgorithmException e1) {
            throw new SignatureException(
                    "error building signature, no such algorithm in device "
                            + HASH_ALGORITHM);
        } catch (InvalidKeyException e) {
            throw new SignatureException(
                    "error building signature, invalid key " + HASH_ALGORITHM);
        }
    }

    /**
     * The view supplies the window token of the window whose soft keyboard is hidden; flags 0 sets
     * no condition such as hiding only an implicitly shown keyboard.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        Log.v(TAG, "******* Hiding keyboard");
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Density 1.0 is the 160 dpi baseline, so only screens above it count; missing resources or
     * metrics give false.
     */
    public static boolean isHighDensity(Context context) {
        return context.getResources() != null && context.getResources().getDisplayMetrics() != null && context.getResources().getDisplayMetrics().density > 1.0;
    }

    /**
     * Checks the manufacturer and model fields of the {@link android.os.Build} class.
     *
     * @return true if device is a Kindle Fire, false otherwise.
     */

    public static boolean isKindleFire() {
        // The manufacturer must match exactly, and the model must either match exactly or start
        // with "KF"; all comparisons are case-sensitive.
        return Build.MANUFACTURER.equals("Amazon")
                && (Build.MODEL.equals("Kindle Fire")
                || Build.MODEL.startsWith("KF"));
    }

    /**
     * Every link of the chain is null-checked, so a null context gives false instead of an
     * exception; any orientation other than landscape also gives false.
     */
    public static boolean isLandscape(Context context) {
        return context != null && context.getResources() != null && context.getResources().getConfiguration() != null && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Reports only whether an active network exists and is connected, not whether a server can be
     * reached; a null context counts as offline.
     */
    public static boolean isNetworkAvailable(Context context) {

        if (context == null)
            return false;

        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Unlike getScreenWidth, this has no null check on context.
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        // getSize fills the point in pixels for the display's current rotation, so height and
        // width swap when the device turns.
        display.getSize(point);
        return point.y;
    }

    public static int getScreenWidth(Context context) {
        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            return point.x;
        } else {
            // A null context gives 0 instead of throwing.
            return 0;
        }
    }

    /**
     * Masks the size bits out of screenLayout and compares them with LARGE; the size constants
     * rise with screen size, so both large and xlarge screens count.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Uses the lack of a telephony radio (phone type NONE) as the test, so a small device without
     * a radio counts, and a large one with a radio does not.
     */
    public static boolean isTabletDevice(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns the digest as 32 lowercase hex digits, or null if MD5 is unavailable.
     */
    public static String md5String(String input) {
        MessageDigest mDigest;
        try {
            mDigest = MessageDigest.getInstance("MD5");
            // Every encoded byte of the input is hashed, whatever the character widths.
            mDigest.update(input.getBytes());
            // BigInteger with signum 1 keeps the value positive but drops leading zero bytes, so
            // the zero-padded width of 32 restores them: a digest starting with 0x0a prints as
            // "0a..." and not "a...".
            return String.format("%1$032x", new BigInteger(1, mDigest.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses string as number with given locale.
     */
    public static BigDecimal parse(String text, Locale locale)
            throws ParseException {

        // The locale decides whether '.' or ',' is the decimal separator. setParseBigDecimal makes
        // the result a BigDecimal, so the cast holds and no rounding through double takes place.
        NumberFormat instance = NumberFormat.getNumberInstance(locale);
        if (instance instanceof DecimalFormat) {
            ((DecimalFormat) instance).setParseBigDecimal(true);
        }
        // All characters except digits, '.' and ',' are stripped first, including currency
        // symbols, spaces and minus signs, so "-$1,234.50" under a US locale parses as a positive
        // 1234.50. Input with no digits or separators left throws ParseException.
        return (BigDecimal) instance.parse(text.replaceAll("[^\\d.,]", ""));
    }

    /**
     * Displays an alert dialog with a close button
     */
    public static void showCloseAlertDialog(Context cxt, int message) {
        // The title is always "Error". Unknown codes fall back to the same text as
        // MESSAGE_PURCHASE_ERROR.
        AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(cxt).create();
        alertDialog.setTitle("Error");

        String errorMessage = "";

        switch (message) {
            case SupportUtilities.MESSAGE_PURCHASE_ERROR: {
                errorMessage = "There was a problem trying to complete your purchase. Please try again later.";
                break;
            }
            case SupportUtilities.MESSAGE_PURCHASE_ALREADY_OWN: {
                errorMessage = "You already own this product, please click 'Restore Purchases' from the options menu to restore previously bought issues.";
                break;
            }
            case SupportUtilities.MESSAGE_PURCHASE_ALREADY_OWN_FRIENDLY: {
                errorMessage = "You already own this product. It has been added to your issues.";
                break;
            }
            case SupportUtilities.MESSAGE_SERVER_ERROR: {
                errorMessage = "The purchase of this product could not be verified by our servers. Please try again later.";
                break;
            }
            case SupportUtilities.MESSAGE_INTERNET_ERROR: {
                errorMessage = "There is a problem connecting to the internet. Please try again later.";
                break;
            }
            case SupportUtilities.MESSAGE_INSUFFICIENT_SPACE: {
                errorMessage = "There is insufficient space on the device. Please free some space and try again.";
                break;
            }
            case SupportUtilities.MESSAGE_DOWNLOAD_ERROR: {
                errorMessage = "There was a problem with the download. Please try again later.";
                break;
            }
            case SupportUtilities.MESSAGE_INCORRECT_VERSION: {
                errorMessage = "You must upgrade to the latest version of the app to read this issue.";
                break;
            }
            default: {
                errorMessage = "There was a problem trying to complete your purchase. Please try again later.";
                break;
            }
        }

        alertDialog.setMessage(errorMessage);
        // A null listener still closes the dialog, because AlertDialog buttons dismiss it after
        // any listener runs.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", (DialogInterface.OnClickListener) null);
        alertDialog.show();
    }

    /**
     * Formats each byte as two lowercase hex digits. Formatter treats a negative byte as unsigned,
     * so -1 becomes "ff" and 10 becomes "0a".
     */
    public static String toHexString(byte[] bytes) {
        Formatter formatter = new Formatter();

        for (byte b : bytes) {
            formatter.format("%02x", b);
        }

        return formatter.toString();
    }

}
