// Stand-in for the SMS binding fault CertificateNotTrusted: carries the provider certificate as Base64 DER.
package com.vmware.vim.binding.sms.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class CertificateNotTrusted extends MethodFault {

   private static final long serialVersionUID = 1L;

   public String certificate;

   public CertificateNotTrusted(String certificate) {
      this.certificate = certificate;
   }

   public String getCertificate() {
      return certificate;
   }
}
