// Stand-in for the SMS binding's spec of a VASA provider registration; certificate is Base64 DER.
package com.vmware.vim.binding.sms.provider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class VasaProviderSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String name;

   public String url;

   public String username;

   public String password;

   public String certificate;
}
