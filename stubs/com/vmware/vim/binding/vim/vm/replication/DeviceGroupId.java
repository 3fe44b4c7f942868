// Stand-in for the vim binding's device group id of a replication group.
package com.vmware.vim.binding.vim.vm.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class DeviceGroupId extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String id;
}
