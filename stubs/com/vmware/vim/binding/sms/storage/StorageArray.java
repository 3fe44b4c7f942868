// Stand-in for the SMS binding's storage array.
package com.vmware.vim.binding.sms.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class StorageArray extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String uuid;

   public String name;
}
