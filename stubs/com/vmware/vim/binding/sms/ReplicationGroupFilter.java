// Stand-in for the SMS binding's filter of a replication group query.
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;

public class ReplicationGroupFilter extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ReplicationGroupId[] groupId;
}
