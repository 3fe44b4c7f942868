/*
 * Data object whose single field is a string uid.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class StorageProviderUnregisterSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String uid;

}
