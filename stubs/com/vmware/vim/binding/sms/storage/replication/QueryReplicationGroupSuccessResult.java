// Stand-in for the SMS binding's successful replication group query.
package com.vmware.vim.binding.sms.storage.replication;


public class QueryReplicationGroupSuccessResult extends GroupOperationResult {

   private static final long serialVersionUID = 1L;

   public GroupInfo rgInfo;
}
