// Stand-in for the VMOMI client settings: executor, HTTP settings and request context.
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vise.vim.commons.vmomi.request.DelegatingRequestContextProvider;
import com.vmware.vise.vim.commons.vmomi.response.ResultInterceptorImpl;

import java.util.concurrent.Executor;

public class HttpClientConfiguration {

   private Executor _executor;
   private HttpConfigurationImpl _httpConfiguration;
   private DelegatingRequestContextProvider _requestContextProvider;

   public static class Factory {
      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfiguration();
      }
   }

   public void setExecutor(Executor executor) {
      _executor = executor;
   }

   public Executor getExecutor() {
      return _executor;
   }

   public void setHttpConfiguration(HttpConfigurationImpl httpConfiguration) {
      _httpConfiguration = httpConfiguration;
   }

   public HttpConfigurationImpl getHttpConfiguration() {
      return _httpConfiguration;
   }

   public void setRequestContextProvider(DelegatingRequestContextProvider requestContextProvider) {
      _requestContextProvider = requestContextProvider;
   }

   public DelegatingRequestContextProvider getRequestContextProvider() {
      return _requestContextProvider;
   }

   /**
    * The client stand-in hands results on as the SMS stand-in gives them.
    */
   public void setResultInterceptor(ResultInterceptorImpl resultInterceptor) {
   }
}
