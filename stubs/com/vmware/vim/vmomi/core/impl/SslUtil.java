// Stand-in for the VMOMI SSL helper: the SHA-1 thumbprint of a certificate.
package com.vmware.vim.vmomi.core.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

public class SslUtil {

   /**
    * The SHA-1 digest of the encoded certificate, as upper case hex pairs joined by colons.
    */
   public static String computeCertificateThumbprint(X509Certificate certificate)
         throws NoSuchAlgorithmException, CertificateEncodingException {
      return HexFormat.ofDelimiter(":").withUpperCase()
            .formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
   }
}
