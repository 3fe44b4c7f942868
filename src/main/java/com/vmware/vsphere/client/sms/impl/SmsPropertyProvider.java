/*
 * Serves storage-management data to the client's data query layer. Each public method tagged with
 * @type answers a property request for one object type. It reaches the storage management service
 * for that object's vCenter through SmsSessionUtil, using the server GUID carried by the managed
 * object reference. Remote calls are issued with a BlockingFuture and the calling thread waits on
 * get(), so every public method blocks until its remote calls return. Provider listings are
 * grouped per storage array plus two trailing orphan groups. Container listings are filtered
 * against datastores found through the DataService and then linked to their providers and arrays,
 * and replication group queries mix locally built entries for auto groups with results from the
 * service.
 */
package com.vmware.vsphere.client.sms.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.lookup.fault.EntryNotFoundFault;
import com.vmware.vim.binding.sms.AboutInfo;
import com.vmware.vim.binding.sms.ProviderWithProviderInfo;
import com.vmware.vim.binding.sms.ReplicationGroupFilter;
import com.vmware.vim.binding.sms.StorageManager;
import com.vmware.vim.binding.sms.provider.Provider;
import com.vmware.vim.binding.sms.provider.ProviderInfo;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.binding.sms.storage.ProviderVersionForUpgradeResult;
import com.vmware.vim.binding.sms.storage.StorageArray;
import com.vmware.vim.binding.sms.storage.StorageContainer;
import com.vmware.vim.binding.sms.storage.StorageContainerResult;
import com.vmware.vim.binding.sms.storage.StorageContainerSpec;
import com.vmware.vim.binding.sms.storage.replication.GroupErrorResult;
import com.vmware.vim.binding.sms.storage.replication.GroupInfo;
import com.vmware.vim.binding.sms.storage.replication.GroupOperationResult;
import com.vmware.vim.binding.sms.storage.replication.QueryReplicationGroupSuccessResult;
import com.vmware.vim.binding.sms.storage.replication.ReplicationState;
import com.vmware.vim.binding.sms.storage.replication.SourceGroupInfo;
import com.vmware.vim.binding.sms.storage.replication.TargetGroupInfo;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore.HostMount;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.host.VvolDatastoreInfo;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.common.sms.spec.SourceGroupQuerySpec;
import com.vmware.vsphere.client.sms.CertificateDetailsInfo;
import com.vmware.vsphere.client.sms.SmsService;
import com.vmware.vsphere.client.sms.impl.SmsServiceUnableToConnectException;
import com.vmware.vsphere.client.sms.StorageContainerInfo;
import com.vmware.vsphere.client.sms.StorageProviderInfo;
import com.vmware.vsphere.client.sms.StorageProviderSystemInfo;
import com.vmware.vsphere.client.sms.util.SmsSessionUtil;
import com.vmware.vsphere.client.sms.util.SmsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no per-request state: all fields are assigned once in the constructor and each call gets
 * its service session afresh from the server GUID of its argument.
 */
public class SmsPropertyProvider implements PropertyProviderBean {

   /**
    * Type and relation names used to build the DataService constraints in getDatastoreProperties,
    * walking from a datacenter, cluster or host to its datastores.
    */
   public final static String DATASTORE_TYPE      = "Datastore";

   public final static String DATACENTER_TYPE = "Datacenter";

   public final static String DATACENTER_RELATION      = "dc";

   public final static String DATASTORE_RELATION = "datastore";

   /**
    * Datastore property compared against DATASTORE_TYPE_VVOL so that only VVOL datastores are
    * fetched.
    */
   public final static String DATASTORE_TYPE_PROPERTY = "summary.type";

   /**
    * Property read both in the bulk datastore query and in getVvolDatastoreUuid; its value is cast
    * to VvolDatastoreInfo in both places.
    */
   public final static String DATASTORE_INFO_PROPERTY = "info";

   /**
    * Property whose value is cast to a HostMount array; the key of each entry is the reference of
    * a host the datastore is mounted on.
    */
   public final static String DATASTORE_HOST_PROPERTY = "hostMount";

   public static final String  DATASTORE_TYPE_VVOL   = "VVOL";

   /**
    * Device group id that marks an auto replication group; ids carrying it are not sent to the
    * storage service but answered with locally built info.
    */
   private final static String DEVICE_GROUP_ID_AUTO_MARKER =
      "ffffffff-ffff-ffff-ffff-ffffffffffff";
   /**
    * Property selected from the ServiceInstance in isVasaCertManagementSupported; only a Boolean
    * true value enables the upgrade-version query.
    */
   private final static String VASA_CERT_MANAGEMENT_SUPPORTED_CAPABILITY =
         "capability.vasaCertManagementSupported";

   /**
    * Combined with a server GUID in SmsSessionUtil.getService to obtain the storage service
    * session for that vCenter.
    */
   private final SmsServiceFactory _smsServiceFactory;

   /**
    * Used for the datastore property queries built with QueryUtil.
    */
   private final DataService _dataService;

   /**
    * Taken once from the factory in the constructor and used only for the capability check.
    */
   private final QueryService _queryService;

   private FeatureStateService _featureStateService;

   private final static Log _logger = LogFactory.getLog(SmsPropertyProvider.class);

   public SmsPropertyProvider(SmsServiceFactory smsServiceFactory,
                              DataService dataService,
                              FeatureStateService featureStateService,
                              QueryServiceFactory queryServiceFactory) {
      _smsServiceFactory = smsServiceFactory;
      _dataService = dataService;
      _featureStateService = featureStateService;
      _queryService = queryServiceFactory.getQueryService();
   }

   /**
    * Asks the storage service's service instance for its about data; the future is filled
    * asynchronously and get() blocks until it is. Only ExecutionException is logged and converted
    * through handleSmsError; other exceptions, such as a failure to obtain the session, propagate
    * as thrown.
    */
   @type("Folder")
   public AboutInfo getSmsAboutInfo(ManagedObjectReference rootVcFolder) throws Exception {
      try {
         SmsService smsService = SmsSessionUtil.getService(rootVcFolder.getServerGuid(), 
               _smsServiceFactory);
         BlockingFuture<AboutInfo> future = new BlockingFuture<AboutInfo>();
         smsService.getServiceInstace().queryAboutInfo(future);
         return future.get();
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve SmsAboutInfo: ", ex);
         throw SmsUtil.handleSmsError(ex);
      }
   }

   /**
    * Splits the requested ids into auto ids, answered locally, and the rest, sent to the service
    * in one filtered query. The result keeps auto entries first, then, in service order,
    * successful source groups and target groups whose state is INTEST or FAILEDOVER. Targets in
    * other states and error results are left out. Example: ids [auto, A, B] where A is a source
    * group and B a target in FAILEDOVER give [autoInfo, A, B].
    */
   @type("Folder")
   public GroupInfo[] getReplicationGroupSourceGroupInfo(
         ManagedObjectReference moRef,
         SourceGroupQuerySpec spec) throws Exception {
      ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
      ArrayList<ReplicationGroupId> nonAutoReplicationGroupIds = new ArrayList<ReplicationGroupId>();
      // In case there are 'auto' replication groups in the list, process them and
      // return synthetically created data about them
      for (ReplicationGroupId id : spec.replicationGroupIds) {
         // A null id is treated as non-auto and is passed on to the service query.
         if (isAutoReplicationGroupId(id)) {
            SourceGroupInfo groupInfo = createGroupInfoForAutoRgId(id);
            groupInfos.add(groupInfo);
         } else {
            nonAutoReplicationGroupIds.add(id);
         }
      }
      // When every id was auto, or the list was empty, no session is opened and the returned array
      // is typed as SourceGroupInfo[].
      if (nonAutoReplicationGroupIds.isEmpty()) {
         return groupInfos.toArray(new SourceGroupInfo[groupInfos.size()]);
      }
      try {
         SmsService smsService = SmsSessionUtil.getService(moRef.getServerGuid(),
               _smsServiceFactory);
         StorageManager storageManager = smsService.getStorageManager();
         // Only the non-auto ids go into the filter, since the auto ones were already answered.
         ReplicationGroupFilter filter = new ReplicationGroupFilter();
         filter.groupId = nonAutoReplicationGroupIds.toArray(new ReplicationGroupId[0]);
         GroupOperationResult[] results = storageManager.queryReplicationGroupInfo(filter);
         // A null result still returns the auto entries collected above.
         if (results == null) {
            return groupInfos.toArray(new GroupInfo[groupInfos.size()]);
         }
         for (GroupOperationResult result : results) {
            // check if function succeeded
            if (result instanceof QueryReplicationGroupSuccessResult) {
               QueryReplicationGroupSuccessResult successResult =
                     (QueryReplicationGroupSuccessResult) result;
               // check if the rgInfo is SourceGroupInfo
               if (successResult.rgInfo instanceof SourceGroupInfo) {
                  // Source groups are returned whatever their state.
                  groupInfos.add(successResult.rgInfo);
               // only list target groups which are in INTEST/FAILEDOVER state
               } else if (successResult.rgInfo instanceof TargetGroupInfo) {
                  TargetGroupInfo groupInfo = (TargetGroupInfo)successResult.rgInfo;
                  String state = groupInfo.state;
                  // The state string is compared with the enum constant names, so a null state
                  // matches neither and the target is left out.
                  if (ReplicationState.INTEST.name().equals(state) ||
                      ReplicationState.FAILEDOVER.name().equals(state))  {
                     groupInfos.add(groupInfo);
                  }
               }
            } else if (result instanceof GroupErrorResult) {
               // log failed queries - they are not returned
               GroupErrorResult errorResult = (GroupErrorResult) result;
               // An error result may carry no error array, so it is checked before iterating.
               if (errorResult.error != null) {
                  for (Exception error : errorResult.error) {
                     _logger.error("Failed to query replication group info:", error);
                  }
               }
            }
         }
         return groupInfos.toArray(new GroupInfo[groupInfos.size()]);
      } catch (Exception ex) {
         _logger.error("Failed to retrieve GroupInfo-s: ", ex);
         throw SmsUtil.handleSmsError(ex);
      }
   }

   /**
    * Lists every registered provider with its info, one entry per reference, in the order the
    * service returned them. Each provider's info is fetched with its own blocking call, so n
    * providers cost n + 1 round trips. Returns an empty array when the service reports null or no
    * providers.
    */
   @type("Folder")
   public StorageProviderInfo[] getStorageProviders(ManagedObjectReference rootVcFolder)
      throws Exception {
      try {
         // Empty default so the caller never receives null.
         StorageProviderInfo[] result = {};
         SmsService smsService = SmsSessionUtil.getService(rootVcFolder.getServerGuid(),
               _smsServiceFactory);
         StorageManager storageManager = smsService.getStorageManager();
         BlockingFuture<ManagedObjectReference[]> future =
            new BlockingFuture<ManagedObjectReference[]>();
         // The first call yields only provider references; their infos are fetched one by one in
         // the loop.
         storageManager.queryProvider(future);
         ManagedObjectReference[] providers = future.get();
         if (providers != null && providers.length > 0) {
            result = new StorageProviderInfo[providers.length];
            for (int i = 0; i < result.length; i++) {
               result[i] = new StorageProviderInfo();
               result[i].provider = providers[i];
               // The reference is resolved to a Provider stub in the same session before its info
               // is queried.
               Provider provider = (Provider) smsService.getManagedObject(providers[i]);
               BlockingFuture<ProviderInfo> providerInfoFuture =
                  new BlockingFuture<ProviderInfo>();
               provider.queryProviderInfo(providerInfoFuture);
               result[i].providerInfo = providerInfoFuture.get();
            }
         }
         return result;
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve StorageProviders: ", ex);
         throw SmsUtil.handleSmsError(ex);
      }
   }

   /**
    * Retrieves data about the registered storage providers.
    *
    * @param rootVcFolder The id of the vCenter for which data are requested.
    * @return The providers of the storage systems are grouped by the storage system.
    * Storage providers for which there are no storage systems are grouped in the last
    * two groups.
    * @throws Exception If an error occurs
    */
   @type("Folder")
   public StorageProviderSystemInfo[] getStorageProviderSystems(
         ManagedObjectReference rootVcFolder) throws Exception {
      // Result layout: index i below the array count holds array i with its providers, index
      // length-2 holds providers with no known array, and index length-1 holds array-independent
      // persistence providers. Example: 3 arrays give length 5 with the orphan groups at 3 and 4;
      // a null array list gives length 2 with only the two orphan groups.
      try {
         SmsService smsService = SmsSessionUtil.getService(rootVcFolder.getServerGuid(),
            _smsServiceFactory);
         StorageManager storageManager = smsService.getStorageManager();
         BlockingFuture<StorageArray[]> queryArrayFuture = new BlockingFuture<StorageArray[]>();
         // No provider filter is passed here, unlike the single-datastore path, which limits
         // arrays to a container's providers.
         storageManager.queryArray(null, queryArrayFuture);
         StorageArray[] storageArrays = queryArrayFuture.get();
         // Use HashMap as holder for retrieved arrays because it has performance of O(1)
         HashMap<String, StorageProviderSystemInfo> storageSystemMap = new HashMap<String, StorageProviderSystemInfo>();
         StorageProviderSystemInfo[] result;
         if (storageArrays == null) {
            result = new StorageProviderSystemInfo[2];
         } else {
            // Allocate space for all storage arrays + the 2 groups for
            // unassigned providers.
            result = new StorageProviderSystemInfo[storageArrays.length + 2];
            for (int i = 0; i < storageArrays.length; i++) {
               result[i] = new StorageProviderSystemInfo();
               result[i].storageProviderInfoList = new ArrayList<StorageProviderInfo>();
               result[i].storageArray = storageArrays[i];
               // Arrays with a null or empty uuid are still listed but cannot be found by id, so
               // providers that point at them land in the orphan group.
               if (storageArrays[i].uuid != null && !storageArrays[i].uuid.isEmpty()) {
                  storageSystemMap.put(storageArrays[i].uuid, result[i]);
               }
            }
         }
         // The two orphan groups are created after the array loop so they always fill the last two
         // slots, even when there are no arrays.
         StorageProviderSystemInfo orphanSystemInfo = new StorageProviderSystemInfo();
         orphanSystemInfo.storageProviderInfoList = new ArrayList<StorageProviderInfo>();
         result[result.length - 2] = orphanSystemInfo;
         StorageProviderSystemInfo orphanPersistentSystemInfo = new StorageProviderSystemInfo();
         orphanPersistentSystemInfo.storageProviderInfoList = new ArrayList<StorageProviderInfo>();
         result[result.length - 1] = orphanPersistentSystemInfo;
         // The version check chooses between one call that returns providers with their infos and
         // the per-provider lookup in the else branch.
         boolean is68VcOrLater = VcServiceUtil.is68VcOrLaterByServerGuid(
               rootVcFolder.getServerGuid(), true);
         if (is68VcOrLater) {
            ProviderWithProviderInfo[] providersWithProviderInfos =
                  retrieveListOfProvidersWithInfos(storageManager);
            if (providersWithProviderInfos != null
                  && providersWithProviderInfos.length > 0) {
               // Defaults to an empty array, so every provider gets a null upgrade version when
               // the capability is off or the query times out.
               ProviderVersionForUpgradeResult[] providerVersionForUpgradeResult =
                     new ProviderVersionForUpgradeResult[0];
               if (isVasaCertManagementSupported(rootVcFolder.getServerGuid())) {
                  BlockingFuture<ProviderVersionForUpgradeResult[]> future =
                        new BlockingFuture<ProviderVersionForUpgradeResult[]>();
                  // The start time is taken before the call so the time spent sending it is
                  // charged against the 30 s budget: a call that took 2000 ms leaves 28000 ms for
                  // get().
                  long startTime = System.currentTimeMillis();
                  storageManager.queryProviderVersionForUpgrade(
                        getProviderIds(providersWithProviderInfos), future);
                  // remove the time spend in the call from the 30 s timeout
                  long queryVersionTimeout = 30000L
                        - (System.currentTimeMillis() - startTime);
                  try {
                     providerVersionForUpgradeResult = future.get(queryVersionTimeout,
                           TimeUnit.MILLISECONDS);
                  } catch (TimeoutException e) {
                     _logger.error("Timed out while query provider version for upgrade", e);
                  }
               }
               // Providers are filed in the order the service returned them, which sets their
               // order within each group.
               for (int i = 0; i < providersWithProviderInfos.length; i++) {
                  ProviderWithProviderInfo providerWithInfo = providersWithProviderInfos[i];
                  ManagedObjectReference provider = providerWithInfo.getProvider();
                  String providerVersionForUpgrade = null;
                  // Matched by provider uid with a linear scan; the first match wins, and no match
                  // leaves the version null.
                  if (providerVersionForUpgradeResult != null) {
                     for (ProviderVersionForUpgradeResult providerForUpgradeRes
                           : providerVersionForUpgradeResult) {
                        if (providerForUpgradeRes.providerUid
                              .equals(providerWithInfo.uid)) {
                           providerVersionForUpgrade = providerForUpgradeRes.version;
                           break;
                        }
                     }
                  }
                  processProvider(provider, providerWithInfo, storageSystemMap, orphanSystemInfo,
                        orphanPersistentSystemInfo, providerVersionForUpgrade);
               }
            }
         } else {
            // This branch fetches each provider's info with its own blocking call.
            ManagedObjectReference[] providers = retrieveListOfProviders(storageManager);
            if (providers != null && providers.length > 0) {
               for (int i = 0; i < providers.length; i++) {
                  Provider provider = (Provider) smsService.getManagedObject(providers[i]);
                  ProviderInfo providerInfo = queryProviderInfo(provider);
                  // Only VASA provider info carries related arrays and a certificate. Other kinds
                  // go straight to the orphan group with no certificate, activity flag or status,
                  // so they never count as online.
                  if (providerInfo instanceof VasaProviderInfo) {
                     VasaProviderInfo vpInfo = (VasaProviderInfo) providerInfo;
                     processProvider(providers[i], vpInfo, storageSystemMap, orphanSystemInfo,
                           orphanPersistentSystemInfo, null);
                  }
                  else {
                     addStorageProviderInfo(orphanSystemInfo,
                           newStorageProviderInfo(providers[i], providerInfo, null, null, null), null);
                  }
               }
            }
         }
         return result;
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve StorageProviders: ", ex);
         throw SmsUtil.handleSmsError(ex);
      }
   }

   /**
    * Blocking wrapper around queryProvider; callers treat a null or empty result as no providers.
    */
   private final static ManagedObjectReference[] retrieveListOfProviders(
         StorageManager storageManager) throws Exception {
      try {
         BlockingFuture<ManagedObjectReference[]> future = new BlockingFuture<>();
         storageManager.queryProvider(future);
         return future.get();
      }
      catch (ExecutionException ex) {
         _logger.error("Failed to retrieve list of providers: ", ex);
         throw SmsUtil.handleSmsError(ex);
      }
   }

   /**
    * Same pattern as retrieveListOfProviders, but each provider comes back with its info in one
    * call; used only when the server version check passes.
    */
   private final static ProviderWithProviderInfo[] retrieveListOfProvidersWithInfos(
         StorageManager storageManager) throws Exception {
      try {
         BlockingFuture<ProviderWithProviderInfo[]> future = new BlockingFuture<>();
         storageManager.queryAllProvidersWithInfos(future);
         return future.get();
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve list of providers with infos: ", ex);
         throw SmsUtil.handleSmsError(ex);
      }
   }

   /**
    * Blocking single-provider info query; an ExecutionException is logged and converted like in
    * the other wrappers.
    */
   private final static ProviderInfo queryProviderInfo(Provider provider) throws Exception {
      try {
         BlockingFuture<ProviderInfo> providerInfoFuture = new BlockingFuture<>();
         provider.queryProviderInfo(providerInfoFuture);
         return providerInfoFuture.get();
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve providers with infos: ", ex);
         throw SmsUtil.handleSmsError(ex);
      }
   }

   /**
    * Builds a fresh value object from the given fields; callers pass null where a field does not
    * apply, such as the certificate for non-VASA providers or isActive outside related-array
    * entries.
    */
   private final static StorageProviderInfo newStorageProviderInfo(
         ManagedObjectReference providerReference,
         ProviderInfo providerInfo,
         CertificateDetailsInfo certDetailsInfo,
         Boolean isActive,
         String providerVersionForUpgrade) {
      StorageProviderInfo result = new StorageProviderInfo();
      result.provider = providerReference;
      result.providerInfo = providerInfo;
      result.certificateDetailsInfo = certDetailsInfo;
      result.isActive = isActive;
      result.providerVersionForUpgrade = providerVersionForUpgrade;
      return result;
   }

   /**
    * Files one VASA provider into the groups. With related arrays, one entry is built per related
    * array so each can carry that array's active flag. Each entry goes to the matching array group
    * or, when the array id is unknown, to the orphan group. Without related arrays, an internal,
    * array-independent PERSISTENCE provider goes to the persistent orphan group and any other
    * provider to the plain orphan group. Example: related arrays [A, X] with only A known add one
    * entry to A's group and one to the orphans.
    */
   private void processProvider(ManagedObjectReference provider, VasaProviderInfo vasaProviderInfo,
         HashMap<String, StorageProviderSystemInfo> storageSystemMap,
         StorageProviderSystemInfo orphanSystemInfo,
         StorageProviderSystemInfo orphanPersistentSystemInfo,
         String providerVersionForUpgrade) {
      // The certificate is decoded once and shared by every entry built for this provider.
      CertificateDetailsInfo certInfo =
            SmsUtil.extractCertificateDetails(vasaProviderInfo.certificate);
      // This entry is used only in the no-related-array branch; the loop builds its own per-array
      // entries.
      StorageProviderInfo storageProviderInfo = newStorageProviderInfo(
            provider, vasaProviderInfo, certInfo, null, providerVersionForUpgrade);
      if (vasaProviderInfo.relatedStorageArray != null &&
          vasaProviderInfo.relatedStorageArray.length != 0) {
         // assign it to corresponding storage systems
         // use set to prevent adding the same storageProviderInfo to the orphan
         // storage provider system once it is added to a storage system or to the orphans
         HashSet<StorageProviderInfo> addedSpInfoSet = new HashSet<>();
         for (VasaProviderInfo.RelatedStorageArray rsa : vasaProviderInfo.relatedStorageArray) {
            // A related array id that is not in the map, including one whose array had no uuid,
            // gives null here.
            StorageProviderSystemInfo systemInfo = storageSystemMap.get(rsa.arrayId);
            // isActive property is not applicable for legacy vasa providers
            Boolean isActive = isLegacyVasaProvider(vasaProviderInfo) ? null : rsa.active;
            StorageProviderInfo current = newStorageProviderInfo(
                  provider, vasaProviderInfo, certInfo, isActive, providerVersionForUpgrade);
            if (systemInfo != null) {
               // array exists
               addStorageProviderInfo(systemInfo, current, vasaProviderInfo.status);
               addedSpInfoSet.add(current);
            } else if (!addedSpInfoSet.contains(current)){
               // array is missing so move the provider to orphan list
               addStorageProviderInfo(orphanSystemInfo, current,
                     vasaProviderInfo.status);
               addedSpInfoSet.add(current);
            }
         }
      } else {
         // All three conditions must hold for the persistent group; an array-independent provider
         // of another type or category still counts as a plain orphan.
         if(vasaProviderInfo.arrayIndependentProvider &&
              VasaProviderInfo.Type.PERSISTENCE.name().equals(vasaProviderInfo.type) &&
              VasaProviderInfo.Category.internal.name().equals(vasaProviderInfo.category)) {
            // the vasa provider is array independent
            addStorageProviderInfo(orphanPersistentSystemInfo,
                  storageProviderInfo, vasaProviderInfo.status);
         } else {
            // add as orphan to report unassigned providers
            addStorageProviderInfo(orphanSystemInfo,
                  storageProviderInfo, vasaProviderInfo.status);
         }
      }
   }

   /**
    * Get available storage containers from the VC.
    *
    * @param moRef folder, datacenter, cluster or host.
    * @return array of storage containers.
    *         array is empty if no containers could be retrieved.
    * @throws Exception
    */
   @type("Folder,Datacenter,ClusterComputeResource,HostSystem")
   public StorageContainerInfo[] getStorageContainersInfo(
      ManagedObjectReference moRef) throws Exception {
      // Steps run in order: fetch all containers, drop those already in use where required, then
      // attach providers and arrays, which are only attached to the containers that remain. A null
      // storage manager, a null result or null containers yield an empty array. Any exception is
      // logged and rethrown unchanged.
      Validate.notNull(moRef);
      try {
         StorageManager storageManager = getStorageManager(moRef);
         if (storageManager == null) {
            _logger.error("failed to retrieve storage manager");
            return new StorageContainerInfo[0];
         }
         // A null id array leaves the spec null, so containers are queried without an id filter.
         StorageContainerResult storageContainerResult =
            getStorageContainer(storageManager, null);
         if (storageContainerResult == null) {
            _logger.error("failed to retrieve storage containers");
            return new StorageContainerInfo[0];
         }
         StorageContainer[] storageContainers = storageContainerResult.storageContainer;
         if (storageContainers == null) {
            // get required objects for further processing
            // storageContainer - required to filter containers
            return new StorageContainerInfo[0];
         }
         // remove mounted containers from results
         StorageContainerInfo[] storageContainerInfos =
            getAvailableStorageContainers(moRef, storageContainers);
         // Provider infos come from the same container query, so no extra provider call is needed.
         ProviderInfo[] providerInfos = storageContainerResult.providerInfo;
         populateStorageProviders(storageContainerInfos, providerInfos);
         // Arrays are queried without a provider filter and matched to containers by array id
         // afterwards.
         StorageArray[] storageArrays = getStorageArray(storageManager, null);
         populateStorageArrays(storageContainerInfos, storageArrays);
         return storageContainerInfos;
      } catch (Exception exception) {
         // Use error level for exception because its processing is not implemented within provider.
         // It's need to be passed to appropriate type of alert.
         _logger.error(exception);
         throw exception;
      }
   }

   /**
    * Filter storages.
    * @param moRef folder, datacenter, cluster or host.
    * @param storageContainers storages should be checked.
    * @return filtered storages.
    * @throws Exception
    */
   private StorageContainerInfo[] getAvailableStorageContainers(ManagedObjectReference moRef,
      StorageContainer[] storageContainers) throws Exception {

      // Shared empty array, returned early and also passed to toArray as a typed template.
      StorageContainerInfo[] emptyResult = new StorageContainerInfo[0];
      String[] containerUuids = extractContainerUuids(storageContainers);
      if (ArrayUtils.isEmpty(containerUuids)) {
         return emptyResult;
      }
      // One DataService query fetches all VVOL datastores reachable from moRef, keyed by container
      // id, so the loop below does map lookups instead of one query per container.
      Map<String, Pair<VvolDatastoreInfo, HostMount[]>> datastorePropertyMap =
         getDatastoreProperties(moRef, containerUuids);
      List<StorageContainerInfo> storageContainerInfos = new LinkedList<>();
      for (StorageContainer storageContainer : storageContainers) {
         VvolDatastoreInfo datastoreInfo = null;
         HostMount[] hostMountArray = null;
         StorageContainerInfo storageContainerInfo = new StorageContainerInfo();
         boolean containerInUse = false;

         String containerUuid = storageContainer.uuid;
         Pair<VvolDatastoreInfo, HostMount[]> existingDatastoreData =
            datastorePropertyMap.get(containerUuid);
         // A container with no matching datastore is kept with null datastoreInfo and no hosts.
         if (existingDatastoreData != null) {
            datastoreInfo = existingDatastoreData.first;
            hostMountArray = existingDatastoreData.second;
            if (hostMountArray != null) {
               // For a host, a container is hidden only if that host appears among its mounts. For
               // any other type it is kept and annotated with the hosts it is mounted on. Example:
               // querying host H for a container mounted on [H, K] hides it; querying its cluster
               // shows it with hosts [H, K].
               if (moRef.getType().equals(HostSystem.class.getSimpleName())) {
                  // container is in use if current host is in hostMountArray
                  for (HostMount hostMount : hostMountArray) {
                     if (hostMount.key.equals(moRef)) {
                        containerInUse = true;
                        break;
                     }
                  }
               } else {
                  // moRef is not a host, so collect the hosts the datastore is mounted on
                  storageContainerInfo.hosts = getHostsReferences(hostMountArray);
               }
            }
         }
         // containerInUse true means that datastore is in use, so it's shouldn't be shown
         if (!containerInUse) {
            storageContainerInfo.storageContainer = storageContainer;
            storageContainerInfo.datastoreInfo = datastoreInfo;
            storageContainerInfos.add(storageContainerInfo);
         }
      }
      // The result keeps the order of the input containers.
      return storageContainerInfos.toArray(emptyResult);
   }

   /**
    * Copies the key of each mount entry, keeping order; an empty mount array gives an empty
    * result.
    */
   private ManagedObjectReference[] getHostsReferences(HostMount[] hostMountArray)
      throws Exception {
      ManagedObjectReference[] hostRefs = new ManagedObjectReference[hostMountArray.length];
      for (int i=0;i<hostMountArray.length;i++) {
         hostRefs[i] = hostMountArray[i].key;
      }
      return hostRefs;
   }

   /**
    * Get properties of existing for datacenter/cluster on the same vcenter datastores.
    * @param moRef
    * @param containerUuids uuids of containers for current datacenter/cluster
    * @return map: containerUuid->pair(datastoreInfo, hostMountArray for this datastore)
    * @throws Exception
    */
   private Map<String, Pair<VvolDatastoreInfo, HostMount[]>> getDatastoreProperties(
      ManagedObjectReference moRef,
      String[] containerUuids) throws Exception {

      Map<String, Pair<VvolDatastoreInfo, HostMount[]>> datastorePropertyMap =
         new HashMap<>();
      // Only the datastore info and host mounts are requested, which is all
      // getAvailableStorageContainers reads.
      String[] properties = new String[] {DATASTORE_INFO_PROPERTY,
         DATASTORE_HOST_PROPERTY};
      Constraint datastoreConstraint = null;
      // A datacenter reaches its datastores directly. Any other type first follows the dc relation
      // to its datacenter, so the result covers every datastore of that datacenter, not only those
      // tied to the given cluster or host.
      if (moRef.getType().equals(Datacenter.class.getSimpleName())) {
         // moRef is a datacenter - create a single relationship constraint from it to datastore
         datastoreConstraint = QueryUtil.createConstraintForRelationship(moRef,
            DATASTORE_RELATION, DATASTORE_TYPE);
      } else {
         // moRef is a cluster/host - create a discrete constraint from cluster/host to
         // the datacenter it belongs to
         Constraint datacenterConstraint = QueryUtil.createConstraintForRelationship(moRef,
            DATACENTER_RELATION, DATACENTER_TYPE);
         // create constraint from the datacenter to its datastores
         datastoreConstraint = QueryUtil.createRelationalConstraint(DATASTORE_RELATION,
            datacenterConstraint,
            true,
            DATASTORE_TYPE
            );
      }
      // The type filter is combined with the relation constraint by AND, so only VVOL datastores
      // come back.
      Constraint propertyConstraint = QueryUtil.createPropertyConstraint(
         DATASTORE_TYPE, DATASTORE_TYPE_PROPERTY,
         Comparator.EQUALS, DATASTORE_TYPE_VVOL);
      Constraint searchConstraint = QueryUtil.combineIntoSingleConstraint(
         new Constraint[] {datastoreConstraint, propertyConstraint},
         Conjoiner.AND);
      // One query returns both requested properties for each matching datastore.
      ResultSet datastoreResultSet = QueryUtil.getData(_dataService,
            QueryUtil.buildQuerySpec(searchConstraint, properties));
      // If the query returns no objects, return the empty map
      if (datastoreResultSet == null || datastoreResultSet.items == null) {
         return datastorePropertyMap;
      }
      for (ResultItem resultItem : datastoreResultSet.items) {
         VvolDatastoreInfo datastoreInfo = null;
         HostMount[] hostMountArray = null;
         // Properties are matched by name, not by position.
         for (PropertyValue propertyValue : resultItem.properties) {
            if (propertyValue.propertyName.equals(DATASTORE_INFO_PROPERTY)) {
               datastoreInfo = (VvolDatastoreInfo) propertyValue.value;
            } else if (propertyValue.propertyName.equals(DATASTORE_HOST_PROPERTY)) {
               hostMountArray = (HostMount[]) propertyValue.value;
            }
         }
         // The key is the datastore's storage container id, which getAvailableStorageContainers
         // looks up by container uuid. A later datastore with the same id replaces the earlier
         // one. Items without VVOL data are skipped with a warning.
         if (datastoreInfo != null && datastoreInfo.vvolDS != null) {
            datastorePropertyMap.put(datastoreInfo.vvolDS.scId,
               new Pair<VvolDatastoreInfo, HostMount[]>(
                  datastoreInfo,
                  hostMountArray));
         } else {
            _logger.warn("Can't get VVOL datastores info for object:" + moRef);
         }
      }
      return datastorePropertyMap;
   }

   /**
    * Keeps positions aligned with the input array; a null or empty input gives an empty array,
    * which makes the caller return no containers.
    */
   private String[] extractContainerUuids(StorageContainer[] storageContainers) {
      if (ArrayUtils.isEmpty(storageContainers)) {
         return new String[0];
      }
      String[] containerUuids = new String[storageContainers.length];
      for (int i=0;i<storageContainers.length;i++) {
         containerUuids[i] = storageContainers[i].uuid;
      }
      return containerUuids;
   }

   private void populateStorageProviders(StorageContainerInfo[] storageContainerInfos,
      ProviderInfo[] providerInfos) {
      // A null provider list leaves providerInfo unset on every container rather than empty.
      if (providerInfos == null) {
         return;
      }
      // fill relations between storage containers and related storage providers
      for (StorageContainerInfo storageContainerInfo : storageContainerInfos) {
         populateStorageProvidersForContainer(storageContainerInfo, providerInfos);
      }
   }

   /**
    * Keeps the providers, in providerInfos order, whose uid appears in the container's provider id
    * list. The break stops a provider being added twice when its uid is listed twice. A container
    * with no matches gets an empty array.
    */
   private void populateStorageProvidersForContainer(StorageContainerInfo storageContainerInfo,
      ProviderInfo[] providerInfos) {
      StorageContainer storageContainer = storageContainerInfo.storageContainer;
      if (storageContainer == null) {
         return;
      }
      List<ProviderInfo> containerProviders = new LinkedList<>();
      for (ProviderInfo providerInfo : providerInfos) {
         // search for relations between container and provider
         for (String providerId : storageContainer.providerId) {
            if (providerId.equals(providerInfo.uid)) {
               containerProviders.add(providerInfo);
               break;
            }
         }
      }
      storageContainerInfo.providerInfo = containerProviders.toArray(new ProviderInfo[0]);
   }

   private void populateStorageArrays(StorageContainerInfo[] storageContainerInfos,
      StorageArray[] storageArrays) {
      // A null array list leaves storageArray unset on every container.
      if (storageArrays == null) {
         return;
      }
      // fill relations between storage containers and storage arrays
      for (StorageContainerInfo storageContainerInfo : storageContainerInfos) {
         populateStorageArraysForContainer(storageContainerInfo, storageArrays);
      }
   }

   /**
    * Same matching as for providers, comparing the container's array ids with each array's uuid.
    */
   private void populateStorageArraysForContainer(StorageContainerInfo storageContainerInfo,
      StorageArray[] storageArrays) {
      StorageContainer storageContainer = storageContainerInfo.storageContainer;
      if (storageContainer == null) {
         return;
      }
      List<StorageArray> containerArrays = new LinkedList<>();
      for (StorageArray storageArray : storageArrays) {
         // search for relations between container and storage array
         for (String arrayId : storageContainer.arrayId) {
            if (arrayId.equals(storageArray.uuid)) {
               containerArrays.add(storageArray);
               break;
            }
         }
      }
      storageContainerInfo.storageArray = containerArrays.toArray(new StorageArray[0]);
   }

   @type("Datastore")
   public StorageContainerInfo getVvolDatastoreStorageContainerInfo(
         ManagedObjectReference datastoreRef) throws Exception {
      // Builds container info for one VVOL datastore: reads its container id, queries just that
      // container, then links its providers and the arrays of those providers. It returns null for
      // a datastore without a container id, a null storage manager or an empty result. Other
      // exceptions are logged and rethrown.
      Validate.notNull(datastoreRef);
      try {
         String vvolUuid = getVvolDatastoreUuid(datastoreRef);
         if (vvolUuid == null) {
            _logger.error("failed to retrieve VVOL UUID");
            return null;
         }
         StorageManager storageManager = getStorageManager(datastoreRef);
         if (storageManager == null) {
            _logger.error("failed to retrieve storage manager");
            return null;
         }
         StorageContainerResult containerResult =
                 getStorageContainer(storageManager, new String[]{vvolUuid});
         // get required objects for further processing
         if (containerResult == null ||
                 ArrayUtils.isEmpty(containerResult.providerInfo) ||
                 ArrayUtils.isEmpty(containerResult.storageContainer)) {
            // storageContainer - required for outer usage
            _logger.warn("nonexistent or empty container result");
            return null;
         }
         // Only the first container is used, since a single id was requested.
         StorageContainer container = containerResult.storageContainer[0];
         ProviderInfo[] providerInfos = containerResult.providerInfo;
         // Arrays are limited to the container's own providers.
         StorageArray[] storageArrays = getStorageArray(storageManager, container.providerId);
         // fill container relations
         StorageContainerInfo storageContainerInfo = new StorageContainerInfo();
         storageContainerInfo.storageContainer = container;
         populateStorageProvidersForContainer(storageContainerInfo, providerInfos);
         populateStorageArraysForContainer(storageContainerInfo, storageArrays);
         return storageContainerInfo;
      } catch (Exception exception) {
         // Use error level for exception because its processing is not implemented within provider.
         // It's need to be passed to appropriate type of alert.
         _logger.error(exception);
         throw exception;
      }
   }

   /**
    * Retrieve UUID of the VVOL datastore.
    *
    * @param datastoreRef may not be a VVOL, so do not consider it as an error
    * @return null if datastore does not contain required information about UUID.
    */
   private String getVvolDatastoreUuid(ManagedObjectReference datastoreRef) {
      // Any failure ends in the catch and yields null, such as a missing info property, an info of
      // another type failing the cast, or a null vvolDS.
      if (datastoreRef == null) {
         return null;
      }
      try {
         VvolDatastoreInfo datastoreInfo =
               (VvolDatastoreInfo)QueryUtil.getProperty(_dataService, datastoreRef,
                     DATASTORE_INFO_PROPERTY);
         return datastoreInfo.vvolDS.scId;
      } catch (Exception exception) {
         // do not use error log level because datastore can be legitimate
         // MoRef passed to the method
         return null;
      }
   }

   private StorageContainerResult getStorageContainer(
           StorageManager storageManager,
           String [] datastoreUuid) throws Exception {
      // Builds a spec only when ids are given; otherwise the spec stays null.
      Validate.notNull(storageManager);
      StorageContainerSpec storageContainerSpec = null;
      if (datastoreUuid != null) {
         storageContainerSpec = new StorageContainerSpec();
         storageContainerSpec.containerId = datastoreUuid;
      }
      BlockingFuture<StorageContainerResult> storageContainerResultFuture = new BlockingFuture<>();
      storageManager.queryStorageContainer(storageContainerSpec, storageContainerResultFuture);
      return storageContainerResultFuture.get();
   }

   private StorageArray[] getStorageArray(StorageManager storageManager, String [] providerId)
           throws Exception {
      // The provider id array is passed to the service as given, including null.
      Validate.notNull(storageManager);
      BlockingFuture<StorageArray[]> storageArrayFuture = new BlockingFuture<>();
      storageManager.queryArray(providerId, storageArrayFuture);
      return storageArrayFuture.get();
   }

   /**
    * Appends the entry and bumps the group's online counter only when status equals the online
    * enum's string; a null status never counts. A provider filed under two arrays counts as online
    * in both groups.
    */
   private void addStorageProviderInfo( StorageProviderSystemInfo systemInfo,
         StorageProviderInfo spInfo, String status) {
      systemInfo.storageProviderInfoList.add(spInfo);
      if (VasaProviderInfo.VasaProviderStatus.online.toString().equals(status)) {
         systemInfo.numOnlineStorageProviders++;
      }
   }

   /**
    * Checks if the provider is a legacy VASA provider: a version is e.g. 1.0*
    * 
    * @param providerInfo
    * @return true when provider is a legacy VASA provider, else false.
    */
   private boolean isLegacyVasaProvider(VasaProviderInfo providerInfo) {
      // Starts as legacy, so a null info counts as legacy. The version string is trimmed and
      // parsed as a float, so "1.0" stays legacy while "1.5" or "2.0" does not.
      boolean isLegacyProvider = true;
      if (providerInfo != null) {
         float version = Float.valueOf(providerInfo.vasaVersion.trim());
         if (version > 1.0) {
            isLegacyProvider = false;
         }
      }
      return isLegacyProvider;
   }

   /***
    * Check if the replication group id is a 'auto' replication group id.
    * A replication group is 'auto' if its deviceGroupId is set to a well-known id.
    * @param id
    *           - the replication group id that should be checked.
    * @return - true - if replication group id is a 'auto' replication group id, and false
    *         otherwise.
    */
   private boolean isAutoReplicationGroupId(ReplicationGroupId id) {
      // A null id or a null device group id is never auto; otherwise the id must equal the marker
      // exactly.
      if (id == null) {
         return false;
      }
      if (id.deviceGroupId != null && DEVICE_GROUP_ID_AUTO_MARKER.equals(id.deviceGroupId.id)) {
         return true;
      }
      return false;
   }


   /***
    * Creates a SourceGroupInfo based on a given replication group id. The SourceGroupInfo
    * object is filled with local data to be displayed in the UI as it does not exist on 
    * the VC side.
    * @param groupId
    *           - the replication group id that should be used.
    * @return - the SourceGroupInfo object associated with the given
    *         replication group id.
    */
   private SourceGroupInfo createGroupInfoForAutoRgId(ReplicationGroupId groupId) {
      // Only the group id, name and description are set, the last two from localized resources;
      // other fields keep their defaults.
      SourceGroupInfo groupInfo = new SourceGroupInfo();
      groupInfo.groupId = groupId;
      groupInfo.name =
         SmsUtil.getLocalizedString("replicationGroup.autoReplicationGroupName");
      groupInfo.description =
         SmsUtil.getLocalizedString("replicationGroup.autoReplicationGroupDescription");
      return groupInfo;
   }

   /***
    * Calculates if the VC where provider is registered with supports VASA certificate
    * management.
    */
   private boolean isVasaCertManagementSupported(String serverGuid) {
      // The ServiceInstance reference uses its type name as both type and value, scoped by the
      // server GUID, and is matched against @modelKey. Only the first row is read. No result, no
      // rows or any value other than Boolean true gives false.
      ManagedObjectReference serviceInstanceRef = new ManagedObjectReference(
            ServiceInstance.class.getSimpleName(), ServiceInstance.class.getSimpleName(),
         serverGuid);
      com.vmware.cis.data.api.ResultSet resultSet = _queryService.select(VASA_CERT_MANAGEMENT_SUPPORTED_CAPABILITY)
         .from(ServiceInstance.class.getSimpleName())
         .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL,
            serviceInstanceRef).fetch();
      if (resultSet == null) {
         return false;
      }
      List<ResourceItem> resultItems = resultSet.getItems();
      if (CollectionUtils.isEmpty(resultItems)) {
         return false;
      }
      return Boolean.TRUE.equals(resultItems.get(0)
         .get(VASA_CERT_MANAGEMENT_SUPPORTED_CAPABILITY));
   }

   private String[] getProviderIds(
         ProviderWithProviderInfo[] providersWithProviderInfos) {
      // Positions match the input, so the i-th id is the uid of the i-th provider.
      String[] providerIds = new String[providersWithProviderInfos.length];
      for (int i = 0; i < providersWithProviderInfos.length; i++) {
         providerIds[i] = providersWithProviderInfos[i].uid;
      }
      return providerIds;
   }

   /**
    * Looks up the session for moRef's server GUID and returns its storage manager; connection and
    * lookup failures are thrown as the declared exceptions.
    */
   private StorageManager getStorageManager(ManagedObjectReference moRef)
      throws SmsServiceUnableToConnectException, LocationLookupException, EntryNotFoundFault {
      return SmsSessionUtil.getService(moRef.getServerGuid(), _smsServiceFactory).getStorageManager();
   }
}
