// Stand-in for the VMOMI client error of an HTTP status the client did not expect, such as 503.
package com.vmware.vim.vmomi.client.common;

public class UnexpectedStatusCodeException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public UnexpectedStatusCodeException(int statusCode, String message) {
      super(statusCode + " " + message);
   }
}
