// Stand-in for the SMS binding's source replication group info.
package com.vmware.vim.binding.sms.storage.replication;


public class SourceGroupInfo extends GroupInfo {

   private static final long serialVersionUID = 1L;

   public String name;

   public String description;
}
