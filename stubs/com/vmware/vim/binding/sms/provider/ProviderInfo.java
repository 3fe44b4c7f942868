// Stand-in for the SMS binding's info of a storage provider.
package com.vmware.vim.binding.sms.provider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ProviderInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String uid;

   public String name;
}
