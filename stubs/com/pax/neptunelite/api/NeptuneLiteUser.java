// Stand-in for PAX NeptuneLite (vendor library, not available), the entry to the DAL of a PAX terminal. This host is
// not a PAX terminal, so there is no DAL to hand out.
package com.pax.neptunelite.api;

import android.content.Context;

import com.pax.dal.IDAL;

public class NeptuneLiteUser {
    private static final NeptuneLiteUser INSTANCE = new NeptuneLiteUser();

    public static NeptuneLiteUser getInstance() {
        return INSTANCE;
    }

    /**
     * @throws Exception always: no PAX terminal service here
     */
    public IDAL getDal(Context context) throws Exception {
        throw new Exception("not a PAX terminal");
    }
}
