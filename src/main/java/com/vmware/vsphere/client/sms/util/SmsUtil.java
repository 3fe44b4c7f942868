/*
 * Maps SMS fault classes to localized message keys, wraps errors in localized exceptions and
 * parses certificate strings into CertificateDetailsInfo. Error handling goes from handleSmsError,
 * which checks the error's exact class and then its direct cause against FAULT_KEYS, through
 * getLocalizedException and getLocalizedString, which reads the "SmsService" resource bundle.
 * getMethodFault adds one more step, passing the mapped exception to MixedUtil. FAULT_KEYS is
 * filled once in the static block and only read after that.
 */
package com.vmware.vsphere.client.sms.util;

import com.vmware.vim.binding.sms.fault.AuthConnectionFailed;
import com.vmware.vim.binding.sms.fault.CertificateAuthorityFault;
import com.vmware.vim.binding.sms.fault.CertificateNotImported;
import com.vmware.vim.binding.sms.fault.CertificateNotTrusted;
import com.vmware.vim.binding.sms.fault.CertificateRefreshFailed;
import com.vmware.vim.binding.sms.fault.CertificateRevocationFailed;
import com.vmware.vim.binding.sms.fault.IncorrectUsernamePassword;
import com.vmware.vim.binding.sms.fault.InvalidCertificate;
import com.vmware.vim.binding.sms.fault.InvalidSession;
import com.vmware.vim.binding.sms.fault.InvalidUrl;
import com.vmware.vim.binding.sms.fault.MultipleSortSpecsNotSupported;
import com.vmware.vim.binding.sms.fault.NoCommonProviderForAllBackings;
import com.vmware.vim.binding.sms.fault.ProviderConnectionFailed;
import com.vmware.vim.binding.sms.fault.ProviderNotFound;
import com.vmware.vim.binding.sms.fault.ProviderRegistrationFault;
import com.vmware.vim.binding.sms.fault.ProviderSyncFailed;
import com.vmware.vim.binding.sms.fault.ProviderUnregistrationFault;
import com.vmware.vim.binding.sms.fault.ProxyRegistrationFailed;
import com.vmware.vim.binding.sms.fault.QueryExecutionFault;
import com.vmware.vim.binding.sms.fault.QueryNotSupported;
import com.vmware.vim.binding.sms.fault.ServiceNotInitialized;
import com.vmware.vim.binding.sms.fault.SyncInProgress;
import com.vmware.vim.binding.sms.fault.VmscProfileNotSupported;
import com.vmware.vim.binding.sms.fault.VsanProvidersResyncFailed;
import com.vmware.vim.binding.sms.fault.VvolRebindFault;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.sms.CertificateDetailsInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains misc utilities for SMS operations
 */
public class SmsUtil {
	/**
	 * Bundle name that getLocalizedString looks keys up in, through SmsUtil's own class loader.
	 */
	private static final String RESOURCE_BUNDLE_NAME = "SmsService";

	/**
	 * The header is also the marker that extractCertificateDetails uses to tell whether input is
	 * already PEM; the footer is only added when wrapping.
	 */
	private static final String PEM_CERTIFICATE_HEADER = "-----BEGIN CERTIFICATE-----";
	private static final String PEM_CERTIFICATE_FOOTER = "-----END CERTIFICATE-----";

	private static final Log _logger = LogFactory
			.getLog(SmsUtil.class);

	/**
	 * Keys are matched by exact runtime class, so a subclass of a listed fault finds no entry
	 * unless it is listed itself.
	 */
	private static final Map<Class<?>, String> FAULT_KEYS = new HashMap<Class<?>, String>();
	static {
	   FAULT_KEYS.put(AuthConnectionFailed.class, "error.authConnectionFailed");
	   FAULT_KEYS.put(CertificateAuthorityFault.class, "error.certificateAuthorityFault");
	   FAULT_KEYS.put(CertificateNotImported.class, "error.certificateNotImported");
	   FAULT_KEYS.put(CertificateNotTrusted.class, "error.certificateNotTrusted");
	   FAULT_KEYS.put(CertificateRefreshFailed.class, "error.certificateRefreshFailed");
	   FAULT_KEYS.put(CertificateRevocationFailed.class, "error.CertificateRevocationFailed");
	   FAULT_KEYS.put(IncorrectUsernamePassword.class, "error.incorrectUsernamePassword");
	   FAULT_KEYS.put(InvalidCertificate.class, "error.invalidCertificate");
	   FAULT_KEYS.put(InvalidSession.class, "error.invalidSession");
	   FAULT_KEYS.put(InvalidUrl.class, "error.invalidUrl");
	   FAULT_KEYS.put(MultipleSortSpecsNotSupported.class, "error.multipleSortSpecsNotSupported");
	   FAULT_KEYS.put(NoCommonProviderForAllBackings.class, "error.noCommonProviderForAllBackings");
	   FAULT_KEYS.put(ProviderConnectionFailed.class, "error.providerConnectionFailed");
	   FAULT_KEYS.put(ProviderNotFound.class, "error.providerNotFound");
	   FAULT_KEYS.put(ProviderRegistrationFault.class, "error.providerRegistrationFault");
	   FAULT_KEYS.put(ProviderSyncFailed.class, "error.ProviderSyncFailed");
	   FAULT_KEYS.put(ProviderUnregistrationFault.class, "error.ProviderUnregistrationFault");
	   FAULT_KEYS.put(ProxyRegistrationFailed.class, "error.proxyRegistrationFailed");
	   FAULT_KEYS.put(QueryExecutionFault.class, "error.queryExecutionFault");
	   FAULT_KEYS.put(QueryNotSupported.class, "error.queryNotSupported");
	   FAULT_KEYS.put(ServiceNotInitialized.class, "error.serviceNotInitialized");
	   FAULT_KEYS.put(SyncInProgress.class, "error.syncInProgress");
	   FAULT_KEYS.put(VmscProfileNotSupported.class, "error.vmscProfileNotSupported");
	   FAULT_KEYS.put(VsanProvidersResyncFailed.class, "error.VsanProvidersResyncFailed");
	   FAULT_KEYS.put(VvolRebindFault.class, "error.vvolRebindFault");
	   FAULT_KEYS.put(AlreadyExists.class, "error.providerAlreadyExists");
	   // Not an SMS fault: a client-side status-code error is also reported as the
	   // service-unavailable message.
	   FAULT_KEYS.put(UnexpectedStatusCodeException.class, "error.serviceUnavailable");
	   // Shares the "error.invalidUrl" message with the InvalidUrl fault.
	   FAULT_KEYS.put(MalformedURLException.class, "error.invalidUrl");
	}
	/**
	 * Map SMS service faults to client faults.
	 * 
	 * @param error
	 * @return
	 */
	public static Exception handleSmsError(Exception error) {
		// Two lookups on the same class; the static HashMap is only read here after class
		// initialization.
		if (FAULT_KEYS.containsKey(error.getClass())) {
			return getLocalizedException(FAULT_KEYS.get(error.getClass()), error);
		} else if(error.getCause() != null && FAULT_KEYS.containsKey(error.getCause().getClass())) {
			return getLocalizedException(FAULT_KEYS.get(error.getCause().getClass()), error);
		} else {
			// An unmapped error is returned as the same instance, not wrapped.
			return error;
		}
	}

	/**
	 * Map SMS service faults to client faults and then extract a method
	 * fault that can be passed to the client.
	 * 
	 * @param error
	 * @return
	 */
	public static MethodFault getMethodFault(Exception error) {
		// Mapping happens first, so MixedUtil receives the localized wrapper whenever FAULT_KEYS
		// has a match.
		return MixedUtil.getMethodFault(handleSmsError(error));
	}

	public static Exception getLocalizedException(String key, Exception error) {
		// The result is a plain Exception with the original error as its cause, so the original
		// type and stack trace can still be reached through getCause.
		return new Exception(SmsUtil.getLocalizedString(key), error);
	}

	/**
	 * Get the localized string content for the specified key
	 * 
	 * @param key
	 *            Resource key
	 * @return Translated string
	 */
	public static String getLocalizedString(String key) {
		// The resource bundle is resolved through SmsUtil's class loader rather than the thread
		// context loader.
		return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key,
				SmsUtil.class.getClassLoader());
	}



    /**
     * Create an instance of {@link CertificateDetailsInfo} populated with the details found in the given certificate.
     *
     * @param certificateString The actual certificate string
     * @return instance of {@link CertificateDetailsInfo} or null if the certificate string is empty or if it can not
     * be parsed.
     */
    public static final CertificateDetailsInfo extractCertificateDetails(String certificateString) {
       // StringUtils.isEmpty covers both null and "", and either returns null; a whitespace-only
       // string is not empty and goes on to parsing.
       if (StringUtils.isEmpty(certificateString)) {
          return null;
       }

       // Wrap a certificate that is not in PEM format with the PEM header and footer.
       if (!certificateString.startsWith(PEM_CERTIFICATE_HEADER)) {
          // Bare certificate content "<body>" becomes the header, a newline, "<body>", a newline
          // and the footer. Only the header is checked, so input that starts with the header but
          // lacks a footer is passed on unchanged.
          certificateString = String.format("%s\n%s\n%s",PEM_CERTIFICATE_HEADER, certificateString, PEM_CERTIFICATE_FOOTER);
       }

       // getBytes uses the platform default charset.
       InputStream certificateStream = new ByteArrayInputStream(certificateString.getBytes());

       X509Certificate certificate = null;
       try {
          // X.509 is a standard format for public key certificates
          CertificateFactory cf = CertificateFactory.getInstance("X.509");
          // The cast holds because the factory was created for the X.509 type.
          certificate = (X509Certificate)cf.generateCertificate(certificateStream);
       } catch (CertificateException certException) {
          _logger.error("Failed to retrieve certificate details: ", certException);
          // Any parse failure is logged and turns into null, the same result callers get for empty
          // input.
          return null;
       }

       CertificateDetailsInfo info = new CertificateDetailsInfo();
       // X500Principal.getName returns the distinguished name in RFC 2253 form.
       info.subjectName = certificate.getSubjectX500Principal().getName();
       info.issuerName = certificate.getIssuerX500Principal().getName();
       // getVersion reports the certificate version number, for example 3 for a v3 certificate.
       info.version = certificate.getVersion();
       // For a certificate from an X.509 factory, getType returns "X.509".
       info.kind = certificate.getType();
       // The validity period bounds are copied as Date values from notBefore and notAfter.
       info.validFrom = certificate.getNotBefore();
       info.validTo = certificate.getNotAfter();
       info.algorithmName = certificate.getSigAlgName();
       info.publicKeyAlgorithmName = certificate.getPublicKey().getAlgorithm();

       return info;
    }
}
