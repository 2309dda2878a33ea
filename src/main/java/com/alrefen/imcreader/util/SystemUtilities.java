/*
 * Gathers device, build and storage facts and renders them as a plain-text diagnostic report.
 * getSystemDetailsDump appends each section to one StringBuilder in a fixed order. It calls the
 * storage queries, which read StatFs figures at call time, and getAppFolderDump, which walks the
 * app folder on external storage. getHumanReadableFileSize turns every byte count into a short
 * label. The version and id getters return fixed values, and some of them vary only with
 * BuildConfig.DEBUG.
 */
package com.alrefen.imcreader.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.alrefen.imcreader.BuildConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemUtilities {

    /**
     * Thresholds in bytes: 1048576 is 2^20, so these are 400 MiB (419,430,400 bytes) and 200 MiB.
     */
    public static Long SAFE_STORAGE_SPACE = 400 * 1048576L;
    public static Long CRITICAL_STORAGE_SPACE = 200 * 1048576L;

    public static String ORM_ANDROID_ID = "androiduuid";
    public static String ORM_APP_ID = "appid";

    /**
     * Maps the known storage states to fixed names; any other state, such as shared or checking,
     * is reported as "Other: " followed by the raw value.
     */
    public static String GetExternalStorageState() {
        String state = Environment.getExternalStorageState();
        String externalStorageStateText = "";
        switch (state) {
            case Environment.MEDIA_MOUNTED:
                externalStorageStateText = "MEDIA_MOUNTED";
                break;
            case Environment.MEDIA_MOUNTED_READ_ONLY:
                externalStorageStateText = "MEDIA_MOUNTED_READ_ONLY";
                break;
            case Environment.MEDIA_REMOVED:
                externalStorageStateText = "MEDIA_REMOVED";
                break;
            case Environment.MEDIA_UNKNOWN:
                externalStorageStateText = "MEDIA_UNKNOWN";
                break;
            case Environment.MEDIA_UNMOUNTED:
                externalStorageStateText = "MEDIA_UNMOUNTED";
                break;
            default:
                externalStorageStateText = "Other: " + state;
                break;
        }
        return (externalStorageStateText);
    }

    /**
     * The result is "android-", or "android-debug-" in debug builds; it is a build label, not a
     * per-device value.
     */
    public static String getAndroidId() {
        StringBuilder version = new StringBuilder();

        version.append("android-");

        if (BuildConfig.DEBUG) {
            version.append("debug-");
        }

        return version.toString();
    }

    /**
     * Appends a header holding the folder's total, then one line per top-level entry: directories
     * are sized recursively and files by their length. Entries come in listFiles order, which is
     * unspecified. A missing or unreadable folder gives only the header and a total of 0. The tree
     * is scanned for the header, again for each subfolder and once more for the return value, so a
     * large folder costs several full scans.
     */
    public static long getAppFolderDump(StringBuilder builder) {
        // Add header
        builder.append(" External IMCReader Folders (Total: ");
        builder.append(getHumanReadableFileSize(getAppFolderSize()));
        builder.append("):");

        // Get folders and add them to builder in format: /foldername: sizehuman
        File ready = new File("/sdcard/IMCReader/");

        File[] files = ready.listFiles();
        if (files != null) {
            for (File f : files) {
                builder.append("\n  /");
                builder.append(f.getName());
                builder.append(": ");

                if (f.isDirectory()) {
                    builder.append(getHumanReadableFileSize(getFolderSize(f)));
                } else {
                    builder.append(getHumanReadableFileSize(f.length()));
                }
            }
        }

        // Append closing spacing for next section
        builder.append("\n");

        // Return the total size of the app folder in bytes
        return getFolderSize(ready);
    }

    public static long getAppFolderSize() {
        return getFolderSize(new File("/sdcard/IMCReader/"));
    }

    public static String getAppId() {
        return "";
    }

    public static String getAppInfo() {
        return "1.0";
    }

    /**
     * Gives "1.0", or "1.0-debug" in debug builds.
     */
    public static String getAppVersion() {
        StringBuilder version = new StringBuilder();

        version.append("1.0");

        if (BuildConfig.DEBUG) {
            version.append("-debug");
        }

        return version.toString();
    }

    public static int getAppVersionCode() {
        return 1;
    }

    public static Long getAvailableExternalStorage() {
        // Block size and block count are widened to long before they are multiplied; as ints,
        // 4096-byte blocks times one million blocks would already exceed Integer.MAX_VALUE.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    }

    public static Long getAvailableInternalStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    }

    /**
     * Returns folder size in bytes
     */
    public static long getFolderSize(File directory) {
        // Recurses into every entry that is not a plain file. A null argument or a directory that
        // cannot be listed counts as 0, so unreadable subtrees are left out of the total. A
        // regular file passed in directly also gives 0, because listFiles returns null for it.
        if (directory == null)
            return 0;

        File[] files = directory.listFiles();
        if (files == null)
            return 0;

        long length = 0;
        for (File file : files) {
            if (file.isFile())
                length += file.length();
            else
                length += getFolderSize(file);
        }
        return length;
    }

    /**
     * Divides by 1024 at most twice, truncating each time, and has no unit above MB. Values up to
     * 1024 stay as bytes with no suffix. For example 5,000,000 becomes 4882 KB, then 4, giving
     * "4MB"; 5 GiB gives "5,120MB".
     */
    public static String getHumanReadableFileSize(long size) {
        String s = null;

        // Test if size is desired to be represented in K or M rather than original bytes.
        if (size > 1024) {
            size = size / 1024;
            if (size > 1024) {
                size /= 1024;
                s = "MB";
            } else {
                s = "KB";
            }
        }

        // Add commas
        StringBuilder sb = new StringBuilder(Long.toString(size));
        // Commas are inserted from the right end leftwards, so each insertion does not shift the
        // positions still to be visited: "1234567" becomes "1,234,567".
        for (int i = sb.length() - 3; i > 0; i -= 3)
            sb.insert(i, ',');

        // Append s if necessary and return string.
        if (s != null) {
            sb.append(s);
        }

        return sb.toString();
    }

    public static boolean getSdCardEmulationState() {
        return Environment.isExternalStorageEmulated();
    }

    public static boolean getSdCardRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /**
     * Sections appear in a fixed order, and each line ends with a newline. The date uses the
     * default locale and carries no time zone. getTransactionDump and getAppFolderDump write into
     * the same builder, so their text appears exactly where they are called.
     */
    public static String getSystemDetailsDump() {
        StringBuilder builder = new StringBuilder();

        builder.append("***** System Details Dump *****");
        builder.append("\n");

        builder.append(" Date: ");
        builder.append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date()));
        builder.append("\n");

        builder.append("***** OS Details *****");
        builder.append("\n");

        builder.append(" Android Version: ");
        builder.append(Build.VERSION.RELEASE);
        builder.append("\n");

        builder.append(" Android ID: ");
        builder.append(SystemUtilities.getAndroidId());
        builder.append(" (Android ID resets on Factory Reset and is unique to each user on the device)");
        builder.append("\n");

        builder.append("***** App Details *****");
        builder.append("\n");

        builder.append(" App Version: ");
        builder.append(SystemUtilities.getAppInfo());
        builder.append("\n");

        builder.append(" App Build:   ");
        builder.append(SystemUtilities.getAppVersionCode());
        builder.append("\n");

        builder.append(" App ID:   ");
        builder.append(SystemUtilities.getAppId());
        builder.append("\n");

        builder.append("***** Hardware Details *****");
        builder.append("\n");

        builder.append(" Manufacturer: ");
        builder.append(Build.MANUFACTURER);
        builder.append("\n");

        builder.append(" Model Name:   ");
        builder.append(Build.MODEL);
        builder.append("\n");

        builder.append("***** User Details *****");
        builder.append("\n");

        builder.append(" Transactions: ");
        SystemUtilities.getTransactionDump(builder);
        builder.append("\n");

        builder.append("***** Storage Details *****");
        builder.append("\n");

        builder.append(" SD Card Emulated:  ");
        builder.append(SystemUtilities.getSdCardEmulationState());
        builder.append("\n");

        builder.append(" SD Card Removable: ");
        builder.append(SystemUtilities.getSdCardRemovable());
        builder.append("\n");

        builder.append(" External Storage State: ");
        builder.append(SystemUtilities.GetExternalStorageState());
        builder.append("\n");

        builder.append(" Internal:");
        builder.append("\n");

        builder.append("  Used:      ");
        builder.append(SystemUtilities.getHumanReadableFileSize(getUsedInternalStorage()));
        builder.append("\n");

        builder.append("  Available: ");
        builder.append(SystemUtilities.getHumanReadableFileSize(getAvailableInternalStorage()));
        builder.append("\n");

        builder.append("  Total:     ");
        builder.append(SystemUtilities.getHumanReadableFileSize(getTotalInternalStorage()));
        builder.append("\n");

        builder.append(" External:");
        builder.append("\n");

        builder.append("  Used:      ");
        builder.append(SystemUtilities.getHumanReadableFileSize(getUsedExternalStorage()));
        builder.append("\n");

        builder.append("  Available: ");
        builder.append(SystemUtilities.getHumanReadableFileSize(getAvailableExternalStorage()));
        builder.append("\n");

        builder.append("  Total:     ");
        builder.append(SystemUtilities.getHumanReadableFileSize(getTotalExternalStorage()));
        builder.append("\n");

        // Add all app folders
        getAppFolderDump(builder);

        // Mark sections ending
        builder.append("********************");

        return builder.toString();
    }

    public static Long getTotalExternalStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (long) stat.getBlockSize() * (long) stat.getBlockCount();
    }

    public static Long getTotalInternalStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return (long) stat.getBlockSize() * (long) stat.getBlockCount();
    }

    public static void getTransactionDump(StringBuilder builder) {

    }

    /**
     * Used space is total minus available, taken from two separate StatFs reads, so it can be off
     * if free space changes between them.
     */
    public static Long getUsedExternalStorage() {
        return (getTotalExternalStorage() - getAvailableExternalStorage());
    }

    public static Long getUsedInternalStorage() {
        return (getTotalInternalStorage() - getAvailableInternalStorage());
    }
}
