package com.pax.ecradapter.ecrcore;

import android.os.Binder;

import java.util.ArrayList;
import java.util.List;

public class ECRAdapterBinder extends Binder {

    private List<ECRAdapterServer> ecrAdapterServerList = new ArrayList<>();
    private ECRAdapterServer ecrAdapterServer;
    /**
     * Static, so each new binder replaces the service seen through every binder.
     */
    public static ECRAdapterService mService;

    public ECRAdapterBinder(ECRAdapterService service) {
        mService = service;
    }

    /**
     * 添加server
     * Adds a server and returns its index, which serves as the serverId
     *
     * @param ecrAdapterServer
     * @return the serverId of the added server
     */
    public int addEcrAdapterServer(ECRAdapterServer ecrAdapterServer) {
        // indexOf finds the first equal entry, so adding the same server twice returns the earlier
        // index.
        ecrAdapterServerList.add(ecrAdapterServer);
        return ecrAdapterServerList.indexOf(ecrAdapterServer);
    }

    /**
     * Stops the server with the given serverId and clears its slot in the list
     *
     * @param serverId
     */
    void deleteEcrAdapterServer(int serverId) {
        // Ids at or past the list size are ignored.
        if (ecrAdapterServerList.size() > serverId && ecrAdapterServerList.get(serverId) != null) {
            ecrAdapterServerList.get(serverId).stop();
            // The slot is cleared rather than removed, so ids of later servers stay valid.
            ecrAdapterServerList.set(serverId, null);
        }
    }

    /**
     * Channel establishes a connection / listener
     *
     * @param serverId
     */
    public void start(int serverId) {
        if (ecrAdapterServerList != null && ecrAdapterServerList.size() > serverId) {
            ecrAdapterServer = ecrAdapterServerList.get(serverId);
            if (ecrAdapterServer != null) {
                ecrAdapterServer.start();
            }
        }
    }

    /**
     * Acts on serverId 0, the first server added.
     */
    public void start() {
        start(0);
    }

    /**
     * Channel to stop connected / listeners
     *
     * @param serverId
     */
    public void stop(int serverId) {
        if (ecrAdapterServerList != null && ecrAdapterServerList.size() > serverId) {
            ecrAdapterServer = ecrAdapterServerList.get(serverId);
            if (ecrAdapterServer != null) {
                ecrAdapterServer.stop();
            }
        }
    }

    /**
     * Interface user application direct to ECRAdapterService
     *
     * @param serverId
     * @param message
     * @param clientCallback
     */
    public void fireChannelWrite(int serverId, Object message, ECRAdapterServer.ClientCallback clientCallback) {
        if (ecrAdapterServerList != null && ecrAdapterServerList.size() > serverId) {
            ecrAdapterServer = ecrAdapterServerList.get(serverId);
            if (ecrAdapterServer != null) {
                ecrAdapterServer.fireChannelWrite(message, clientCallback);
            }
        }
    }

    /**
     * View the connection
     *
     * @return whether the server with the given serverId is connected
     */
    public boolean isConnected(int serverId) {
        if (ecrAdapterServerList != null && ecrAdapterServerList.size() > serverId) {
            ecrAdapterServer = ecrAdapterServerList.get(serverId);
            if (ecrAdapterServer != null) {
                return ecrAdapterServer.isConnected();
            }
        }
        // Also false when the id is out of range or the entry is null.
        return false;
    }


}
