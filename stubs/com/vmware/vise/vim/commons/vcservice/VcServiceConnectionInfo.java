// Stand-in for the platform's connection to a VC: the session cookie of its current login.
package com.vmware.vise.vim.commons.vcservice;

public class VcServiceConnectionInfo {

   private volatile String _sessionCookie;

   public VcServiceConnectionInfo(String sessionCookie) {
      _sessionCookie = sessionCookie;
   }

   public String getSessionCookie() {
      return _sessionCookie;
   }

   /**
    * A new login to the VC.
    */
   public void setSessionCookie(String sessionCookie) {
      _sessionCookie = sessionCookie;
   }
}
