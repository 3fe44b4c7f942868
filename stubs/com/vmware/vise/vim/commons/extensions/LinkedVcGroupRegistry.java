// Stand-in for the platform's registry of linked VC groups, with the group the platform started with.
package com.vmware.vise.vim.commons.extensions;

import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

public class LinkedVcGroupRegistry {

   private final Utils _utils;

   public LinkedVcGroupRegistry(LinkedVcGroup... startupLinkedVcGroups) {
      _utils = new Utils(startupLinkedVcGroups);
   }

   public Utils getUtils() {
      return _utils;
   }

   public static class Utils {
      private final LinkedVcGroup[] _startupLinkedVcGroups;

      private Utils(LinkedVcGroup[] startupLinkedVcGroups) {
         _startupLinkedVcGroups = startupLinkedVcGroups;
      }

      public LinkedVcGroup[] getStartupLinkedVcGroups() {
         return _startupLinkedVcGroups;
      }
   }
}
