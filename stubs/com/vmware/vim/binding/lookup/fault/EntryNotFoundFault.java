// Stand-in for the lookup service fault of an unknown registration.
package com.vmware.vim.binding.lookup.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class EntryNotFoundFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   public EntryNotFoundFault(String message) {
      super(message, null);
   }
}
