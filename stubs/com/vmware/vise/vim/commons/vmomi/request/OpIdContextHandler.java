// Stand-in for the platform's handler that gives each VMOMI request an operation id.
package com.vmware.vise.vim.commons.vmomi.request;

import java.util.Map;
import java.util.UUID;

public class OpIdContextHandler implements ManagedObjectContextHandler {

   public void addContext(Map<String, String> requestContext) {
      requestContext.put("operationID", UUID.randomUUID().toString());
   }
}
