// Stand-in for the PAX DAL (device abstraction layer, vendor library, not available): only what the ECR channels and
// PaxReaderManager call.
package com.pax.dal;

import com.pax.dal.entity.ETermInfoKey;

import java.util.Map;

public interface ISys {
    Map<ETermInfoKey, String> getTermInfo();

    void enableUsbPermissionDialog(boolean enable);
}
