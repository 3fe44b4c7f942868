// Stand-in for the SMS binding's version that a provider can be upgraded to.
package com.vmware.vim.binding.sms.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ProviderVersionForUpgradeResult extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String providerUid;

   public String version;
}
