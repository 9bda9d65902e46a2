// Stand-in for the PAX DAL (device abstraction layer, vendor library, not available): only what the ECR channels call.
package com.pax.dal;

import com.pax.dal.entity.UartParam;

public interface ICommManager {
    IComm getUartComm(UartParam param);
}
