/*
 * Tests how SMS connections are reached, trusted, cached and dropped, against a lab host built
 * from stubs/lab.json that supplies a service factory and a property provider. Each test reaches
 * SMS either through the property provider with a VC folder reference or directly through
 * SmsSessionUtil.getService. It then checks AboutInfo names, or the exceptions and localized
 * messages that come back. Several tests first change session state through VimSessionUtil or
 * SessionUtil, such as adding a VC service, ending a session or replacing a cookie, and then look
 * the service up again.
 */
package com.vmware.vsphere.client.sms.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vim.binding.sms.AboutInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;
import com.vmware.vsphere.client.sms.SmsService;
import com.vmware.vsphere.client.sms.util.SmsSessionUtil;
import com.vmware.vsphere.client.sms.util.SmsUtil;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpSession;

import lab.Host;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SmsConnectionTest {

   private Host host;

   /**
    * Every test gets a new Host read from the same stub file.
    */
   @BeforeEach
   void start() throws Exception {
      host = new Host("stubs/lab.json");
   }

   /**
    * Only the guid picks the VC; every VC in these tests uses the same type and value.
    */
   private static ManagedObjectReference folder(String guid) {
      return new ManagedObjectReference("Folder", "group-d1", guid);
   }

   /**
    * Goes through the current client session's cache, so two calls with the same guid can return
    * the same instance.
    */
   private SmsService service(String guid) throws Exception {
      return SmsSessionUtil.getService(guid, host.serviceFactory);
   }

   /**
    * A blocking round trip to the service instance; a client that is shut down or cut off shows up
    * as ExecutionException from future.get.
    */
   private static AboutInfo about(SmsService service) throws Exception {
      BlockingFuture<AboutInfo> future = new BlockingFuture<AboutInfo>();
      service.getServiceInstace().queryAboutInfo(future);
      return future.get();
   }

   /**
    * The 7.0 VC's SMS is on another host than the VC, found only through the lookup service, and
    * trusted only through the keystore; the 6.0 VC's SMS is at the VC's URL, trusted by the VC's
    * thumbprint.
    */
   @Test
   void smsAboutInfoOfEachVc() throws Exception {
      assertEquals("Storage Management Service 7.0.3",
            host.propertyProvider.getSmsAboutInfo(folder("vc70-guid")).fullName);
      assertEquals("Storage Management Service 6.0.0",
            host.propertyProvider.getSmsAboutInfo(folder("vc60-guid")).fullName);
   }

   @Test
   void aVcWhoseThumbprintIsNotItsSmsCertificateIsRefused() {
      // Registers vc60-guid again with a thumbprint that does not match its SMS certificate, so
      // the TLS handshake fails and the SSLHandshakeException arrives as the cause of an
      // ExecutionException.
      VimSessionUtil.addService(new VcService("vc60-guid", "https://vc60.lab.local:443/sdk",
            "6.0.0", "00:11", new VcServiceConnectionInfo("vc60-cookie-1")));
      Exception e = assertThrows(ExecutionException.class,
            () -> host.propertyProvider.getSmsAboutInfo(folder("vc60-guid")));
      assertInstanceOf(SSLHandshakeException.class, e.getCause());
   }

   @Test
   void endedSessionLogsOutItsServicesAndTheNextRequestConnectsAnew() throws Exception {
      SmsService before = service("vc70-guid");
      SmsService other = service("vc60-guid");
      // Ending the session logs out both cached services: before fails with an
      // IllegalStateException cause, and the next lookup builds a new service that answers.
      SessionUtil.endSession(SessionUtil.getCurrentClientId());

      assertInstanceOf(IllegalStateException.class,
            assertThrows(ExecutionException.class, () -> about(before)).getCause());
      assertThrows(ExecutionException.class, () -> about(other));
      SmsService after = service("vc70-guid");
      assertNotSame(before, after);
      assertEquals("SMS", about(after).name);
   }

   @Test
   void serviceIsCachedPerVcSessionCookie() throws Exception {
      SmsService first = service("vc70-guid");
      // The same guid under the same cookie gives the cached instance; another VC gives a
      // different one.
      assertSame(first, service("vc70-guid"));
      assertNotSame(first, service("vc60-guid"));

      // A session handed in, as from a background thread, keeps its own cache.
      Map<String, Object> attributes = new HashMap<String, Object>();
      // A minimal HttpSession backed by a map: getAttribute reads the map, and every other call is
      // treated as a put of its first two arguments, so only getAttribute and setAttribute behave
      // like a session.
      HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HttpSession.class}, (proxy, method, args) ->
                  "getAttribute".equals(method.getName()) ? attributes.get(args[0])
                        : attributes.put((String) args[0], args[1]));
      SmsService own = SmsSessionUtil.getService("vc70-guid", session, host.serviceFactory);
      // The handed-in session keeps its own cache, so it gets a separate service and leaves the
      // current session's service as it was.
      assertNotSame(first, own);
      assertSame(own, SmsSessionUtil.getService("vc70-guid", session, host.serviceFactory));
      assertSame(first, service("vc70-guid"));

      // A new VC cookie makes the next lookup connect again; the old service, still on the first
      // cookie, fails with an error that handleSmsError maps to the invalidSession text.
      VimSessionUtil.getService("vc70-guid", null).getConnectionInfo().setSessionCookie("vc70-cookie-2");
      SmsService relogged = service("vc70-guid");
      assertNotSame(first, relogged);
      assertEquals("SMS", about(relogged).name);
      Exception stale = assertThrows(ExecutionException.class, () -> about(first));
      assertEquals(SmsUtil.getLocalizedString("error.invalidSession"),
            SmsUtil.handleSmsError(stale).getMessage());
   }

   @Test
   void endpointWithNoSmsGivesServiceUnavailable() {
      // A VC with no SMS and no thumbprint: reading about info fails with the serviceUnavailable
      // text as its message, and listing providers throws SmsServiceUnableToConnectException with
      // the same text.
      VimSessionUtil.addService(new VcService("vc-down", "https://down.lab.local:443/sdk", "6.0.0",
            null, new VcServiceConnectionInfo("down-cookie")));
      Exception e = assertThrows(Exception.class,
            () -> host.propertyProvider.getSmsAboutInfo(folder("vc-down")));
      assertEquals(SmsUtil.getLocalizedString("error.serviceUnavailable"), e.getMessage());
      Exception storage = assertThrows(SmsServiceUnableToConnectException.class,
            () -> host.propertyProvider.getStorageProviders(folder("vc-down")));
      assertEquals(SmsUtil.getLocalizedString("error.serviceUnavailable"), storage.getMessage());
   }

   @Test
   void initTwiceIsHarmless() throws Exception {
      // Calling init once more on the same factory must leave lookups working.
      host.serviceFactory.init();
      assertEquals("SMS", host.propertyProvider.getSmsAboutInfo(folder("vc70-guid")).name);
   }
}
