package com.vmware.vsphere.client.context;

import com.vmware.vise.vim.commons.vmomi.request.ManagedObjectContextHandler;

import java.util.Map;

/**
 * Puts the VC session cookie into the context of each request, so that the request rides on
 * the user's VC session.
 */
public class VcSessionCookieContextProvider implements ManagedObjectContextHandler {

   private static final String VC_SESSION_COOKIE_KEY = "vcSessionCookie";

   private final String _sessionCookie;

   public VcSessionCookieContextProvider(String sessionCookie) {
      _sessionCookie = sessionCookie;
   }

   public void addContext(Map<String, String> requestContext) {
      requestContext.put(VC_SESSION_COOKIE_KEY, _sessionCookie);
   }
}
