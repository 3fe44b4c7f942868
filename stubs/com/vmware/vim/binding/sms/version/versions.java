// Stand-in for the SMS binding's version classes, which the client stand-in takes and does not check.
package com.vmware.vim.binding.sms.version;

public class versions {

   public static final Class<?> SMS_VERSION_NEWEST = version7.class;

   public interface version7 {
   }

   public interface version6 {
   }
}
