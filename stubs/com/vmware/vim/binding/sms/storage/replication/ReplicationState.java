// Stand-in for the SMS binding's replication group states.
package com.vmware.vim.binding.sms.storage.replication;

public enum ReplicationState {
   TARGET, FAILEDOVER, INTEST
}
