// Stand-in for the SMS binding's about info of a storage management service.
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class AboutInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String name;

   public String fullName;

   public String vendor;

   public String apiVersion;

   public String instanceUuid;
}
