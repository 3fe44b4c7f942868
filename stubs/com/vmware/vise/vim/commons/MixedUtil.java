// Stand-in for the platform's fault helper: the MethodFault handed to the client for an exception.
package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vmodl.MethodFault;

public class MixedUtil {

   /**
    * A MethodFault as it is; any other exception becomes one with its message and as its cause.
    */
   public static MethodFault getMethodFault(Exception error) {
      if (error instanceof MethodFault) {
         return (MethodFault) error;
      }
      return new MethodFault(error.getMessage(), error);
   }
}
