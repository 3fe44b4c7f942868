// Stand-in for the lookup service binding's registrations, their types, endpoints and search filter.
package com.vmware.vim.binding.lookup;

import java.net.URI;
import java.util.Objects;

public class ServiceRegistration {

   public static class ServiceType {
      private final String _product;
      private final String _type;

      public ServiceType(String product, String type) {
         _product = product;
         _type = type;
      }

      @Override
      public boolean equals(Object other) {
         return other instanceof ServiceType && _product.equals(((ServiceType) other)._product)
               && _type.equals(((ServiceType) other)._type);
      }

      @Override
      public int hashCode() {
         return Objects.hash(_product, _type);
      }
   }

   public static class Endpoint {
      private final URI _url;
      private final String _endpointType;

      public Endpoint(URI url, String endpointType) {
         _url = url;
         _endpointType = endpointType;
      }

      public URI getUrl() {
         return _url;
      }

      public String getEndpointType() {
         return _endpointType;
      }
   }

   public static class Info {
      private final String _serviceId;
      private final String _nodeId;
      private final ServiceType _serviceType;
      private final Endpoint[] _serviceEndpoints;

      public Info(String serviceId, String nodeId, ServiceType serviceType,
            Endpoint... serviceEndpoints) {
         _serviceId = serviceId;
         _nodeId = nodeId;
         _serviceType = serviceType;
         _serviceEndpoints = serviceEndpoints;
      }

      public String getServiceId() {
         return _serviceId;
      }

      public String getNodeId() {
         return _nodeId;
      }

      public ServiceType getServiceType() {
         return _serviceType;
      }

      public Endpoint[] getServiceEndpoints() {
         return _serviceEndpoints;
      }
   }

   /**
    * The lab has one SSO domain, so searchAllSsoDomains changes nothing.
    */
   public static class Filter {
      private String _nodeId;
      private ServiceType _serviceType;

      public void setNodeId(String nodeId) {
         _nodeId = nodeId;
      }

      public String getNodeId() {
         return _nodeId;
      }

      public void setServiceType(ServiceType serviceType) {
         _serviceType = serviceType;
      }

      public ServiceType getServiceType() {
         return _serviceType;
      }

      /**
       * This stub drops the flag and keeps no value for it, unlike the lookup service binding,
       * whose filter stores it and sends it with the search.
       */
      public void setSearchAllSsoDomains(boolean searchAllSsoDomains) {
      }
   }
}
