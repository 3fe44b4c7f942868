// Stand-in for the SMS binding's storage container.
package com.vmware.vim.binding.sms.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class StorageContainer extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String uuid;

   public String name;

   public String[] providerId;

   public String[] arrayId;
}
