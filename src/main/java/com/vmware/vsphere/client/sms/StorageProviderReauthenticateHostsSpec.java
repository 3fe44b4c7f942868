package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Adds no fields; the hosts of the target VC are re-authenticated.
 */
@data
public class StorageProviderReauthenticateHostsSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

}
