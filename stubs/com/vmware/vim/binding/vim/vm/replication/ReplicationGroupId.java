// Stand-in for the vim binding's replication group id.
package com.vmware.vim.binding.vim.vm.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ReplicationGroupId extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public DeviceGroupId deviceGroupId;
}
