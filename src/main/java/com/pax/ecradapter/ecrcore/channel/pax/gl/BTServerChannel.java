/*
 * Accepts incoming Bluetooth connections through a GL comm server. When a peer connects, the new
 * IComm and the peer's address are passed to onConnect of the channel held by the static
 * ecrBuilder, which starts reading on it. isConnected reports true only when the base comm is
 * connected and the default adapter is enabled. stop stops the base channel and then the GL server
 * and forgets it.
 */
package com.pax.ecradapter.ecrcore.channel.pax.gl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.channel.Channel;
import com.pax.ecradapter.ecrcore.utils.LogUtil;
import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.IServer;

public class BTServerChannel extends GLCommChannel {
    private static final String TAG = "BTServerChannel";
    private IServer server;
    /**
     * Static, so it is shared by every instance, and the last non-null builder given to any
     * instance wins.
     */
    static ECRAdapterServer.Builder ecrBuilder;
    BluetoothAdapter mBluetoothAdapter;

    public BTServerChannel(final ECRAdapterServer.Builder builder) {
        super(builder);
    }

    @Override
    public void setBuilder(ECRAdapterServer.Builder builder) {
        // A null builder is ignored, so the previous static builder and flags stay.
        if (null != builder) {
            super.setBuilder(builder);
            isClient = false;
            ecrBuilder = builder;
        }
    }

    @Override
    public void start() {
        // Without a PaxGLComm from the builder, start creates no server.
        if (paxGLComm != null) {
            server = paxGLComm.getBtServer(1000, new IServer.IBtServerListener() {
                @Override
                public void onStarted() {
                    LogUtil.i(TAG, "onStarted");
                }

                @Override
                public void onPeerConnected(IComm comm, BluetoothSocket socket) {
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Stays empty when the socket or its remote device is null.
                    String address = "";
                    if (socket != null) {
                        BluetoothDevice remoteDevice = socket.getRemoteDevice();
                        if (remoteDevice != null) {
                            address = remoteDevice.getAddress();
                        }
                    }
                    // The comm is handed to whichever channel the shared builder holds, which need
                    // not be this instance. If that channel is not a GLCommChannel, the connection
                    // is dropped without notice.
                    Channel channel = ecrBuilder.getChannel();
                    if(channel instanceof GLCommChannel){
                        ((GLCommChannel) channel).onConnect(comm, address);
                    }
                }

                @Override
                public void onShuttingDown() {
                    LogUtil.i(TAG, "onShuttingDown");
                }

                @Override
                public void onStopped() {
                    LogUtil.i(TAG, "EServerError onStopped");
                }

                @Override
                public void onError(IServer.EServerError eServerError) {
                    LogUtil.i(TAG, "EServerError : " + eServerError);
                }
            });

            if (server != null) {
                server.start();
            }
        }
    }

    @Override
    public boolean isConnected() {
        boolean isConnected = super.isConnected();
        if (isConnected) {
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }

            // A connected comm still counts as disconnected when no adapter exists or Bluetooth is
            // off.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void stop() {
        super.stop();
        if (server != null) {
            server.stop();
            // Clearing the reference makes a second stop skip the server.
            server = null;
        }
    }
}
