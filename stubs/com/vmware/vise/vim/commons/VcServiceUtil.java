// Stand-in for the platform's VC version checks, read from the version of the VC with that guid.
package com.vmware.vise.vim.commons;

import com.vmware.vise.vim.commons.vcservice.VcService;

public class VcServiceUtil {

   public static boolean is65VcOrLaterByServerGuid(String serverGuid) {
      return isVersionOrLater(serverGuid, 6, 5, false);
   }

   public static boolean is66VcOrLaterByServerGuid(String serverGuid) {
      return isVersionOrLater(serverGuid, 6, 6, false);
   }

   /**
    * @param valueIfUnknown the answer for a VC that is unknown or has no version
    */
   public static boolean is68VcOrLaterByServerGuid(String serverGuid, boolean valueIfUnknown) {
      return isVersionOrLater(serverGuid, 6, 8, valueIfUnknown);
   }

   private static boolean isVersionOrLater(String serverGuid, int major, int minor,
         boolean valueIfUnknown) {
      VcService vcService = VimSessionUtil.getService(serverGuid, null);
      if (vcService == null || vcService.getVersion() == null) {
         return valueIfUnknown;
      }
      String[] version = vcService.getVersion().split("\\.");
      int vcMajor = Integer.parseInt(version[0]);
      int vcMinor = version.length > 1 ? Integer.parseInt(version[1]) : 0;
      return vcMajor > major || (vcMajor == major && vcMinor >= minor);
   }
}
