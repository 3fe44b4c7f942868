package com.vmware.vsphere.client.sms.util;

import com.vmware.vim.binding.lookup.fault.EntryNotFoundFault;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;
import com.vmware.vsphere.client.sms.SmsService;
import com.vmware.vsphere.client.sms.impl.SmsServiceUnableToConnectException;
import com.vmware.vsphere.client.sms.impl.LocationLookupException;
import com.vmware.vsphere.client.sms.impl.SmsServiceFactory;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Session utilities for SMS services
 *
 */
public class SmsSessionUtil extends SessionUtil {
    
    private static final String SMS_SERVICE_MAP =
            "com.vmware.vsphere.client.sms.util.SMS_SERVICE_MAP";
    private static final String SMS_SYNC_OBJ_KEY =
            "com.vmware.vsphere.client.sms.util.SMS_SYNC_OBJ_KEY";

    /**
     * Returns an instance of the requested {@link SmsService} connecting to it if
     * necessary.
     * 
     * @param serviceGuid - The GUID of the VC service
     * @param serviceFactory  - The SMS service factory
     * @return
     * @throws SmsServiceUnableToConnectException 
     * @throws LocationLookupException 
     * @throws EntryNotFoundFault
     */
    public static SmsService getService(String serviceGuid, SmsServiceFactory serviceFactory)
        throws LocationLookupException, SmsServiceUnableToConnectException, EntryNotFoundFault {
        
        return getService(serviceGuid, null, serviceFactory);
    }

    /**
     * Returns an instance of the requested {@link SmsService} connecting to it if
     * necessary.
     * 
     * @param serviceGuid - The GUID of the VC service
     * @param session - The associated http session, null if the current session
     * should be used.
     * @param serviceFactory  - The SMS service factory
     * @return
     * @throws SmsServiceUnableToConnectException 
     * @throws LocationLookupException 
     * @throws EntryNotFoundFault
     */
    public static SmsService getService(String serviceGuid, HttpSession session,
            SmsServiceFactory serviceFactory)
        throws LocationLookupException, SmsServiceUnableToConnectException, EntryNotFoundFault {
        
        VcService vcService = VimSessionUtil.getService(serviceGuid, session);
        // Returns null, not an exception, when the VC is unknown or has no connection info.
        // Callers must handle a null service.
        String smsServiceKey = getSmsServiceKey(vcService);
        if (smsServiceKey == null) {
            return null;
        }
        
        Map<String, SmsService> serviceMap = null;
        Object syncObject = getSyncObject(SMS_SYNC_OBJ_KEY, session);
        // The lock is held only around cache access. connectSmsService runs outside it so a slow
        // connect does not hold up other lookups in the session. Two concurrent misses for the
        // same key both connect, and the later put keeps its instance.
        synchronized (syncObject) {
            serviceMap = getSmsServiceMap(session);

            Object smsService = serviceMap.get(smsServiceKey);
            // instanceof also covers a missing key, since get returns null.
            if (smsService instanceof SmsService) {
                return (SmsService) smsService;
            }
        }

        SmsService smsService = serviceFactory.connectSmsService(vcService);

        synchronized (syncObject) {
            serviceMap.put(smsServiceKey, smsService);
        }

        return smsService;
    }

    private static String getSmsServiceKey(VcService vcService) {
        if (vcService == null) {
            return null;
        }

        VcServiceConnectionInfo connectionInfo = vcService.getConnectionInfo();
        if (connectionInfo == null) {
            return null;
        }

        // Key format is "guid:cookie". Because it includes the cookie, a fresh VC login gets a new
        // entry instead of a client bound to the old session.
        return vcService.getServiceGuid() + ":" + connectionInfo.getSessionCookie();
    }

    /**
     * Logs out every cached SMS service stored under the given client id. There is nothing to do
     * when that client never created a map or the map is empty.
     */
    public static void logoutAllSmsServices(String clientId) {
        Map<String, SmsService> serviceMap = (Map<String, SmsService>) SessionUtil.getData(SMS_SERVICE_MAP, clientId);
        if (serviceMap == null || serviceMap.isEmpty()) {
            return;
        }

        for (SmsService smsService : serviceMap.values()) {
            smsService.logout();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, SmsService> getSmsServiceMap(HttpSession session) {
        Map<String, SmsService> serviceMap = (Map<String, SmsService>) (session == null
                ? SessionUtil.getData(SMS_SERVICE_MAP) : session.getAttribute(SMS_SERVICE_MAP));
        // The map is created lazily and stored on first use, in the given session or else the
        // current one, so later calls in the same session share it.
        if (serviceMap == null) {
            serviceMap = new HashMap<String, SmsService>();
            if (session == null) {
                SessionUtil.setData(SMS_SERVICE_MAP, serviceMap);
            } else {
                session.setAttribute(SMS_SERVICE_MAP, serviceMap);
            }
        }
        return serviceMap;
    }
}
