package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Raw certificate bytes and thumbprint travel with the parsed details, which stay null until set.
 */
@data
public class CertificateInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * SSL thumbprint associated with the certificate
    */
   public String sslThumbprint;

   /**
    * SSL certificate bytes
    */
   public byte[] certificate;

   /**
    * Details of the certificate
    */
   public CertificateDetailsInfo details;
}
