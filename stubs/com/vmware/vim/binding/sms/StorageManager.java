// Stand-in for the SMS binding's storage manager, served by the client stand-in.
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.sms.provider.VasaProviderSpec;
import com.vmware.vim.binding.sms.provider.VasaProviderUpgradeSpec;
import com.vmware.vim.binding.sms.storage.ProviderVersionForUpgradeResult;
import com.vmware.vim.binding.sms.storage.StorageArray;
import com.vmware.vim.binding.sms.storage.StorageContainerResult;
import com.vmware.vim.binding.sms.storage.StorageContainerSpec;
import com.vmware.vim.binding.sms.storage.replication.GroupOperationResult;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface StorageManager extends ManagedObject {

   void queryProvider(BlockingFuture<ManagedObjectReference[]> future);

   void queryAllProvidersWithInfos(BlockingFuture<ProviderWithProviderInfo[]> future);

   void queryArray(String[] providerId, BlockingFuture<StorageArray[]> future);

   void queryProviderVersionForUpgrade(String[] providerUid,
         BlockingFuture<ProviderVersionForUpgradeResult[]> future);

   void queryStorageContainer(StorageContainerSpec spec,
         BlockingFuture<StorageContainerResult> future);

   GroupOperationResult[] queryReplicationGroupInfo(ReplicationGroupFilter filter);

   void registerProvider(VasaProviderSpec spec, BlockingFuture<ManagedObjectReference> future);

   void unregisterProvider(String providerId, BlockingFuture<ManagedObjectReference> future);

   void resyncInternalVasaProvider(BlockingFuture<ManagedObjectReference> future);

   void resyncVsanProviders(ResyncSpec spec, BlockingFuture<ManagedObjectReference> future);

   void upgradeVASAProvider(VasaProviderUpgradeSpec spec,
         BlockingFuture<ManagedObjectReference> future);

   void syncESXiClientCertificates(String[] hostIds, BlockingFuture<ManagedObjectReference> future);
}
