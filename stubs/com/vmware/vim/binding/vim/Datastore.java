// Stand-in for the vim binding's Datastore and its host mount data object.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface Datastore extends ManagedObject {

   class HostMount extends DataObjectImpl {

      private static final long serialVersionUID = 1L;

      public ManagedObjectReference key;
   }
}
