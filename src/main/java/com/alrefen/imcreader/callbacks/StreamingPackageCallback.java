package com.alrefen.imcreader.callbacks;

import com.alrefen.imcreader.data.PagePackage;

/** If you download a stream and unzip it you should implement this callback **/

public interface StreamingPackageCallback {

    /**
     * The NoReply variant returns nothing, while pageUnzipSuccessful returns a boolean result to
     * the caller.
     */
    void pageUnzipSuccessfulNoReply(PagePackage pp);
    boolean pageUnzipSuccessful(PagePackage pp);
    void pageUnzipUnsuccessful();
    void packageDownloadSuccessful();

}
