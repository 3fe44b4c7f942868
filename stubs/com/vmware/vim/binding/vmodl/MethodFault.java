// Stand-in for the VMOMI base of every fault.
package com.vmware.vim.binding.vmodl;

public class MethodFault extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public MethodFault() {
   }

   public MethodFault(String message, Throwable cause) {
      super(message, cause);
   }
}
