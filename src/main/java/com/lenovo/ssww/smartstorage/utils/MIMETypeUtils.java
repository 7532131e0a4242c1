package com.lenovo.ssww.smartstorage.utils;

import android.webkit.MimeTypeMap;

import java.net.URLConnection;
import java.util.Locale;

public class MIMETypeUtils {

    /**
     * MIME type by the name's extension, or the wildcard type when the extension is unknown.
     */
    public static String getMIMEType(String fileName) {
        String type = null;
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (dot >= 0) {
            String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (type == null) {
                type = URLConnection.guessContentTypeFromName(fileName.toLowerCase(Locale.ROOT));
            }
        }
        return type == null ? "*/*" : type;
    }
}
