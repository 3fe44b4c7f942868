// Stand-in for the SMS binding's task, served by the client stand-in.
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface Task extends ManagedObject {

   void queryInfo(BlockingFuture<TaskInfo> future);
}
