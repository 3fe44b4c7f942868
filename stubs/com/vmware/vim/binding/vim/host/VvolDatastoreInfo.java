// Stand-in for the vim binding's info of a VVOL datastore.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class VvolDatastoreInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public VvolVolume vvolDS;
}
