// Stand-in for the SMS binding fault VsanProvidersResyncFailed.
package com.vmware.vim.binding.sms.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class VsanProvidersResyncFailed extends MethodFault {

   private static final long serialVersionUID = 1L;
}
