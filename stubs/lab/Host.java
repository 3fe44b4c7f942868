// Stand-in for the client platform that loads the plug-in: loads a lab file into the stand-ins,
// wires the plug-in as the platform does, then answers requests read one a line from standard
// input, printing each answer as JSON:
//   query <Type>:<value>@<vcGuid> <property> [<json>]   the @type method get<Property>
//   apply <Type>:<value>@<vcGuid> <SpecClass> <json>    SmsMutationProvider.apply
//   remove <Type>:<value>@<vcGuid> <SpecClass> <json>   SmsMutationProvider.remove
//   end-session                                         ends the current client's session
package lab;

import com.google.gson.Gson;
import com.vmware.cis.data.api.QueryService;
import com.vmware.vim.binding.sms.version.versions;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vsphere.client.sms.impl.SmsClientSessionEndListener;
import com.vmware.vsphere.client.sms.impl.SmsMutationProvider;
import com.vmware.vsphere.client.sms.impl.SmsPropertyProvider;
import com.vmware.vsphere.client.sms.impl.SmsServiceFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Host {

   public final Lab lab;

   public final SmsServiceFactory serviceFactory = new SmsServiceFactory();

   public final SmsPropertyProvider propertyProvider;

   public final SmsMutationProvider mutationProvider;

   private final Gson _gson = Lab.gson(null);

   public Host(String labFile) throws Exception {
      lab = new Lab(Paths.get(labFile));
      ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), runnable -> {
               Thread thread = new Thread(runnable, "vmomi-client");
               thread.setDaemon(true);
               return thread;
            });
      serviceFactory.setVersionClass(versions.version6.class);
      serviceFactory.setVmodlPackage("com.vmware.vim.binding.sms");
      serviceFactory.setThreadPoolExecutor(executor);
      serviceFactory.setKeystoreService(lab.keystoreService);
      serviceFactory.setLookupService(lab.lookupService);
      serviceFactory.setSidecarUrlService(new SidecarUrlService());
      serviceFactory.init();
      QueryService queryService = new QueryService(lab.inventory);
      propertyProvider = new SmsPropertyProvider(serviceFactory, lab.inventory, null,
            () -> queryService);
      mutationProvider = new SmsMutationProvider(serviceFactory);
      SessionUtil.addClientSessionEndListener(new SmsClientSessionEndListener());
   }

   /**
    * The answer to one request line as JSON; a failure as its class and message.
    */
   public String answer(String request) {
      try {
         return _gson.toJson(handle(request));
      } catch (Exception e) {
         return _gson.toJson(e, Throwable.class);
      }
   }

   public Object handle(String request) throws Exception {
      String[] words = request.trim().split("\\s+", 4);
      if (words[0].equals("end-session")) {
         SessionUtil.endSession(SessionUtil.getCurrentClientId());
         return "session ended";
      }
      if (words.length < 3 || !Arrays.asList("query", "apply", "remove").contains(words[0])) {
         throw new IllegalArgumentException("Unknown request: " + request);
      }
      ManagedObjectReference target = Lab.parseReference(words[1], null);
      String json = words.length > 3 ? words[3] : null;
      if (words[0].equals("query")) {
         String name = "get" + Character.toUpperCase(words[2].charAt(0)) + words[2].substring(1);
         for (Method method : SmsPropertyProvider.class.getMethods()) {
            type types = method.getAnnotation(type.class);
            if (types != null && method.getName().equals(name)
                  && Arrays.asList(types.value().split(",")).contains(target.getType())) {
               return invoke(method, propertyProvider, target, json);
            }
         }
         throw new IllegalArgumentException("No property " + words[2] + " of " + target.getType());
      }
      for (Method method : SmsMutationProvider.class.getMethods()) {
         if (method.getName().equals(words[0]) && method.getParameterCount() == 2
               && method.getParameterTypes()[1].getSimpleName().equals(words[2])) {
            return invoke(method, mutationProvider, target, json);
         }
      }
      throw new IllegalArgumentException("No " + words[0] + " of " + words[2]);
   }

   private Object invoke(Method method, Object provider, ManagedObjectReference target,
         String json) throws Exception {
      Object[] args = method.getParameterCount() == 1 ? new Object[] {target}
            : new Object[] {target, _gson.fromJson(json, method.getParameterTypes()[1])};
      try {
         return method.invoke(provider, args);
      } catch (InvocationTargetException e) {
         throw (Exception) e.getCause();
      }
   }

   public static void main(String[] args) throws Exception {
      Host host = new Host(args.length > 0 ? args[0] : "stubs/lab.json");
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String line = in.readLine(); line != null; line = in.readLine()) {
         if (!line.isBlank() && !line.startsWith("#")) {
            System.out.println(host.answer(line));
         }
      }
   }
}
