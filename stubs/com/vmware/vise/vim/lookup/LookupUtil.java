// Stand-in for the lookup service helper: the endpoint of a registration by endpoint type.
package com.vmware.vise.vim.lookup;

import com.vmware.vim.binding.lookup.ServiceRegistration;

public class LookupUtil {

   public static ServiceRegistration.Endpoint getEndpoint(ServiceRegistration.Info registration,
         String endpointType) {
      for (ServiceRegistration.Endpoint endpoint : registration.getServiceEndpoints()) {
         if (endpointType.equals(endpoint.getEndpointType())) {
            return endpoint;
         }
      }
      return null;
   }
}
