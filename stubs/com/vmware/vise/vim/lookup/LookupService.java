// Stand-in for the lookup service client: service registrations by id, and a search by node and type.
package com.vmware.vise.vim.lookup;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.fault.EntryNotFoundFault;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LookupService {

   private final List<ServiceRegistration.Info> _registrations = new ArrayList<>();

   public void register(ServiceRegistration.Info registration) {
      _registrations.add(registration);
   }

   public ServiceRegistration.Info find(String serviceId) throws EntryNotFoundFault {
      for (ServiceRegistration.Info registration : _registrations) {
         if (registration.getServiceId().equals(serviceId)) {
            return registration;
         }
      }
      throw new EntryNotFoundFault("No service registration " + serviceId);
   }

   public ServiceRegistration.Info[] getServiceRegistrationInfos(ServiceRegistration.Filter filter) {
      List<ServiceRegistration.Info> found = new ArrayList<>();
      for (ServiceRegistration.Info registration : _registrations) {
         // A filter field left null matches only registrations whose field is also null, whereas
         // the real lookup service treats an unset filter field as matching any value.
         if (Objects.equals(filter.getNodeId(), registration.getNodeId())
               && Objects.equals(filter.getServiceType(), registration.getServiceType())) {
            found.add(registration);
         }
      }
      return found.toArray(new ServiceRegistration.Info[0]);
   }
}
