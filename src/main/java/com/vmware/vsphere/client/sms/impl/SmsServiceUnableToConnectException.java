/*
 * Checked exception that wraps the underlying failure and takes its message from a localized
 * resource, so every instance has the same message.
 */
package com.vmware.vsphere.client.sms.impl;

import com.vmware.vsphere.client.sms.util.SmsUtil;

public class SmsServiceUnableToConnectException extends Exception {

   private static final long serialVersionUID = 1L;

   public SmsServiceUnableToConnectException(Throwable cause) {
      super(SmsUtil.getLocalizedString("error.serviceUnavailable"), cause);
   }
}
