/*
 * Base data object for an operation on one storage provider, which is picked by its managed object
 * reference; the reconnect and certificate-refresh specs extend it without adding fields.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

@data
public class BaseStorageProviderSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * {@link ManagedObjectReference} of the VasaStorageProvider
    */
   public ManagedObjectReference vasaStorageProvider;
}
