// Stand-in for the PAX DAL (device abstraction layer, vendor library, not available): only what the ECR channels and
// PaxReaderManager call.
package com.pax.dal;

public interface IDAL {
    ICommManager getCommManager();

    ISys getSys();
}
