// Stand-in for the platform's VC service: guid, URL, version, thumbprint and connection.
package com.vmware.vise.vim.commons.vcservice;

public class VcService {

   private final String _serviceGuid;
   private final String _serviceUrl;
   private final String _version;
   private final String _thumbprint;
   private final VcServiceConnectionInfo _connectionInfo;

   public VcService(String serviceGuid, String serviceUrl, String version, String thumbprint,
         VcServiceConnectionInfo connectionInfo) {
      _serviceGuid = serviceGuid;
      _serviceUrl = serviceUrl;
      _version = version;
      _thumbprint = thumbprint;
      _connectionInfo = connectionInfo;
   }

   public String getServiceGuid() {
      return _serviceGuid;
   }

   public String getServiceUrl() {
      return _serviceUrl;
   }

   public String getVersion() {
      return _version;
   }

   public String getThumbprint() {
      return _thumbprint;
   }

   public VcServiceConnectionInfo getConnectionInfo() {
      return _connectionInfo;
   }
}
