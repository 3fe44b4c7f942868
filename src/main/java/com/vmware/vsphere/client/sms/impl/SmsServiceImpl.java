package com.vmware.vsphere.client.sms.impl;

import com.vmware.vim.binding.sms.ServiceInstance;
import com.vmware.vim.binding.sms.StorageManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.sms.SmsService;

/**
 * {@link SmsService} over one VMOMI client, bound to one SMS endpoint and VC session.
 */
public class SmsServiceImpl implements SmsService {

   private static final ManagedObjectReference SERVICE_INSTANCE_REF =
         new ManagedObjectReference("SmsServiceInstance", "ServiceInstance", null);

   private final Client _client;

   private final ServiceInstance _serviceInstance;

   public SmsServiceImpl(Client client) {
      _client = client;
      _serviceInstance = getManagedObject(SERVICE_INSTANCE_REF);
   }

   public ServiceInstance getServiceInstace() {
      return _serviceInstance;
   }

   /**
    * Asks the service instance for the storage manager; any failure means the service can't be
    * reached.
    */
   public StorageManager getStorageManager() throws SmsServiceUnableToConnectException {
      try {
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
         _serviceInstance.queryStorageManager(future);
         return getManagedObject(future.get());
      } catch (Exception e) {
         throw new SmsServiceUnableToConnectException(e);
      }
   }

   @SuppressWarnings("unchecked")
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference managedObjectRef) {
      return (T) _client.createStub(managedObjectRef);
   }

   /**
    * Shuts the client down; it takes no more calls.
    */
   public void logout() {
      _client.shutdown();
   }
}
