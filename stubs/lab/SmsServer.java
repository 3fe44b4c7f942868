// Stand-in for the storage management service (SMS) of one VC, loaded from the lab file: the VASA
// providers that can be reached by URL (credentials, certificate, info, a version to upgrade to),
// which of them are registered, storage arrays and containers, replication groups and its about
// info. It answers the calls that the client stand-in brings from that state, runs each change
// as a task that ends in success or with a fault, and refuses a request whose context does not
// carry the current session cookie of its VC.
package lab;

import com.vmware.vim.binding.sms.AboutInfo;
import com.vmware.vim.binding.sms.ProviderWithProviderInfo;
import com.vmware.vim.binding.sms.ReplicationGroupFilter;
import com.vmware.vim.binding.sms.ResyncSpec;
import com.vmware.vim.binding.sms.TaskInfo;
import com.vmware.vim.binding.sms.fault.CertificateNotTrusted;
import com.vmware.vim.binding.sms.fault.IncorrectUsernamePassword;
import com.vmware.vim.binding.sms.fault.InvalidCertificate;
import com.vmware.vim.binding.sms.fault.InvalidSession;
import com.vmware.vim.binding.sms.fault.ProviderConnectionFailed;
import com.vmware.vim.binding.sms.fault.ProviderNotFound;
import com.vmware.vim.binding.sms.fault.ProviderRegistrationFault;
import com.vmware.vim.binding.sms.fault.ProviderSyncFailed;
import com.vmware.vim.binding.sms.fault.QueryExecutionFault;
import com.vmware.vim.binding.sms.provider.ProviderInfo;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.binding.sms.provider.VasaProviderSpec;
import com.vmware.vim.binding.sms.provider.VasaProviderUpgradeSpec;
import com.vmware.vim.binding.sms.storage.ProviderVersionForUpgradeResult;
import com.vmware.vim.binding.sms.storage.StorageArray;
import com.vmware.vim.binding.sms.storage.StorageContainer;
import com.vmware.vim.binding.sms.storage.StorageContainerResult;
import com.vmware.vim.binding.sms.storage.StorageContainerSpec;
import com.vmware.vim.binding.sms.storage.replication.GroupErrorResult;
import com.vmware.vim.binding.sms.storage.replication.GroupInfo;
import com.vmware.vim.binding.sms.storage.replication.GroupOperationResult;
import com.vmware.vim.binding.sms.storage.replication.QueryReplicationGroupSuccessResult;
import com.vmware.vim.binding.sms.storage.replication.SourceGroupInfo;
import com.vmware.vim.binding.sms.storage.replication.TargetGroupInfo;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class SmsServer {

   private static final Map<String, SmsServer> _endpoints = new ConcurrentHashMap<>();

   /**
    * A VASA provider that the SMS can reach at the URL of its info.
    */
   static class VasaProviderState {
      String username;
      String password;
      boolean registered;
      boolean trusted;
      String versionForUpgrade;
      ProviderWithProviderInfo info;
   }

   // The state the lab file gives.
   String url;
   AboutInfo about;
   List<VasaProviderState> providers = new ArrayList<>();
   List<StorageArray> arrays = new ArrayList<>();
   List<StorageContainer> containers = new ArrayList<>();
   List<SourceGroupInfo> sourceGroups = new ArrayList<>();
   List<TargetGroupInfo> targetGroups = new ArrayList<>();

   private transient VcService _vcService;
   private transient Map<String, X509Certificate> _certificates;
   private final transient Map<String, TaskInfo> _tasks = new HashMap<>();

   /**
    * host:port/path of a URL, the port 443 where it names none.
    */
   public static String endpointOf(URI url) {
      return url.getHost() + ":" + (url.getPort() == -1 ? 443 : url.getPort()) + url.getPath();
   }

   /**
    * The SMS that answers at that endpoint, or null.
    */
   public static SmsServer at(String endpoint) {
      return _endpoints.get(endpoint);
   }

   static void stopAll() {
      _endpoints.clear();
   }

   /**
    * Starts answering at its URL for the VC, with the certificates of the lab's hosts.
    */
   void start(VcService vcService, Map<String, X509Certificate> certificates) {
      _vcService = vcService;
      _certificates = certificates;
      for (VasaProviderState provider : providers) {
         provider.info.provider = new ManagedObjectReference("VasaProvider", provider.info.uid, null);
         if (provider.registered && provider.info.certificate == null) {
            provider.info.certificate = providerCertificate(provider);
         }
      }
      _endpoints.put(endpointOf(URI.create(url)), this);
   }

   public X509Certificate getCertificate() {
      return _certificates.get(URI.create(url).getHost());
   }

   /**
    * Runs the method of that name on the managed object self.
    */
   public synchronized Object invoke(ManagedObjectReference self, String method, Object[] params,
         Map<String, String> requestContext) throws Exception {
      if (!Objects.equals(_vcService.getConnectionInfo().getSessionCookie(),
            requestContext.get("vcSessionCookie"))) {
         throw new InvalidSession();
      }
      for (Method m : SmsServer.class.getDeclaredMethods()) {
         if (m.getName().equals(method) && m.getParameterCount() == params.length + 1
               && m.getParameterTypes()[0] == ManagedObjectReference.class) {
            Object[] args = new Object[params.length + 1];
            args[0] = self;
            System.arraycopy(params, 0, args, 1, params.length);
            try {
               return m.invoke(this, args);
            } catch (InvocationTargetException e) {
               throw (Exception) e.getCause();
            }
         }
      }
      throw new UnsupportedOperationException("The SMS stand-in has no method " + method);
   }

   AboutInfo queryAboutInfo(ManagedObjectReference self) {
      return about;
   }

   ManagedObjectReference queryStorageManager(ManagedObjectReference self) {
      return new ManagedObjectReference("SmsStorageManager", "StorageManager", null);
   }

   ManagedObjectReference[] queryProvider(ManagedObjectReference self) {
      return registered().stream().map(p -> p.info.provider).toArray(ManagedObjectReference[]::new);
   }

   ProviderWithProviderInfo[] queryAllProvidersWithInfos(ManagedObjectReference self) {
      return registered().stream().map(p -> p.info).toArray(ProviderWithProviderInfo[]::new);
   }

   ProviderInfo queryProviderInfo(ManagedObjectReference self) {
      return registeredProvider(self.getValue()).info;
   }

   /**
    * The arrays of the registered providers with those ids, or of all registered providers.
    */
   StorageArray[] queryArray(ManagedObjectReference self, String[] providerId) {
      Set<String> arrayIds = new LinkedHashSet<>();
      for (VasaProviderState provider : registered()) {
         if ((providerId == null || Arrays.asList(providerId).contains(provider.info.uid))
               && provider.info.relatedStorageArray != null) {
            for (VasaProviderInfo.RelatedStorageArray array : provider.info.relatedStorageArray) {
               arrayIds.add(array.arrayId);
            }
         }
      }
      return arrays.stream().filter(a -> arrayIds.contains(a.uuid)).toArray(StorageArray[]::new);
   }

   ProviderVersionForUpgradeResult[] queryProviderVersionForUpgrade(ManagedObjectReference self,
         String[] providerUid) {
      List<ProviderVersionForUpgradeResult> results = new ArrayList<>();
      for (VasaProviderState provider : registered()) {
         if (Arrays.asList(providerUid).contains(provider.info.uid)
               && provider.versionForUpgrade != null) {
            ProviderVersionForUpgradeResult result = new ProviderVersionForUpgradeResult();
            result.providerUid = provider.info.uid;
            result.version = provider.versionForUpgrade;
            results.add(result);
         }
      }
      return results.toArray(new ProviderVersionForUpgradeResult[0]);
   }

   /**
    * The containers of registered providers, all or those with the spec's ids, with the infos
    * of their registered providers.
    */
   StorageContainerResult queryStorageContainer(ManagedObjectReference self,
         StorageContainerSpec spec) {
      Map<String, ProviderInfo> infos = new HashMap<>();
      for (VasaProviderState provider : registered()) {
         infos.put(provider.info.uid, provider.info);
      }
      Set<StorageContainer> found = new LinkedHashSet<>();
      Set<ProviderInfo> foundInfos = new LinkedHashSet<>();
      for (StorageContainer container : containers) {
         if (spec != null && !Arrays.asList(spec.containerId).contains(container.uuid)) {
            continue;
         }
         for (String providerId : container.providerId) {
            if (infos.containsKey(providerId)) {
               foundInfos.add(infos.get(providerId));
               found.add(container);
            }
         }
      }
      StorageContainerResult result = new StorageContainerResult();
      result.storageContainer = found.toArray(new StorageContainer[0]);
      result.providerInfo = foundInfos.toArray(new ProviderInfo[0]);
      return result;
   }

   GroupOperationResult[] queryReplicationGroupInfo(ManagedObjectReference self,
         ReplicationGroupFilter filter) {
      List<GroupInfo> groups = new ArrayList<>(sourceGroups);
      groups.addAll(targetGroups);
      List<GroupOperationResult> results = new ArrayList<>();
      for (ReplicationGroupId groupId : filter.groupId) {
         GroupInfo group = groups.stream().filter(g -> g.groupId.equals(groupId)).findFirst()
               .orElse(null);
         if (group != null) {
            QueryReplicationGroupSuccessResult success = new QueryReplicationGroupSuccessResult();
            success.rgInfo = group;
            results.add(success);
         } else {
            GroupErrorResult error = new GroupErrorResult();
            error.error = new MethodFault[] {new QueryExecutionFault()};
            results.add(error);
         }
      }
      return results.toArray(new GroupOperationResult[0]);
   }

   /**
    * A registered provider gets a new uid.
    */
   ManagedObjectReference registerProvider(ManagedObjectReference self, VasaProviderSpec spec) {
      return task(() -> {
         VasaProviderState provider = providers.stream()
               .filter(p -> p.info.url.equals(spec.url)).findFirst()
               .orElseThrow(ProviderConnectionFailed::new);
         if (provider.registered) {
            throw new AlreadyExists();
         }
         checkCredentials(provider, spec.username, spec.password);
         String certificate = providerCertificate(provider);
         if (spec.certificate != null) {
            if (!spec.certificate.equals(certificate)) {
               throw new InvalidCertificate();
            }
            provider.trusted = true;
         } else if (!provider.trusted) {
            throw new CertificateNotTrusted(certificate);
         }
         String uid = UUID.randomUUID().toString();
         for (StorageContainer container : containers) {
            Collections.replaceAll(Arrays.asList(container.providerId), provider.info.uid, uid);
         }
         provider.info.uid = uid;
         provider.info.provider = new ManagedObjectReference("VasaProvider", uid, null);
         provider.registered = true;
         provider.info.name = spec.name == null ? provider.info.name : spec.name;
         provider.info.certificate = certificate;
         return provider.info.provider;
      });
   }

   ManagedObjectReference unregisterProvider(ManagedObjectReference self, String providerId) {
      return task(() -> {
         registeredProvider(providerId).registered = false;
         return null;
      });
   }

   ManagedObjectReference sync(ManagedObjectReference self, String arrayId) {
      return task(() -> {
         VasaProviderState provider = registeredProvider(self.getValue());
         if (VasaProviderInfo.VasaProviderStatus.offline.name().equals(provider.info.status)) {
            throw new ProviderSyncFailed();
         }
         provider.info.lastSyncTime = Instant.now().toString();
         return null;
      });
   }

   ManagedObjectReference reconnect(ManagedObjectReference self) {
      return task(() -> {
         registeredProvider(self.getValue()).info.status =
               VasaProviderInfo.VasaProviderStatus.online.name();
         return null;
      });
   }

   ManagedObjectReference refreshCertificate(ManagedObjectReference self) {
      return task(() -> {
         VasaProviderState provider = registeredProvider(self.getValue());
         provider.info.certificate = providerCertificate(provider);
         return null;
      });
   }

   ManagedObjectReference refreshVcClientAuthentication(ManagedObjectReference self,
         String username, String password) {
      return task(() -> {
         checkCredentials(registeredProvider(self.getValue()), username, password);
         return null;
      });
   }

   /**
    * A provider with no newer version to upgrade to ends the task in error and keeps its version.
    */
   ManagedObjectReference upgradeVASAProvider(ManagedObjectReference self,
         VasaProviderUpgradeSpec spec) {
      return task(() -> {
         VasaProviderState provider = registeredProvider(spec.providerUid);
         checkCredentials(provider, spec.username, spec.password);
         if (provider.versionForUpgrade == null) {
            throw new ProviderRegistrationFault();
         }
         provider.info.vasaVersion = provider.versionForUpgrade;
         provider.versionForUpgrade = null;
         return null;
      });
   }

   /**
    * An SMS older than API 6.6 has no such method.
    */
   ManagedObjectReference resyncInternalVasaProvider(ManagedObjectReference self) {
      if (Double.parseDouble(about.apiVersion) < 6.6) {
         throw new UnsupportedOperationException(
               "SMS " + about.apiVersion + " has no method resyncInternalVasaProvider");
      }
      return task(this::syncInternalProviders);
   }

   ManagedObjectReference resyncVsanProviders(ManagedObjectReference self, ResyncSpec spec) {
      return task(this::syncInternalProviders);
   }

   ManagedObjectReference syncESXiClientCertificates(ManagedObjectReference self,
         String[] hostIds) {
      return task(() -> null);
   }

   TaskInfo queryInfo(ManagedObjectReference self) {
      return _tasks.get(self.getValue());
   }

   /**
    * Sets the last sync time of the internal, array-independent providers.
    */
   private Object syncInternalProviders() {
      for (VasaProviderState provider : registered()) {
         if (provider.info.arrayIndependentProvider
               && VasaProviderInfo.Category.internal.name().equals(provider.info.category)) {
            provider.info.lastSyncTime = Instant.now().toString();
         }
      }
      return null;
   }

   /**
    * Does the work at once and keeps its end for the task's info.
    */
   private ManagedObjectReference task(Supplier<Object> work) {
      // Unlike the SMS, whose tasks run in the background and can be seen queued or running, this
      // stub does the work before it returns the task, so every task that queryInfo finds has
      // already ended in success or error.
      TaskInfo info = new TaskInfo();
      try {
         info.result = work.get();
         info.state = TaskInfo.State.success.name();
      } catch (MethodFault fault) {
         info.error = fault;
         info.state = TaskInfo.State.error.name();
      }
      String taskId = "task-" + (_tasks.size() + 1);
      _tasks.put(taskId, info);
      return new ManagedObjectReference("SmsTask", taskId, null);
   }

   private List<VasaProviderState> registered() {
      List<VasaProviderState> registered = new ArrayList<>();
      for (VasaProviderState provider : providers) {
         if (provider.registered) {
            registered.add(provider);
         }
      }
      return registered;
   }

   private VasaProviderState registeredProvider(String uid) {
      return registered().stream().filter(p -> p.info.uid.equals(uid)).findFirst()
            .orElseThrow(ProviderNotFound::new);
   }

   private static void checkCredentials(VasaProviderState provider, String username,
         String password) {
      if (!provider.username.equals(username) || !provider.password.equals(password)) {
         throw new IncorrectUsernamePassword();
      }
   }

   /**
    * The Base64 DER text of the certificate that the provider's host presents.
    */
   private String providerCertificate(VasaProviderState provider) {
      try {
         return Base64.getEncoder().encodeToString(
               _certificates.get(URI.create(provider.info.url).getHost()).getEncoded());
      } catch (CertificateEncodingException e) {
         throw new IllegalStateException(e);
      }
   }
}
