/*
 * Data object holding the parsed details of a certificate: the subject and issuer names, version,
 * kind, validity window and the names of its signature and public-key algorithms.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

import java.util.Date;

@data
public class CertificateDetailsInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String subjectName;
   public String issuerName;
   public int version;
   public String kind;
   public Date validFrom;
   public Date validTo;
   public String algorithmName;
   public String publicKeyAlgorithmName;
}
