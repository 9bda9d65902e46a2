// Stand-in for the PAX DAL (device abstraction layer, vendor library, not available): only what the ECR channels call.
package com.pax.dal.entity;

public class UartParam {
    private String attr;
    private EUartPort port;

    public void setAttr(String attr) {
        this.attr = attr;
    }

    public void setPort(EUartPort port) {
        this.port = port;
    }

    public EUartPort getPort() {
        return port;
    }
}
