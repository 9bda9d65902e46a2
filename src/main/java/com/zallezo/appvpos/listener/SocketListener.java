/*
 * Callbacks that SocketManager posts its connect, error and frame events to, on the main thread.
 */
package com.zallezo.appvpos.listener;

public interface SocketListener
{
    void onConnected();

    void onDisconnected();

    void onError(int errorCode, String errorMessage);

    void onMessageReceived(byte[] data);
}
