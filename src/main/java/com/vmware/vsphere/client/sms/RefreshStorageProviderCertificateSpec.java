/*
 * Subtype of BaseStorageProviderSpec that adds nothing beyond the inherited provider reference.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vise.core.model.data;

@data
public class RefreshStorageProviderCertificateSpec extends BaseStorageProviderSpec {

   private static final long serialVersionUID = 1L;

}
