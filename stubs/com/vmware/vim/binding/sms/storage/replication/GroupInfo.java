// Stand-in for the SMS binding's replication group info.
package com.vmware.vim.binding.sms.storage.replication;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

public class GroupInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ReplicationGroupId groupId;
}
