package com.vmware.vsphere.client.sms.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.fault.EntryNotFoundFault;
import com.vmware.vim.binding.sms.StorageManager;
import com.vmware.vim.binding.sms.version.versions;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.mks.util.SslThumbprintVerifier;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vmomi.request.DelegatingRequestContextProvider;
import com.vmware.vise.vim.commons.vmomi.request.ManagedObjectContextHandler;
import com.vmware.vise.vim.commons.vmomi.request.OpIdContextHandler;
import com.vmware.vise.vim.commons.vmomi.response.ResultInterceptorImpl;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.lookup.LookupUtil;
import com.vmware.vsphere.client.context.VcSessionCookieContextProvider;
import com.vmware.vsphere.client.sms.SmsService;
import com.vmware.vsphere.client.sms.impl.SmsServiceUnableToConnectException;
import com.vmware.vsphere.client.sms.util.SmsServiceLocationLookup;

import java.net.URI;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory class for creating {@link SmsService} instances 
 */
public class SmsServiceFactory {

   private static final Log _logger = LogFactory
         .getLog(SmsServiceFactory.class);

   // SMS version class
   private Class<?> _versionClass;

   // Package defining the vmodl types, loaded in the init method.
   private String _vmodlPackage;

   // Thread pool executor for the VMOMI client
   private ThreadPoolExecutor _threadPoolExecutor;

   // The keystore service to manage the VC certificates
   private KeystoreService _keystoreService;

   // The lookup service client
   private LookupService _lookupService;

   // The sidecar service when constructing the URIs
   private SidecarUrlService _sidecarUrlService;

   /**
    * The class with the version information, this class will be used to
    * check if the service can handle the specified version.
    * 
    * @param versionClass
    */
   public void setVersionClass(Class<?> versionClass) {
      _versionClass = versionClass;
   }

   /**
    * Sets the package that defines the vmodl types. It is needed
    * by the VMOMI client to identify the data that is being passed.
    * 
    * @param vmodlPackage
    */
   public void setVmodlPackage(String vmodlPackage) {
      _vmodlPackage = vmodlPackage;
   }

   /**
    * Set the thread pool executor to be used by the VMOMI client
    * 
    * @param executor
    */
   public void setThreadPoolExecutor(ThreadPoolExecutor executor) {
      _threadPoolExecutor = executor;
   }

   /**
    * Sets a reference to the KeystoreService
    * @param keystoreService
    */
   public void setKeystoreService(KeystoreService keystoreService) {
      _keystoreService = keystoreService;
   }   

   /**
    * Sets the lookup service client
    * @param lookupService
    */
   public void setLookupService(LookupService lookupService) {
      _lookupService = lookupService;
   }
   
   /**
    * Sets the sidecar service to be used when constructing the URIs
    * @param sidecarUrlService
    */
   public void setSidecarUrlService(SidecarUrlService sidecarUrlService) {
      _sidecarUrlService = sidecarUrlService;
   }
   
   /**
    * Initialize the factory
    * @throws Exception 
    */
   public void init() throws Exception {
      // Inject the current bundle ClassLoader into VMOMI
      ClassLoader bundleClassLoader = StorageManager.class.getClassLoader();
      // The caller's context class loader is saved so the finally block can put it back.
      // VmodlContext resolves the vmodl package through the thread context loader, so that loader
      // must be the bundle holding the SMS bindings while initContext runs.
      ClassLoader currentLoader = Thread.currentThread()
            .getContextClassLoader();
      // If the context was already loaded by an earlier init or another component, this is logged
      // and treated as success. Any other failure still propagates out of init.
      try {
         // Set the currentThread's context ClassLoader to bundle Classloader
         Thread.currentThread().setContextClassLoader(bundleClassLoader);
         // Initializing VmodlContext with managed object SDK
         VmodlContext.initContext(new String[] {_vmodlPackage});
      } catch (VmodlAlreadyLoadedException e) {
         _logger.info("The VmodlContext is already loaded.");
      }finally{
         // recover the original ClassLoader
         Thread.currentThread().setContextClassLoader(currentLoader);
      }
   }

   /**
    * Connects to an SMS service
    * 
    * @param vcService
    *           - the VC Service
    * @return an instance of the connected service
    * @throws LocationLookupException
    *            if the SMS service location can't be constructed from the VC URL
    * @throws SmsServiceUnableToConnectException 
    *            if for some other reason the SMS service can't be found
    * @throws EntryNotFoundFault
    *            if the SMS service can't be found in the Lookup Service
    */
   public SmsService connectSmsService(VcService vcService)
         throws LocationLookupException, SmsServiceUnableToConnectException, EntryNotFoundFault {
      HttpConfigurationImpl httpConfiguration = new HttpConfigurationImpl();
      // Only VCs in the startup linked group have their certificate in the keystore. Every other
      // VC, and every VC when no keystore service was set, is checked against the thumbprint
      // carried by its VcService. Exactly one of the two trust mechanisms is configured per
      // connection.
      if (_keystoreService != null
            && isVcFromStartupLinkedVcGroup(vcService.getServiceGuid())) {
         // The VC certificate is available in the keystore
         httpConfiguration.setTrustStore(_keystoreService.getKeyStore());
      } else {
         // Otherwise the certificate is not stored in the keystore so we are
         // using thumbprint here.
         SslThumbprintVerifier sslThumbprintVerifier = new SslThumbprintVerifier();
         sslThumbprintVerifier.setThumbprint(vcService.getThumbprint());
         httpConfiguration.setThumbprintVerifier(sslThumbprintVerifier);
      }
      
      HttpClientConfiguration httpClientConfiguration = 
            HttpClientConfiguration.Factory.newInstance();
      httpClientConfiguration.setExecutor(_threadPoolExecutor);
      httpClientConfiguration.setHttpConfiguration(httpConfiguration);
      
      // Each SMS request carries the user's VC session cookie plus an operation id, so the SMS
      // connection rides on the existing VC session. A new VC login means a new cookie, which is
      // why SmsSessionUtil keys its cache on it.
      String sessionCookie = vcService.getConnectionInfo().getSessionCookie();
      VcSessionCookieContextProvider cookieProvider = new VcSessionCookieContextProvider(
            sessionCookie);
      
      DelegatingRequestContextProvider contextProvider = new DelegatingRequestContextProvider(
            new ManagedObjectContextHandler[] { cookieProvider,
                  new OpIdContextHandler() });
      
      httpClientConfiguration.setRequestContextProvider(contextProvider);
      
      httpClientConfiguration.setResultInterceptor(new ResultInterceptorImpl());
      
      Client client = null;
      // VCs at 6.5 or later are bound to the newest SMS version constant. Older VCs are bound to
      // the injected version class, so setVersionClass must have been called for them.
      if (VcServiceUtil.is65VcOrLaterByServerGuid(vcService.getServiceGuid())) {
         client = Client.Factory.createClient(lookupSmsURI(vcService),
               versions.SMS_VERSION_NEWEST,
               httpClientConfiguration);
      } else {
         client = Client.Factory.createClient(lookupSmsURI(vcService),
            _versionClass,
            httpClientConfiguration);
      }
      // The returned service is bound to this cookie and endpoint; callers cache it per VC and
      // session in SmsSessionUtil.
      return new SmsServiceImpl(client);
   }

  /**
    * Check if the VC with the given service guid is part of the startup
    * linked vc group.
    * @param vcServiceGuid
    * @return true if the VC is part of the startup linked vc group and false
    *         otherwise
    */
   private static boolean isVcFromStartupLinkedVcGroup(String vcServiceGuid) {
      // Returns false instead of failing when there is no registry or no startup groups, which
      // sends callers down the thumbprint and URL-derived paths. It is evaluated separately for
      // trust setup and for the URI lookup.
      final LinkedVcGroupRegistry linkedVcGroupRegistry = VimSessionUtil
            .getLinkedVcGroupRegistry();
      if (linkedVcGroupRegistry == null) {
         return false;
      }
      final LinkedVcGroup[] startupGroups = linkedVcGroupRegistry.getUtils()
            .getStartupLinkedVcGroups();
      if (startupGroups == null) {
         return false;
      }

      for (final LinkedVcGroup vcGroup : startupGroups) {
         if (vcGroup.getVcService(vcServiceGuid) != null) {
            return true;
         }
      }
      return false;
   }

   /**
    * Lookups the SMS endpoint URI
    * 
    * @param vcService
    *           - the VC Service
    * @return the sidecar URI of the SMS endpoint
    * @throws LocationLookupException
    *            - if a location was not found
    * @throws EntryNotFoundFault
    *            if the SMS service can't be found in the Lookup Service
    */
   private URI lookupSmsURI(VcService vcService) throws EntryNotFoundFault,
         LocationLookupException {

      // use the lookup service if the VC is part of the startup linked VC
      // group
      URI smsUri = null;
      if (isVcFromStartupLinkedVcGroup(vcService.getServiceGuid())) {
         final String vcServiceGuid = vcService.getServiceGuid();
         // The VC's own registration supplies the node id. SMS is then searched on that same node
         // across all SSO domains, so a VC from another domain of the linked group still resolves.
         final ServiceRegistration.Info vcServiceInfo = _lookupService
               .find(vcServiceGuid);
         final ServiceRegistration.ServiceType serviceType = new ServiceRegistration.ServiceType(
               "com.vmware.vim.sms", "sms");
         final ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
         filter.setNodeId(vcServiceInfo.getNodeId());
         filter.setServiceType(serviceType);
         filter.setSearchAllSsoDomains(true);
         final ServiceRegistration.Info[] searchResult = _lookupService.getServiceRegistrationInfos(filter);

         ServiceRegistration.Endpoint endpoint = null;
         if (searchResult.length > 0) {
            // When several SMS registrations match, the first one returned is used.
            final ServiceRegistration.Info smsServiceInfo = searchResult[0];
            endpoint = LookupUtil.getEndpoint(smsServiceInfo, "com.vmware.vim.sms");
            Preconditions.checkNotNull(endpoint);
         }
         if (endpoint == null) {
            throw new LocationLookupException(String.format(
                  "No SMS registration found on node '%s' for VC GUID '%s'",
                  vcServiceInfo.getNodeId(), vcServiceGuid));
         }
         smsUri = endpoint.getUrl();

         _logger.info(String.format("SMS endpoint for linked group: URI is "
               + "'%s'; nodeId is '%s', VC GUID is '%s';",
               smsUri, vcServiceInfo.getNodeId(), vcService.getServiceGuid()));
      } else {
         // Outside the startup group the endpoint is derived from the VC service URL instead of
         // the lookup service.
         smsUri = SmsServiceLocationLookup.getSmsServiceLocation(vcService);
      }

      // Construct a sidecar SC URI
      URI sidecarUri =  _sidecarUrlService.createSidecarUrl(
            smsUri,
            SidecarUrlService.CertificateAuthority.VECS);

      _logger.info(String.format("Sidecar URI for SMS endpoint is '%s'",
            sidecarUri));

      return sidecarUri;
   }   
}
