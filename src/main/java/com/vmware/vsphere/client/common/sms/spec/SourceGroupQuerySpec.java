package com.vmware.vsphere.client.common.sms.spec;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vise.core.model.data;

/**
 * The replication groups whose source group info is asked for.
 */
@data
public class SourceGroupQuerySpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public ReplicationGroupId[] replicationGroupIds;
}
