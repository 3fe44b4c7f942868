// Stand-in for the SMS binding fault InvalidSession.
package com.vmware.vim.binding.sms.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidSession extends MethodFault {

   private static final long serialVersionUID = 1L;
}
