// Stand-in for the SMS binding's target replication group info.
package com.vmware.vim.binding.sms.storage.replication;


public class TargetGroupInfo extends GroupInfo {

   private static final long serialVersionUID = 1L;

   public String state;
}
