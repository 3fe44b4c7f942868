/*
 * Tests each storage provider mutation by passing a spec with a VC folder reference to the
 * mutation provider's apply or remove, and then reading the result back through the property
 * provider. Success shows as a null error on the OperationResult. A failure shows as an error
 * whose message equals a localized string from SmsUtil, while empty or missing arguments throw
 * IllegalArgumentException instead. The info helper closes the loop by looking up a provider by
 * uid in the VC's provider list. The last test drives SmsTaskWaiter directly with a task stub that
 * never finishes.
 */
package com.vmware.vsphere.client.sms.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.sms.Task;
import com.vmware.vim.binding.sms.TaskInfo;
import com.vmware.vim.binding.sms.provider.VasaProviderInfo;
import com.vmware.vim.binding.sms.provider.VasaProviderUpgradeSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vsphere.client.sms.CertificateInfo;
import com.vmware.vsphere.client.sms.ReconnectStorageProviderSpec;
import com.vmware.vsphere.client.sms.RefreshStorageProviderCertificateSpec;
import com.vmware.vsphere.client.sms.ResyncVsanProvidersSpec;
import com.vmware.vsphere.client.sms.StorageContainerInfo;
import com.vmware.vsphere.client.sms.StorageProviderInfo;
import com.vmware.vsphere.client.sms.StorageProviderReauthenticateHostsSpec;
import com.vmware.vsphere.client.sms.StorageProviderReauthenticateVcSpec;
import com.vmware.vsphere.client.sms.StorageProviderRegisterSpec;
import com.vmware.vsphere.client.sms.StorageProviderSyncSpec;
import com.vmware.vsphere.client.sms.StorageProviderUnregisterSpec;
import com.vmware.vsphere.client.sms.StorageProviderUpgradeSpec;
import com.vmware.vsphere.client.sms.util.SmsUtil;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.concurrent.TimeoutException;

import lab.Host;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SmsMutationProviderTest {

   private static final ManagedObjectReference VC70 = folder("vc70-guid");

   private Host host;

   @BeforeEach
   void start() throws Exception {
      host = new Host("stubs/lab.json");
   }

   private static ManagedObjectReference folder(String guid) {
      return new ManagedObjectReference("Folder", "group-d1", guid);
   }

   /**
    * The uid is the reference's value and the guid is null, the same form that a successful
    * register returns as its result.
    */
   private static ManagedObjectReference provider(String uid) {
      return new ManagedObjectReference("VasaProvider", uid, null);
   }

   private static String text(String key) {
      return SmsUtil.getLocalizedString(key);
   }

   /**
    * The provider's info as the property provider reads it, or null when it is not registered.
    */
   private VasaProviderInfo info(ManagedObjectReference vc, String uid) throws Exception {
      // Scans in list order and returns the first provider with a matching uid.
      for (StorageProviderInfo provider : host.propertyProvider.getStorageProviders(vc)) {
         if (provider.providerInfo.uid.equals(uid)) {
            return (VasaProviderInfo) provider.providerInfo;
         }
      }
      return null;
   }

   /**
    * Name B and user admin stay fixed; only the URL and the password change between tests.
    */
   private static StorageProviderRegisterSpec registerSpec(String url, String password) {
      StorageProviderRegisterSpec spec = new StorageProviderRegisterSpec();
      spec.providerName = "B";
      spec.providerUrl = url;
      spec.username = "admin";
      spec.password = password;
      return spec;
   }

   private static StorageProviderSyncSpec syncSpec(String uid) {
      StorageProviderSyncSpec spec = new StorageProviderSyncSpec();
      spec.vasaStorageProvider = provider(uid);
      return spec;
   }

   private static StorageProviderUnregisterSpec unregisterSpec(String uid) {
      StorageProviderUnregisterSpec spec = new StorageProviderUnregisterSpec();
      spec.uid = uid;
      return spec;
   }

   /**
    * Always targets vp-array with the password a-secret; only the username varies, and it decides
    * whether the credential check passes.
    */
   private static StorageProviderUpgradeSpec upgradeSpec(String username) {
      StorageProviderUpgradeSpec spec = new StorageProviderUpgradeSpec();
      spec.upgradeSpec = new VasaProviderUpgradeSpec();
      spec.upgradeSpec.providerUid = "vp-array";
      spec.upgradeSpec.username = username;
      spec.upgradeSpec.password = "a-secret";
      return spec;
   }

   private static StorageProviderReauthenticateVcSpec reauthenticateVcSpec(String password) {
      StorageProviderReauthenticateVcSpec spec = new StorageProviderReauthenticateVcSpec();
      spec.vasaStorageProvider = provider("vp-legacy");
      spec.username = "admin";
      spec.password = password;
      return spec;
   }

   @Test
   void registerRejectsBadInputBeforeAnyConnection() {
      // No VC has this guid, so any attempt to connect would fail differently.
      OperationResult badUrl = host.mutationProvider.apply(folder("no-such-vc"),
            registerSpec("not a url", "b-secret"));
      assertEquals(text("error.invalidUrl"), badUrl.error.getMessage());

      // A well-formed URL, but the certificate bytes do not parse, so this fails on the file
      // check.
      StorageProviderRegisterSpec badFile = registerSpec("https://vasa-b.lab.local:9443/vasa", "b-secret");
      badFile.certificate = "not a certificate".getBytes();
      assertEquals(text("error.invalidCertificateFile"),
            host.mutationProvider.apply(VC70, badFile).error.getMessage());
   }

   @Test
   void untrustedProviderGivesItsCertificateAndASecondTryWithItRegisters() throws Exception {
      StorageProviderRegisterSpec spec = registerSpec("https://vasa-b.lab.local:9443/vasa", "b-secret");
      // The first try has no certificate, so registration is refused and the result holds the
      // provider's certificate instead of a reference.
      OperationResult untrusted = host.mutationProvider.apply(VC70, spec);
      assertEquals(text("error.certificateNotTrusted"), untrusted.error.getMessage());
      CertificateInfo certificate = (CertificateInfo) untrusted.result;
      X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(certificate.certificate));
      assertEquals("CN=vasa-b.lab.local", x509.getSubjectX500Principal().getName());
      // The thumbprint is the SHA-1 of the certificate bytes, written as upper-case hex pairs
      // joined by colons.
      assertEquals(HexFormat.ofDelimiter(":").withUpperCase()
            .formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.certificate)),
            certificate.sslThumbprint);
      assertEquals("CN=vasa-b.lab.local", certificate.details.subjectName);
      // The refused try leaves no provider with uid vp-b.
      assertNull(info(VC70, "vp-b"));

      // Sending back the certificate that was returned makes the second apply succeed.
      spec.certificate = certificate.certificate;
      OperationResult registered = host.mutationProvider.apply(VC70, spec);
      assertNull(registered.error);
      String uid = ((ManagedObjectReference) registered.result).getValue();
      assertEquals(provider(uid), registered.result);
      assertEquals("B", info(VC70, uid).name);
      // The new provider's array becomes the second system, and its container the third in the
      // VC's container list, linked to the new uid.
      assertEquals("array-b1", host.propertyProvider.getStorageProviderSystems(VC70)[1].storageArray.uuid);
      StorageContainerInfo containerB1 = host.propertyProvider.getStorageContainersInfo(VC70)[2];
      assertEquals(uid, containerB1.providerInfo[0].uid);
   }

   @Test
   void syncSetsTheLastSyncTimeAndATaskFaultReachesTheResultLocalized() throws Exception {
      assertNull(host.mutationProvider.apply(VC70, syncSpec("vp-array")).error);
      assertNotNull(info(VC70, "vp-array").lastSyncTime);

      // vp-offline's sync fails, and the fault comes back as the localized ProviderSyncFailed text
      // in the result, not as an exception.
      assertEquals(text("error.ProviderSyncFailed"),
            host.mutationProvider.apply(VC70, syncSpec("vp-offline")).error.getMessage());
   }

   @Test
   void resyncVsanProvidersOnTheNewAndTheOldVc() throws Exception {
      // On the 7.0 VC only the internal provider is resynced, so vp-array still has no last sync
      // time.
      assertNull(host.mutationProvider.apply(VC70, new ResyncVsanProvidersSpec()).error);
      assertNotNull(info(VC70, "vp-internal").lastSyncTime);
      assertNull(info(VC70, "vp-array").lastSyncTime);

      // The 6.0 SMS has no resyncInternalVasaProvider, so only resyncVsanProviders works there.
      ManagedObjectReference vc60 = folder("vc60-guid");
      assertNull(host.mutationProvider.apply(vc60, new ResyncVsanProvidersSpec()).error);
      assertNotNull(info(vc60, "vp60-internal").lastSyncTime);
   }

   @Test
   void refreshCertificateRereadsTheProviderCertificate() throws Exception {
      // vp-array starts with an empty certificate; after the refresh it matches vp-legacy's
      // certificate.
      assertEquals("", info(VC70, "vp-array").certificate);
      RefreshStorageProviderCertificateSpec spec = new RefreshStorageProviderCertificateSpec();
      spec.vasaStorageProvider = provider("vp-array");
      assertNull(host.mutationProvider.apply(VC70, spec).error);
      assertEquals(info(VC70, "vp-legacy").certificate, info(VC70, "vp-array").certificate);
   }

   @Test
   void reconnectBringsTheProviderOnline() throws Exception {
      ReconnectStorageProviderSpec spec = new ReconnectStorageProviderSpec();
      spec.vasaStorageProvider = provider("vp-offline");
      assertNull(host.mutationProvider.apply(VC70, spec).error);
      assertEquals("online", info(VC70, "vp-offline").status);
   }

   @Test
   void unregisterThroughApplyAndRemove() throws Exception {
      // apply returns the VC as the entity and remove returns none; both take the provider out of
      // the list.
      OperationResult applied = host.mutationProvider.apply(VC70, unregisterSpec("vp-offline"));
      assertNull(applied.error);
      assertEquals(VC70, applied.entity);
      assertNull(info(VC70, "vp-offline"));

      OperationResult removed = host.mutationProvider.remove(VC70, unregisterSpec("vp-legacy"));
      assertNull(removed.error);
      assertNull(removed.entity);
      assertNull(info(VC70, "vp-legacy"));

      // Removing a provider that is already gone gives the providerNotFound text, not an
      // exception.
      assertEquals(text("error.providerNotFound"),
            host.mutationProvider.remove(VC70, unregisterSpec("vp-legacy")).error.getMessage());
   }

   @Test
   void upgradeRaisesTheVasaVersion() throws Exception {
      // The first upgrade raises vp-array to 4.0, the same version the property provider offers as
      // providerVersionForUpgrade.
      assertNull(host.mutationProvider.apply(VC70, upgradeSpec("admin")).error);
      assertEquals("4.0", info(VC70, "vp-array").vasaVersion);
      // Now there is no newer version: the credentials are checked first, then the task fails.
      assertEquals(text("error.incorrectUsernamePassword"),
            host.mutationProvider.apply(VC70, upgradeSpec("nobody")).error.getMessage());
      assertEquals(text("error.providerRegistrationFault"),
            host.mutationProvider.apply(VC70, upgradeSpec("admin")).error.getMessage());
      // Neither failed attempt changes the version.
      assertEquals("4.0", info(VC70, "vp-array").vasaVersion);
   }

   @Test
   void reauthenticateTheVcClientOfAProvider() {
      // Only the password differs between these two calls: a-secret succeeds, and wrong gives the
      // incorrect username or password text.
      assertNull(host.mutationProvider.apply(VC70, reauthenticateVcSpec("a-secret")).error);
      assertEquals(text("error.incorrectUsernamePassword"),
            host.mutationProvider.apply(VC70, reauthenticateVcSpec("wrong")).error.getMessage());
   }

   @Test
   void upgradeAndReauthenticationThrowOnEmptyArguments() {
      // An empty username, a missing upgradeSpec, an empty password and a null provider reference
      // all throw instead of returning an error result.
      assertThrows(IllegalArgumentException.class,
            () -> host.mutationProvider.apply(VC70, upgradeSpec("")));
      assertThrows(IllegalArgumentException.class,
            () -> host.mutationProvider.apply(VC70, new StorageProviderUpgradeSpec()));
      assertThrows(IllegalArgumentException.class,
            () -> host.mutationProvider.apply(VC70, reauthenticateVcSpec("")));
      StorageProviderReauthenticateVcSpec noProvider = reauthenticateVcSpec("a-secret");
      noProvider.vasaStorageProvider = null;
      assertThrows(IllegalArgumentException.class,
            () -> host.mutationProvider.apply(VC70, noProvider));
   }

   @Test
   void reauthenticateHosts() {
      // The hosts spec has no fields, so only the VC reference steers it; on success the result
      // names that VC as its entity.
      OperationResult result =
            host.mutationProvider.apply(VC70, new StorageProviderReauthenticateHostsSpec());
      assertNull(result.error);
      assertEquals(VC70, result.entity);
   }

   @Test
   void taskWaiterEndsATaskThatNeverFinishesAtItsLimit() {
      // Every query reports running and completes the future at once, so only the timeout can end
      // the wait.
      Task running = future -> {
         TaskInfo info = new TaskInfo();
         info.state = TaskInfo.State.running.name();
         future.complete(info);
      };
      long start = System.currentTimeMillis();
      assertThrows(TimeoutException.class, () -> new SmsTaskWaiter(running).waitTaskToComplete(300));
      // At least 300 ms must pass, because the waiter sleeps up to the deadline before it throws.
      assertTrue(System.currentTimeMillis() - start >= 300);
   }
}
