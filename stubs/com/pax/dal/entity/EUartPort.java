// Stand-in for the PAX DAL (device abstraction layer, vendor library, not available): only what the ECR channels call.
package com.pax.dal.entity;

public enum EUartPort {COM1, COM2, USBDEV}
