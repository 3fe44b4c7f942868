// Stand-in for the platform's listener of ended client sessions (see SessionUtil.endSession).
package com.vmware.vise.security;

public interface ClientSessionEndListener {

   void sessionEnded(String clientId);
}
