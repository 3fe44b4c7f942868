// Stand-in for the platform's keystore of trusted certificates.
package com.vmware.vise.vim.commons.ssl;

import java.security.KeyStore;

public class KeystoreService {

   private final KeyStore _keyStore;

   public KeystoreService(KeyStore keyStore) {
      _keyStore = keyStore;
   }

   public KeyStore getKeyStore() {
      return _keyStore;
   }
}
