// Stand-in for the SMS binding's result of a replication group operation.
package com.vmware.vim.binding.sms.storage.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class GroupOperationResult extends DataObjectImpl {

   private static final long serialVersionUID = 1L;
}
