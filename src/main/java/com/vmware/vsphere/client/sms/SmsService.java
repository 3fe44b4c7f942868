/*
 * Contract for access to the storage management service: the service instance, the storage
 * manager, managed objects looked up by reference, and session logout.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.sms.ServiceInstance;
import com.vmware.vim.binding.sms.StorageManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.sms.impl.SmsServiceUnableToConnectException;

public interface SmsService {

   ServiceInstance getServiceInstace();

   /**
    * Only this accessor declares the connection-failure exception.
    */
   StorageManager getStorageManager() throws SmsServiceUnableToConnectException;

   <T extends ManagedObject> T getManagedObject(ManagedObjectReference managedObjectRef);

   /**
    * Logs out from the SMS session.
    */
   void logout();
}
