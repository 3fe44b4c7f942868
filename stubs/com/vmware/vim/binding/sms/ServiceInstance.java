// Stand-in for the SMS binding's service instance, served by the client stand-in.
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface ServiceInstance extends ManagedObject {

   void queryAboutInfo(BlockingFuture<AboutInfo> future);

   void queryStorageManager(BlockingFuture<ManagedObjectReference> future);
}
