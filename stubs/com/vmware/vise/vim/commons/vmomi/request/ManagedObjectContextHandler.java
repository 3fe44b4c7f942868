// Stand-in for the platform's handler that adds entries to the context of each VMOMI request.
package com.vmware.vise.vim.commons.vmomi.request;

import java.util.Map;

public interface ManagedObjectContextHandler {

   void addContext(Map<String, String> requestContext);
}
