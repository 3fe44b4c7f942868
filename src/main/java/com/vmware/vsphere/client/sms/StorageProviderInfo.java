package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sms.provider.ProviderInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

@data
public class StorageProviderInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * {@link ManagedObjectReference} to the provider
    */
   public ManagedObjectReference provider;

   public ProviderInfo providerInfo;

   /**
    * Marked optional, so it may be null.
    */
   @optional
   public CertificateDetailsInfo certificateDetailsInfo;

   /**
    * Boxed, so it may be null; unboxing it unchecked throws NullPointerException.
    */
   public Boolean isActive;

   /**
    * The VASA version the provider can be upgraded to; null when there is none or it was not
    * queried.
    */
   public String providerVersionForUpgrade;

}
