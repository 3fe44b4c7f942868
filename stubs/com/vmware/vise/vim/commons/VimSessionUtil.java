// Stand-in for the platform's VC services by guid and its linked VC group registry.
package com.vmware.vise.vim.commons;

import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

public class VimSessionUtil {

   private static final Map<String, VcService> _vcServices = new ConcurrentHashMap<>();

   private static volatile LinkedVcGroupRegistry _linkedVcGroupRegistry;

   public static void setLinkedVcGroupRegistry(LinkedVcGroupRegistry linkedVcGroupRegistry) {
      _linkedVcGroupRegistry = linkedVcGroupRegistry;
   }

   public static LinkedVcGroupRegistry getLinkedVcGroupRegistry() {
      return _linkedVcGroupRegistry;
   }

   public static void addService(VcService vcService) {
      _vcServices.put(vcService.getServiceGuid(), vcService);
   }

   public static void clearServices() {
      _vcServices.clear();
   }

   /**
    * The VC of that guid, or null; every client sees the same VCs.
    */
   public static VcService getService(String serviceGuid, HttpSession session) {
      return serviceGuid == null ? null : _vcServices.get(serviceGuid);
   }
}
