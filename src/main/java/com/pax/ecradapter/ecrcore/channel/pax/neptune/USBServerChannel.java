/*
 * Serial-style channel over the USB device port, using the builder's USB port when set and USBDEV
 * otherwise.
 */
package com.pax.ecradapter.ecrcore.channel.pax.neptune;

import com.pax.dal.entity.EUartPort;
import com.pax.ecradapter.ecrcore.ECRAdapterServer;

/**
 * usb通道Server
 */
public class USBServerChannel extends NeptuneChannel {
    public USBServerChannel(ECRAdapterServer.Builder builder) {
        super(builder.getUsbCommPort() == null ? EUartPort.USBDEV : builder.getUsbCommPort(), builder);
    }
}
