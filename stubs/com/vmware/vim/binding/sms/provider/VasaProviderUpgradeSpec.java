// Stand-in for the SMS binding's spec of a VASA provider upgrade.
package com.vmware.vim.binding.sms.provider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class VasaProviderUpgradeSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String providerUid;

   public String username;

   public String password;
}
