// Stand-in for the SMS binding's storage provider, served by the client stand-in.
package com.vmware.vim.binding.sms.provider;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface Provider extends ManagedObject {

   void queryProviderInfo(BlockingFuture<ProviderInfo> future);
}
