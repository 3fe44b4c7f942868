// Stand-in for the vim binding's VVOL volume behind a datastore.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class VvolVolume extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String scId;
}
