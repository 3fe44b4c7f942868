// Stand-in for the SMS binding's storage container query spec.
package com.vmware.vim.binding.sms.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class StorageContainerSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String[] containerId;
}
