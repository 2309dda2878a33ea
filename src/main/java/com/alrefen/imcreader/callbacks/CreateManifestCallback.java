package com.alrefen.imcreader.callbacks;

/**
 * Called once a manifest has been built, passing back the page count.
 */
public interface CreateManifestCallback {
    void finishedCreatingManifest(int pageCount);
}
