// Stand-in for the servers around the plug-in: loads the lab file into the VC, lookup, keystore,
// inventory and SMS stand-ins. The file holds the certificates of the lab's hosts (Base64 DER by
// host name) and, for each VC, its guid, URL, version, session cookie, node id, whether it is in
// the startup linked group, its SMS and its inventory.
package lab;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.host.VvolDatastoreInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.SslUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;
import com.vmware.vise.vim.lookup.LookupService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Lab {

   private static final Map<String, Type> PROPERTY_TYPES =
         Map.of("info", VvolDatastoreInfo.class, "hostMount", Datastore.HostMount[].class);

   private static class LabFile {
      Map<String, String> certificates;
      List<VcLab> vcs;
   }

   private static class VcLab {
      String guid;
      String url;
      String version;
      String sessionCookie;
      String nodeId;
      boolean startupLinkedGroup;
      SmsServer sms;
      Map<String, JsonObject> inventory;
   }

   public final Inventory inventory = new Inventory();

   public final LookupService lookupService = new LookupService();

   public final KeystoreService keystoreService;

   /**
    * Loads the lab in place of whatever was loaded before.
    */
   public Lab(Path labFile) throws Exception {
      LabFile lab = gson(null).fromJson(Files.readString(labFile), LabFile.class);
      Map<String, X509Certificate> certificates = new HashMap<>();
      CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
      for (Map.Entry<String, String> entry : lab.certificates.entrySet()) {
         certificates.put(entry.getKey(), (X509Certificate) certificateFactory.generateCertificate(
               new ByteArrayInputStream(Base64.getDecoder().decode(entry.getValue()))));
      }
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      keyStore.load(null, null);
      keystoreService = new KeystoreService(keyStore);

      SessionUtil.reset();
      VimSessionUtil.clearServices();
      SmsServer.stopAll();
      List<VcService> startupGroup = new ArrayList<>();
      for (VcLab vc : lab.vcs) {
         X509Certificate vcCertificate = certificates.get(URI.create(vc.url).getHost());
         VcService vcService = new VcService(vc.guid, vc.url, vc.version,
               vcCertificate == null ? null : SslUtil.computeCertificateThumbprint(vcCertificate),
               new VcServiceConnectionInfo(vc.sessionCookie));
         VimSessionUtil.addService(vcService);
         if (vc.startupLinkedGroup) {
            startupGroup.add(vcService);
            keyStore.setCertificateEntry(vc.guid, certificates.get(URI.create(vc.sms.url).getHost()));
            lookupService.register(new ServiceRegistration.Info(vc.guid, vc.nodeId,
                  new ServiceRegistration.ServiceType("com.vmware.vim", "vc"),
                  new ServiceRegistration.Endpoint(URI.create(vc.url), "com.vmware.vim")));
            lookupService.register(new ServiceRegistration.Info(vc.guid + ":sms", vc.nodeId,
                  new ServiceRegistration.ServiceType("com.vmware.vim.sms", "sms"),
                  new ServiceRegistration.Endpoint(URI.create(vc.sms.url), "com.vmware.vim.sms")));
         }
         vc.sms.start(vcService, certificates);
         loadInventory(vc.guid, vc.inventory);
      }
      VimSessionUtil.setLinkedVcGroupRegistry(new LinkedVcGroupRegistry(
            new LinkedVcGroup(startupGroup.toArray(new VcService[0]))));
   }

   /**
    * Each object is "Type:value" with its properties and, under "relations", the objects it
    * reaches by each relation; references without "@guid" are the VC's own.
    */
   private void loadInventory(String guid, Map<String, JsonObject> objects) {
      Gson gson = gson(guid);
      Type relationsType = new TypeToken<Map<String, List<ManagedObjectReference>>>() {}.getType();
      for (Map.Entry<String, JsonObject> object : objects.entrySet()) {
         Map<String, Object> properties = new LinkedHashMap<>();
         Map<String, List<ManagedObjectReference>> relations = new HashMap<>();
         for (Map.Entry<String, JsonElement> entry : object.getValue().entrySet()) {
            if (entry.getKey().equals("relations")) {
               relations = gson.fromJson(entry.getValue(), relationsType);
            } else {
               properties.put(entry.getKey(), gson.fromJson(entry.getValue(),
                     PROPERTY_TYPES.getOrDefault(entry.getKey(), Object.class)));
            }
         }
         inventory.add(parseReference(object.getKey(), guid), properties, relations);
      }
   }

   /**
    * "Type:value@guid"; without "@guid" the reference has the default guid.
    */
   public static ManagedObjectReference parseReference(String text, String defaultGuid) {
      int colon = text.indexOf(':');
      int at = text.lastIndexOf('@');
      if (colon < 1) {
         throw new IllegalArgumentException("Not a reference Type:value[@guid]: " + text);
      }
      return at > colon
            ? new ManagedObjectReference(text.substring(0, colon), text.substring(colon + 1, at),
                  text.substring(at + 1))
            : new ManagedObjectReference(text.substring(0, colon), text.substring(colon + 1),
                  defaultGuid);
   }

   /**
    * JSON with references as "Type:value@guid", byte arrays as Base64 and exceptions as their
    * class and message.
    */
   public static Gson gson(String defaultGuid) {
      return new GsonBuilder().disableHtmlEscaping()
            .registerTypeAdapter(ManagedObjectReference.class, new TypeAdapter<ManagedObjectReference>() {
               public void write(JsonWriter out, ManagedObjectReference ref) throws IOException {
                  out.value(ref.toString());
               }

               public ManagedObjectReference read(JsonReader in) throws IOException {
                  return parseReference(in.nextString(), defaultGuid);
               }
            }.nullSafe())
            .registerTypeAdapter(byte[].class, new TypeAdapter<byte[]>() {
               public void write(JsonWriter out, byte[] bytes) throws IOException {
                  out.value(Base64.getEncoder().encodeToString(bytes));
               }

               public byte[] read(JsonReader in) throws IOException {
                  return Base64.getDecoder().decode(in.nextString().getBytes(StandardCharsets.US_ASCII));
               }
            }.nullSafe())
            .registerTypeHierarchyAdapter(Throwable.class, new TypeAdapter<Throwable>() {
               public void write(JsonWriter out, Throwable error) throws IOException {
                  out.beginObject().name("class").value(error.getClass().getSimpleName())
                        .name("message").value(error.getMessage()).endObject();
               }

               public Throwable read(JsonReader in) {
                  throw new UnsupportedOperationException("Faults are not read");
               }
            }.nullSafe())
            .create();
   }
}
