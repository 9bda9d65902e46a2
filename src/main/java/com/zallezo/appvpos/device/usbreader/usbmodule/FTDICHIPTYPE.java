/*
 * Enumerates chip-type tags for UsbId, including CDC and a NONE value.
 */
package com.zallezo.appvpos.device.usbreader.usbmodule;

enum FTDICHIPTYPE {
    FT232RL,
    FT2232C,
    FT232H,
    FT2232D,
    FT2232HL,
    FT4232HL,
    FT230X,
    CDC,
    NONE;
}
