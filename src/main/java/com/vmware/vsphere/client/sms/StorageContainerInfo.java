/*
 * Data object that gathers one storage container together with its capacity, its vVol datastore
 * info, and arrays of host references, provider infos and storage arrays.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sms.provider.ProviderInfo;
import com.vmware.vim.binding.sms.storage.StorageArray;
import com.vmware.vim.binding.sms.storage.StorageContainer;
import com.vmware.vim.binding.vim.host.VvolDatastoreInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class StorageContainerInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public StorageContainer storageContainer;

   public long capacity;

   public VvolDatastoreInfo datastoreInfo;

   /**
    * Hosts are held as managed object references, not as resolved objects.
    */
   public ManagedObjectReference[] hosts;

   public ProviderInfo[] providerInfo;

   public StorageArray[] storageArray;

}
