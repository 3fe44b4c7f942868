// Stand-in for the SMS binding's provider info that carries the provider's reference.
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ProviderWithProviderInfo extends VasaProviderInfo {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference provider;

   public ManagedObjectReference getProvider() {
      return provider;
   }
}
