/*
 * Groups a vendor id, product id, bcdDevice value, channel count and chip type, all filled in
 * together by the constructor.
 */
package com.zallezo.appvpos.device.usbreader.usbmodule;

class UsbId {
    int mVid;
    int mPid;
    int mBcdDevice;
    int mNumOfChannels;
    FTDICHIPTYPE mType;

    UsbId(int vid, int pid, int bcdDevice, int NumOfChannels, FTDICHIPTYPE type) {
        this.mVid = vid;
        this.mPid = pid;
        this.mBcdDevice = bcdDevice;
        this.mNumOfChannels = NumOfChannels;
        this.mType = type;
    }
}
