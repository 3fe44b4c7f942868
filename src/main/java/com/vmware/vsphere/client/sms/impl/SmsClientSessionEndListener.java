/*
 * Ends a client's SMS sessions when its vCenter session ends, by passing the client id to
 * SmsSessionUtil.logoutAllSmsServices.
 */
package com.vmware.vsphere.client.sms.impl;

import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vsphere.client.sms.util.SmsSessionUtil;

/**
 * Listener informing that vCenter session
 * has ended.
 */
public class SmsClientSessionEndListener implements ClientSessionEndListener {
   public void sessionEnded(final String clientId) {
      SmsSessionUtil.logoutAllSmsServices(clientId);
   }
}
