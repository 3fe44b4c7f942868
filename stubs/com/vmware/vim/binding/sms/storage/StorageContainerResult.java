// Stand-in for the SMS binding's storage container query result.
package com.vmware.vim.binding.sms.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sms.provider.ProviderInfo;

public class StorageContainerResult extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public StorageContainer[] storageContainer;

   public ProviderInfo[] providerInfo;
}
