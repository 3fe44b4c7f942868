// Stand-in for the SMS binding's failed replication group operation.
package com.vmware.vim.binding.sms.storage.replication;

import com.vmware.vim.binding.vmodl.MethodFault;

public class GroupErrorResult extends GroupOperationResult {

   private static final long serialVersionUID = 1L;

   public MethodFault[] error;
}
