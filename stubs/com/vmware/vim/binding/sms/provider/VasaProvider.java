// Stand-in for the SMS binding's VASA provider, served by the client stand-in.
package com.vmware.vim.binding.sms.provider;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface VasaProvider extends Provider {

   void sync(String arrayId, BlockingFuture<ManagedObjectReference> future);

   void reconnect(BlockingFuture<ManagedObjectReference> future);

   void refreshCertificate(BlockingFuture<ManagedObjectReference> future);

   void refreshVcClientAuthentication(String username, String password,
         BlockingFuture<ManagedObjectReference> future);
}
