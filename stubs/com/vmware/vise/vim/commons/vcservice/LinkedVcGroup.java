// Stand-in for the platform's group of linked VCs.
package com.vmware.vise.vim.commons.vcservice;

public class LinkedVcGroup {

   private final VcService[] _vcServices;

   public LinkedVcGroup(VcService... vcServices) {
      _vcServices = vcServices;
   }

   public VcService getVcService(String serviceGuid) {
      for (VcService vcService : _vcServices) {
         if (vcService.getServiceGuid().equals(serviceGuid)) {
            return vcService;
         }
      }
      return null;
   }
}
