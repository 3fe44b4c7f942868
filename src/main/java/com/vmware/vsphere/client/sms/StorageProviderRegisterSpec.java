/*
 * Data object carrying the inputs for registering a provider: display name, URL, credentials and
 * raw certificate bytes.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class StorageProviderRegisterSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String providerName;

   public String providerUrl;

   public String username;

   public String password;

   public byte[] certificate;

}
