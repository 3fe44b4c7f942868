/*
 * Subtype of BaseStorageProviderSpec that carries only the inherited provider reference.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vise.core.model.data;

@data
public class ReconnectStorageProviderSpec extends BaseStorageProviderSpec {

   private static final long serialVersionUID = 1L;

}
