// Stand-in for the VMOMI HTTP settings: how the client stand-in trusts an endpoint's certificate.
package com.vmware.vim.vmomi.client.http.impl;

import com.vmware.vise.vim.commons.mks.util.SslThumbprintVerifier;

import java.security.KeyStore;

public class HttpConfigurationImpl {

   private KeyStore _trustStore;

   private SslThumbprintVerifier _thumbprintVerifier;

   public void setTrustStore(KeyStore trustStore) {
      _trustStore = trustStore;
   }

   public KeyStore getTrustStore() {
      return _trustStore;
   }

   public void setThumbprintVerifier(SslThumbprintVerifier thumbprintVerifier) {
      _thumbprintVerifier = thumbprintVerifier;
   }

   public SslThumbprintVerifier getThumbprintVerifier() {
      return _thumbprintVerifier;
   }
}
