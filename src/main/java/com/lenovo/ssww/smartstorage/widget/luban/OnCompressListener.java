package com.lenovo.ssww.smartstorage.widget.luban;

import java.io.File;

/**
 * Progress of a Luban compression, called on the main thread.
 */
public interface OnCompressListener {

    void onStart();

    /**
     * file is the compressed copy, or the source itself when it was left as it is.
     */
    void onSuccess(File file);

    void onError(Throwable e);
}
