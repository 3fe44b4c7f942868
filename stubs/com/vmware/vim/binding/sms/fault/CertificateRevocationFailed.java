// Stand-in for the SMS binding fault CertificateRevocationFailed.
package com.vmware.vim.binding.sms.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class CertificateRevocationFailed extends MethodFault {

   private static final long serialVersionUID = 1L;
}
