// Stand-in for the platform's check of a server certificate against a known SHA-1 thumbprint.
package com.vmware.vise.vim.commons.mks.util;

public class SslThumbprintVerifier {

   private String _thumbprint;

   public void setThumbprint(String thumbprint) {
      _thumbprint = thumbprint;
   }

   public boolean verify(String thumbprint) {
      return _thumbprint != null && _thumbprint.equalsIgnoreCase(thumbprint);
   }
}
