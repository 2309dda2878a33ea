package com.alrefen.imcreader.util;

import android.os.Environment;
import android.util.Log;

import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.renderer.IssuePDF;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Provides helper methods for file handling.
 */
public class FileHelper {
    /**
     * Helpers for the reader's files on external storage.
     */
    public static final String TAG = "IMCReader.FilHel";
    public static final String DEST = "IMCReader";
    public static final String LOWRES_DIR = "lowres";
    public static final String SCREENSHOT_DEST = "Snapshots";
    /**
     * Holds the location for the isProof value of the latest call.
     */
    private static String STORAGE_LOCATION;
    private static String LOG_DIRECTORY = "IMCReader/Logs/";

    /**
     * Delete an entire directory. The directory is renamed first and its contents are then removed on a background thread.
     * @param pathFileName Path of the directory to be deleted
     */
    public static void DeleteDirectory(String pathFileName) {
        // The current time is appended so the renamed directory gets a name unlikely to already
        // exist.
        final String destinationPath = pathFileName + String.valueOf(System.currentTimeMillis());
        File currentFile = new File(pathFileName);
        File toBeDeleted = new File(destinationPath);
        if (!currentFile.isDirectory()) {
            // Creates the directory if it is missing, so the rename and delete below always have a
            // target.
            currentFile.mkdir();
        }
        // Renaming first frees the original path at once, so it can be reused while the old
        // contents are still being deleted.
        currentFile.renameTo(toBeDeleted);
        // The deletion runs on a plain thread, so the method returns before the files are gone.
        Thread thread = new Thread() {
            @Override
            public void run() {
                deleteAllFilesInDirectoryRecursive(destinationPath, false);
                File dir = new File(destinationPath);
                dir.delete();
            }
        };
        thread.start();
    }

    /**
     * Check if the file is an image, using a hardcoded list of file extensions
     * @param path Path of the file to be tested
     * @return boolean True if the file exists and ends with "jpeg", "png", "jpg", or "pdf", false otherwise
     */
    public static boolean checkFileIsImage(String path) {
        // Matches by ending only, so a name such as "xpng" also counts; the "pdf" ending counts as
        // an image.
        return  fileExists(path) &&
                (path.endsWith("jpeg") ||
                        path.endsWith("png") ||
                        path.endsWith("jpg") ||
                        path.endsWith("pdf"));
    }

    /**
     * Check if a file with a specific name is in a given directory
     * @param path Path to the directory
     * @param nameFile Name of the file to be searched for
     * @return boolean True if the file is in the directory, false otherwise
     */
    public static boolean checkForFileName(String path, String nameFile) {
        File directory = new File(path);
        // listFiles is null when the path is not a readable directory; that case returns false.
        File[] files = directory.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Matches a substring of the name, not the whole name.
            if (files[i].isFile() && files[i].getName().contains(nameFile)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkLowResImages(Issue issue) {
        if(issue != null && issue.getIssueId() != null) {
            // Looks for lowres/<issueId>.zip inside the issue's download directory, which
            // getDownloadDirectory creates if it is missing.
            return new File(getDownloadDirectory(issue.getIssueId().toString(), false) + "/" + LOWRES_DIR + "/" + issue.getIssueId() + ".zip").exists();
        } else {
            return false;
        }
    }

    public static void createDownloadDirectory(boolean isProof) {
        File directory = null;
        if(!isProof) {
            // Both branches build the same path; the storage location decides between them.
            directory = new File(Environment.getExternalStorageDirectory() + "/" + getStorageLocationFromDatabase(isProof));
        } else {
             directory = new File(Environment.getExternalStorageDirectory() + "/" + getStorageLocationFromDatabase(isProof));
        }
        if (!directory.exists()) {
            if (directory.mkdirs()) {
                try {
                    // The empty .nomedia file keeps the media scanner from indexing the downloaded
                    // images; it is only written when the directory was newly created.
                    File file = new File(directory, ".nomedia");
                    FileOutputStream output = new FileOutputStream(file);
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Packages up the contents of the designated file into a zip file at the same directory level. DOES NOT SUPPORT DIRECTORIES.
     *
     * @param filePath Path to the file to be zipped
     * @return String Path to the zipped file
     */
    public static String createZipFile(String filePath) throws  IOException{
        Log.d(TAG,"Zipping file...");

        File file = new File(filePath);

        // The zip is written beside the source, e.g. "a/log.txt" becomes "a/log.txt_system.zip".
        String zipName = filePath + "_system.zip";

        FileOutputStream fos = new FileOutputStream(zipName);
        BufferedOutputStream bos = new BufferedOutputStream(fos);

        ZipOutputStream out = new ZipOutputStream(bos);

        byte[] data = new byte[1024];
        FileInputStream origin = new FileInputStream(file);

        ZipEntry entry = new ZipEntry(file.getName());
        out.putNextEntry(entry);
        int count;

        // The streams are not closed if reading or writing throws.
        while ((count = origin.read(data)) > 0) {
            out.write(data, 0, count);
        }
        out.closeEntry();
        origin.close();
        out.close();
        File zipFile = new File(zipName);
        return zipFile.getPath();
    }

    /**
     * Delete a single zipped file.
     * @param zFile Zipped file to delete
     * @param isProof Proof or Issues directory?
     * @return boolean True if the file was deleted, false otherwise
     */
    public static boolean fileDelete(String zFile, boolean isProof) {
        File target = new File(Environment.getExternalStorageDirectory() + "/" + getStorageLocationFromDatabase(isProof) + "/" + zFile);

        // Each delete renames the target to a time-suffixed name first, then deletes that name.
        File toBeDeleted = new File(target.getAbsolutePath()+ System.currentTimeMillis());
        target.renameTo(toBeDeleted);
        // Fails for a non-empty directory, since File.delete only removes files and empty
        // directories.
        return toBeDeleted.delete();
    }

    public static void deleteAllFiles(boolean isProof) {
        String filepath = Environment.getExternalStorageDirectory() + "/" + getStorageLocationFromDatabase(isProof);
        File myFile = new File(filepath);
        if (myFile.isDirectory()) {
            String[] children = myFile.list();
            // Directories among the children are only removed when already empty; use the
            // recursive version for trees.
            for (String child : children) {
                File target = new File(myFile, child);
                File toBeDeleted = new File(target.getAbsolutePath() + System.currentTimeMillis());
                target.renameTo(toBeDeleted);
                toBeDeleted.delete();
            }
        }
    }

    public static void deleteAllFilesInDirectory(String dirPath) {
        File directory = new File(dirPath);
        if (directory.isDirectory()) {
            String[] children = directory.list();
            for (String child : children) {
                File target = new File(directory, child);
                File toBeDeleted = new File(target.getAbsolutePath() + System.currentTimeMillis());
                target.renameTo(toBeDeleted);
                toBeDeleted.delete();
            }
        }
    }

    public static void deleteAllFilesInDirectoryRecursive(String dirPath, boolean keepDirectory) {
        File directory = new File(dirPath);
        // Children are removed depth-first so each directory is empty when its own delete is
        // attempted.
        if (directory.isDirectory() && directory.listFiles() != null) {
            File[] children = directory.listFiles();
            for (File child : children) {
                deleteAllFilesInDirectoryRecursive(child.getPath(), false);
            }
        }
        // Delete all contents of directory and then delete the directory itself
        if (!keepDirectory) {
            File toBeDeleted = new File(directory.getAbsolutePath() + System.currentTimeMillis());
            directory.renameTo(toBeDeleted);
            toBeDeleted.delete();
        }
    }

    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            File toBeDeleted = new File(file.getAbsolutePath() + System.currentTimeMillis());
            file.renameTo(toBeDeleted);
            toBeDeleted.delete();
        }
    }

    /**
     * Checks to see whether a file exists at the given path.
     * @param path File path
     * @return boolean True if a non-empty file path that leads to an existing file, false if the file does not exist or the filePath is empty
     */
    public static boolean fileExists(String path) {
        // Null or empty paths are treated as missing rather than resolved against the working
        // directory.
        if (path != null && !path.equals("")) {
            File file = new File(path);
            return file.exists();
        } else {
            return false;
        }
    }

    /**
     * Compares two file names to determine if a path leads to the same file name as a the other path.
     * @param path1 Path of the first file
     * @param path2 Path of the second file
     * @return boolean True if the last path segments are equal, false otherwise
     */
    public static boolean fileNamesMatch(String path1, String path2) {
        if (path1 != null && path2 != null) {
            // Compares only the part after the last "/", so "a/x.png" and "b/x.png" match.
            String[] images1 = path1.split("/");
            if (images1 != null && images1.length > 0) {
                String image1 = images1[images1.length - 1];
                String[] images2 = path2.split("/");
                if (images2 != null && images2.length > 0) {
                    String image2 = images2[images2.length - 1];
                    return image1.equals(image2);
                }
            }
        }

        return false;
    }

    public static String getDownloadDirectory(String zID, boolean isProof) {
        // The issue being read keeps its files under the root directory the app passed with it
        Issue issue = IssuePDF.getInstance() != null ? IssuePDF.getInstance().getIssue() : null;
        if (!isProof && issue != null && zID.equals(String.valueOf(issue.getIssueId())) && issue.getRootDirectory() != null) return issue.getRootDirectory();
        String directory = Environment.getExternalStorageDirectory() + "/" + getStorageLocationFromDatabase(isProof) + "/" + zID;
        File dir = new File(directory);
        if (!dir.exists()) {
            // mkdir creates only the last segment; if the storage location is missing, nothing is
            // created and the path is still returned.
            if (dir.mkdir()) {
                try {
                    File file = new File(dir, ".nomedia");
                    FileOutputStream output = new FileOutputStream(file);
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return directory;
    }

    public static String getFirstJsonPathFromDir(String dirPath) {
        String firstPath = "";
        if (dirPath != null && !dirPath.isEmpty()) {
            File filesPack = null;
            if (dirPath != null && !dirPath.isEmpty()) {
                File dir = new File(dirPath);
                File[] files = dir.listFiles();

                if (files != null && files.length > 0) {
                    for (File file : files) {
                        // Only regular files with a json ending match; names starting with "._"
                        // are skipped.
                        if (file.isFile() && file.getName().toLowerCase().endsWith("json") && !file.getName().toLowerCase().startsWith("._")) {
                            filesPack = file;
                            break;
                        } else if (file.isDirectory() && isValidFolder(file)) {
                            // Returns from the first valid subfolder reached even if it holds no
                            // match; later siblings are not searched.
                            return getFirstJsonPathFromDir(file.getAbsolutePath());
                        }
                    }
                }
            }

            if (filesPack != null) {
                firstPath = filesPack.getAbsolutePath();
            }
        }

        return firstPath;
    }

    public static String getFirstPDFPathFromDir(String dirPath) {
        String firstPath = "";
        if (dirPath != null && !dirPath.isEmpty()) {
            File filesPack = null;
            if (dirPath != null && !dirPath.isEmpty()) {
                File dir = new File(dirPath);
                File[] files = dir.listFiles();

                if (files != null && files.length > 0) {
                    for (File file : files) {
                        // Names starting with "._" are skipped.
                        if (file.getName().toLowerCase().endsWith("pdf") && !file.getName().toLowerCase().startsWith("._")) {
                            filesPack = file;
                            break;
                        } else if (firstPath.isEmpty() && file.isDirectory() && isValidFolder(file)) {
                            // A subfolder result is kept only as a fallback; a PDF in this
                            // directory takes precedence.
                            firstPath = getFirstPDFPathFromDir(file.getAbsolutePath());
                        }
                    }
                }
            }

            if (filesPack != null) {
                firstPath = filesPack.getAbsolutePath();
            }
        }

        return firstPath;
    }

    public static String getScreenshotDirectory() {
        String path = Environment.getExternalStorageDirectory() + "/" + SCREENSHOT_DEST + "/";
        File dir = new File(path);
        if (!dir.exists()) {
            if (dir.mkdir()) {
                Log.v(TAG, "Screenshot folder created");
            }
        }

        return path;
    }

    public static boolean isDirectory(String path) {
        File file = new File(path);
        return file.isDirectory();
    }

    public static Boolean isManifestPackage(String dirPath) {
        if (dirPath != null && !dirPath.isEmpty()) {
            File dir = new File(dirPath);
            File[] files = dir.listFiles();

            if (files != null && files.length > 0) {
                for (File file : files) {
                    // Unlike getFirstJsonPathFromDir, both "manifest" and a json ending are
                    // required.
                    if (file.getName().toLowerCase().contains("manifest") && file.getName().toLowerCase().endsWith("json")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static boolean isValidFolder(File file) {
        // Substring checks, so any name containing "js" or "assets" anywhere, such as "jsdata", is
        // excluded from the searches.
        return file.isDirectory() &&
                !file.getName().toLowerCase().contains("section") &&
                !file.getName().toLowerCase().contains("sharedassets") &&
                !file.getName().toLowerCase().contains("lowres") &&
                !file.getName().toLowerCase().contains("macosx") &&
                !file.getName().toLowerCase().contains("thumb") &&
                !file.getName().toLowerCase().contains("supplements") &&
                !file.getName().toLowerCase().contains("overlays") &&
                !file.getName().toLowerCase().contains("js") &&
                !file.getName().toLowerCase().contains("assets");
    }

    public static String getStorageLocationFromDatabase(boolean isProof) {
        if(STORAGE_LOCATION == null || isProof != STORAGE_LOCATION.equals(DEST + "/proof")) {
            if(!isProof) {
                STORAGE_LOCATION = "/Skeleton/Issues/";
            } else {
                STORAGE_LOCATION = DEST + "/proof";
            }
        }
        return STORAGE_LOCATION;
    }
}
