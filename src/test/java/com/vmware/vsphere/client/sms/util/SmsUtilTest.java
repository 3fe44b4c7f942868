/*
 * Checks SmsUtil and SmsServiceLocationLookup against fixed inputs: the fault-to-message mapping
 * in handleSmsError, certificate parsing in extractCertificateDetails, and how the SMS endpoint is
 * derived from a VcService URL. Each test stands alone and shares no state, and vcAt builds the
 * VcService a lookup needs, so only its URL matters to these checks.
 */
package com.vmware.vsphere.client.sms.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vim.binding.sms.fault.ProviderNotFound;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.sms.CertificateDetailsInfo;
import com.vmware.vsphere.client.sms.impl.LocationLookupException;

import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class SmsUtilTest {

   /**
    * Base64 body with no BEGIN/END lines; the second test feeds it both wrapped in PEM armour and
    * bare, so both forms must decode to the same certificate.
    */
   private static final String CERTIFICATE_BODY =
         "MIIBSzCB8qADAgECAgkA9XpF1RVqxLgwCgYIKoZIzj0EAwIwGTEXMBUGA1UEAxMOdGVzdC5sYWIubG9jYWwwIBcNMjYxMjE3MTIxNTI0WhgPMjEyNjExMjMxMjE1MjRaMBkxFzAVBgNVBAMTDnRlc3QubGFiLmxvY2FsMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEZwZL3ZcanH/fqQBjRnoZ1v7k+KXiRKJwqcmjFOR07O0qr9blyiF4tZan7vLFY+n13ydJcjgs9aFg/cAhV45Kn6MhMB8wHQYDVR0OBBYEFPrHHCMpnJUb5BVKM7LqLJU+t6BwMAoGCCqGSM49BAMCA0gAMEUCIFFDr7eY4N5cxEjRl8Z/mnQMEoPDoZ+V3/ieTpcB9OHFAiEA53RgRXw3EjOYjMSfJsL6cwXtOnfYLaKY/nE6U3hOosA=";

   @Test
   void handleSmsErrorLocalizesListedFaultsAndTheirDirectCause() {
      ProviderNotFound fault = new ProviderNotFound();
      Exception direct = SmsUtil.handleSmsError(fault);
      // Compared with the bundle lookup rather than a literal, so this check holds whatever the
      // bundle text is; the wrapped case below fixes the English wording.
      assertEquals(SmsUtil.getLocalizedString("error.providerNotFound"), direct.getMessage());
      // The returned exception keeps the given fault as its cause, so the SMS fault type stays
      // reachable from it.
      assertSame(fault, direct.getCause());

      ExecutionException wrapped = new ExecutionException(fault);
      // An ExecutionException is not itself a listed fault, so the message has to come from
      // looking through to its direct cause.
      Exception fromCause = SmsUtil.handleSmsError(wrapped);
      assertEquals("The storage provider was not found.", fromCause.getMessage());
      // The cause is the ExecutionException that was passed in, not the inner fault: only the
      // message lookup looks through the wrapper.
      assertSame(wrapped, fromCause.getCause());

      IllegalStateException unlisted = new IllegalStateException("boom");
      // An exception type with no mapping comes back as the same object, not wrapped.
      assertSame(unlisted, SmsUtil.handleSmsError(unlisted));
   }

   @Test
   void extractCertificateDetailsReadsPemAndBareBase64() {
      String pem = "-----BEGIN CERTIFICATE-----\n" + CERTIFICATE_BODY + "\n-----END CERTIFICATE-----";
      CertificateDetailsInfo details = SmsUtil.extractCertificateDetails(pem);
      assertEquals("CN=test.lab.local", details.subjectName);
      assertEquals("CN=test.lab.local", details.issuerName);
      assertEquals(3, details.version);
      assertEquals("X.509", details.kind);
      assertEquals("SHA256withECDSA", details.algorithmName);
      assertEquals("EC", details.publicKeyAlgorithmName);

      // Bare Base64 must give details equal to the PEM result.
      assertEquals(details, SmsUtil.extractCertificateDetails(CERTIFICATE_BODY));
      // Text that does not parse gives null instead of throwing.
      assertNull(SmsUtil.extractCertificateDetails("not a certificate"));
   }

   @Test
   void smsLocationIsTheVcHostAndPortUnderSmsSdk() throws Exception {
      assertEquals("https://vc.lab.local:8443/sms/sdk", SmsServiceLocationLookup
            .getSmsServiceLocation(vcAt("https://vc.lab.local:8443/sdk")).toString());

      // An empty VC URL must throw LocationLookupException with the localized retrieval message
      // instead of producing a location.
      LocationLookupException e = assertThrows(LocationLookupException.class,
            () -> SmsServiceLocationLookup.getSmsServiceLocation(vcAt("")));
      assertEquals(SmsUtil.getLocalizedString("error.FailedToRetrieveVcServiceUrl"), e.getMessage());
   }

   private static VcService vcAt(String url) {
      return new VcService("vc-guid", url, "7.0", null, null);
   }
}
