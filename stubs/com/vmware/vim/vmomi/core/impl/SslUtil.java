// Stand-in for the VMOMI SSL helper: the SHA-1 thumbprint of a certificate.
package com.vmware.vim.vmomi.core.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class SslUtil {

   /**
    * The SHA-1 digest of the encoded certificate, as upper case hex pairs joined by colons.
    */
   public static String computeCertificateThumbprint(X509Certificate certificate)
         throws NoSuchAlgorithmException, CertificateEncodingException {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
      StringBuilder thumbprint = new StringBuilder();
      for (byte b : digest) {
         thumbprint.append(thumbprint.length() == 0 ? "" : ":").append(String.format("%02X", b));
      }
      return thumbprint.toString();
   }
}
