package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sms.provider.VasaProviderUpgradeSpec;
import com.vmware.vise.core.model.data;

@data
public class StorageProviderUpgradeSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * The uid of the provider to upgrade and the credentials of the provider.
    */
   public VasaProviderUpgradeSpec upgradeSpec;
}
