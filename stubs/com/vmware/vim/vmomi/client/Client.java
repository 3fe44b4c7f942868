// Stand-in for the VMOMI client: its calls reach the SMS stand-in (lab.SmsServer) at the endpoint
// that the (sidecar) URI leads to, run on the configured executor and carry the request context.
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.sms.ServiceInstance;
import com.vmware.vim.binding.sms.StorageManager;
import com.vmware.vim.binding.sms.Task;
import com.vmware.vim.binding.sms.provider.VasaProvider;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.impl.SslUtil;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vise.util.sidecar.SidecarUrlService;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLHandshakeException;

import lab.SmsServer;

public class Client {

   private static final Map<String, Class<? extends ManagedObject>> TYPES = Map.of(
         "SmsServiceInstance", ServiceInstance.class, "SmsStorageManager", StorageManager.class,
         "VasaProvider", VasaProvider.class, "SmsTask", Task.class);

   private final String _endpoint;
   private final HttpClientConfiguration _configuration;
   private volatile boolean _shutdown;

   private Client(URI uri, HttpClientConfiguration configuration) {
      _endpoint = SmsServer.endpointOf(SidecarUrlService.getTargetUrl(uri));
      _configuration = configuration;
   }

   public static class Factory {
      /**
       * The version class is never read in this stub, so every client behaves alike whatever
       * version it is given, unlike the VMOMI library, whose factory binds the client to the vmodl
       * version that class names.
       */
      public static Client createClient(URI uri, Class<?> versionClass,
            HttpClientConfiguration configuration) {
         VmodlContext.getContext();
         return new Client(uri, configuration);
      }
   }

   /**
    * The managed object of the reference's type; its calls go to the SMS stand-in.
    */
   public ManagedObject createStub(ManagedObjectReference ref) {
      Class<? extends ManagedObject> type = TYPES.get(ref.getType());
      if (type == null) {
         throw new IllegalArgumentException("Unknown managed object type " + ref.getType());
      }
      return (ManagedObject) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> call(ref, method, args == null ? new Object[0] : args));
   }

   public void shutdown() {
      _shutdown = true;
   }

   /**
    * A call whose last argument is a future completes it and returns at once; any other call
    * waits for its answer.
    */
   @SuppressWarnings("unchecked")
   private Object call(ManagedObjectReference ref, Method method, Object[] args) throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
         return method.invoke(ref, args);
      }
      boolean async = args.length > 0 && args[args.length - 1] instanceof BlockingFuture;
      BlockingFuture<Object> future =
            async ? (BlockingFuture<Object>) args[args.length - 1] : new BlockingFuture<Object>();
      Object[] params = async ? Arrays.copyOf(args, args.length - 1) : args;
      Map<String, String> context = _configuration.getRequestContextProvider().getRequestContext();
      _configuration.getExecutor().execute(() -> {
         try {
            future.complete(send(ref, method.getName(), params, context));
         } catch (Exception e) {
            future.completeExceptionally(e);
         }
      });
      if (async) {
         return null;
      }
      try {
         return future.get();
      } catch (ExecutionException e) {
         throw e.getCause();
      }
   }

   private Object send(ManagedObjectReference ref, String method, Object[] params,
         Map<String, String> context) throws Exception {
      if (_shutdown) {
         throw new IllegalStateException("The client of " + _endpoint + " has been shut down");
      }
      SmsServer server = SmsServer.at(_endpoint);
      if (server == null) {
         throw new UnexpectedStatusCodeException(503, "Service Unavailable: " + _endpoint);
      }
      if (!isTrusted(server.getCertificate())) {
         throw new SSLHandshakeException("The certificate of " + _endpoint + " is not trusted");
      }
      return server.invoke(ref, method, params, context);
   }

   private boolean isTrusted(X509Certificate certificate) throws Exception {
      HttpConfigurationImpl http = _configuration.getHttpConfiguration();
      return (http.getTrustStore() != null && http.getTrustStore().getCertificateAlias(certificate) != null)
            || (http.getThumbprintVerifier() != null && http.getThumbprintVerifier()
                  .verify(SslUtil.computeCertificateThumbprint(certificate)));
   }
}
