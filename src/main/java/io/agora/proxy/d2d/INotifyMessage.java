/*
 * Callback that receives a notification message as a JSON string.
 */
package io.agora.proxy.d2d;

public interface INotifyMessage {
    void onNotify(String json);
}
