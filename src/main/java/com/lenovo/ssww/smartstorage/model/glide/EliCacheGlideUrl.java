package com.lenovo.ssww.smartstorage.model.glide;

import com.bumptech.glide.load.model.GlideUrl;

/**
 * A device file URL whose Glide cache key leaves out what changes between sessions (host and port
 * of the tunnel, the sign and vt parameters) and adds the file size, so a picture is fetched again
 * only when the file changes.
 */
public class EliCacheGlideUrl extends GlideUrl {

    private final long size;

    public EliCacheGlideUrl(String url) {
        this(url, 0);
    }

    public EliCacheGlideUrl(String url, long size) {
        super(url);
        this.size = size;
    }

    @Override
    public String getCacheKey() {
        String url = toStringUrl();
        int query = url.indexOf('?');
        String base = query < 0 ? url : url.substring(0, query);
        int scheme = base.indexOf("://");
        int path = scheme < 0 ? -1 : base.indexOf('/', scheme + 3);
        StringBuilder key = new StringBuilder(path < 0 ? base : base.substring(path));
        if (query >= 0) {
            for (String param : url.substring(query + 1).split("&")) {
                if (!param.startsWith("sign=") && !param.startsWith("vt=")) {
                    key.append('&').append(param);
                }
            }
        }
        return key.append('#').append(size).toString();
    }
}
