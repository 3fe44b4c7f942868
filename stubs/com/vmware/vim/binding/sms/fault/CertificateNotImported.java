// Stand-in for the SMS binding fault CertificateNotImported.
package com.vmware.vim.binding.sms.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class CertificateNotImported extends MethodFault {

   private static final long serialVersionUID = 1L;
}
