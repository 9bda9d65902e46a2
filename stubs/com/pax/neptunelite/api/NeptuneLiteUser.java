// Stand-in for PAX NeptuneLite (vendor library, not available), the entry to the DAL of a PAX terminal. It hands out
// DalStandIn, one for the process.
package com.pax.neptunelite.api;

import android.content.Context;

import com.pax.dal.IDAL;

public class NeptuneLiteUser {
    private static final NeptuneLiteUser INSTANCE = new NeptuneLiteUser();
    private DalStandIn dal;

    public static NeptuneLiteUser getInstance() {
        return INSTANCE;
    }

    public synchronized IDAL getDal(Context context) {
        if (dal == null) dal = new DalStandIn();
        return dal;
    }
}
