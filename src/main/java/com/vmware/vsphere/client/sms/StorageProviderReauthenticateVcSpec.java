package com.vmware.vsphere.client.sms;

import com.vmware.vise.core.model.data;

/**
 * The provider comes from the base reference; the credentials are the ones its VC client uses.
 */
@data
public class StorageProviderReauthenticateVcSpec extends BaseStorageProviderSpec {

   private static final long serialVersionUID = 1L;

   public String username;

   public String password;
}
