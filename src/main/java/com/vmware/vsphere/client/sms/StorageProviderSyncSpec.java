/*
 * Data object naming one storage provider by managed object reference; it has the same field as
 * BaseStorageProviderSpec but does not extend it.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class StorageProviderSyncSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * {@link ManagedObjectReference} of the VasaStorageProvider
    */
   public ManagedObjectReference vasaStorageProvider;
}
