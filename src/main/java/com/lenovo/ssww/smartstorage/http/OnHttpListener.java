/*
 * Pair of callbacks through which HttpRequest reports each request's outcome on the main thread.
 */
package com.lenovo.ssww.smartstorage.http;

public abstract class OnHttpListener<T> {
    public abstract void onSuccess(T result);
    public abstract void onFailure(Throwable t, int errorNo, String strMsg);
}
