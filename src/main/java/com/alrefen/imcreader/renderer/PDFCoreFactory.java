/*
 * Opens a PDF file with the backend named by coreType. It returns null when the file is missing,
 * the type is not handled, creation throws, or the document is password protected and the app's
 * stored password does not unlock it.
 */
package com.alrefen.imcreader.renderer;

import android.util.Log;

import com.artifex.mupdfdemo.MuPDFCore;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.PasswordHelper;

public class PDFCoreFactory {
    private static final String TAG = "PDFCoreFac";

    public static final String CORE_TYPE_MU = "mupdf";
    public static final String CORE_TYPE_NATIVE = "native";

    public static PDFCore getPDFCore(String coreType, String filename) {

        PDFCore pdfCore;
        boolean defaultPassword;

        if (!FileHelper.fileExists(filename)) {
            Log.e(TAG, "File does not exist..");
            return null;
        }

        try {
            // Only CORE_TYPE_MU builds a core; CORE_TYPE_NATIVE and unknown types fall through to
            // the final null.
            switch (coreType) {

                // mupdf
                case CORE_TYPE_MU:
                    pdfCore = new MuPDFCore(filename);
                    if (pdfCore.usesPassword()) {
                        defaultPassword = pdfCore.validatePassword(PasswordHelper.getPdfPassword());
                        // When the stored password is rejected, the core is destroyed before
                        // returning null, so the caller never receives a locked document.
                        if (defaultPassword) {
                            return pdfCore;
                        } else {
                            ((MuPDFCore) pdfCore).onDestroy();
                            return null;
                        }
                    } else {
                        return pdfCore;
                    }

                    // android (not implemented)
                case CORE_TYPE_NATIVE:

                default:
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception creating PDF Core");
            Log.e(TAG, "- " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }
}
