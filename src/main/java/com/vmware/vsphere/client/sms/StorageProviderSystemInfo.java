/*
 * Groups one storage array with a list of provider infos and a count of online providers.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sms.storage.StorageArray;
import com.vmware.vise.core.model.data;

import java.util.ArrayList;

@data
public class StorageProviderSystemInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public StorageArray storageArray;

   public ArrayList<StorageProviderInfo> storageProviderInfoList;

   /**
    * Stored as its own field; nothing in this class derives it from the list.
    */
   public int numOnlineStorageProviders;
}
