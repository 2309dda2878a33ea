package com.alrefen.imcreader.callbacks;

/**
 * Called once a manifest has been built, passing back the index it was built for.
 */
public interface CreateManifestCallback {
    void finishedCreatingManifest(int currentIndex);
}
