// Stand-in for the platform's request context provider: each request's context from its handlers.
package com.vmware.vise.vim.commons.vmomi.request;

import java.util.HashMap;
import java.util.Map;

public class DelegatingRequestContextProvider {

   private final ManagedObjectContextHandler[] _handlers;

   public DelegatingRequestContextProvider(ManagedObjectContextHandler[] handlers) {
      _handlers = handlers;
   }

   public Map<String, String> getRequestContext() {
      Map<String, String> requestContext = new HashMap<>();
      for (ManagedObjectContextHandler handler : _handlers) {
         handler.addContext(requestContext);
      }
      return requestContext;
   }
}
