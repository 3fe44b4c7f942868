package com.vmware.vsphere.client.sms.util;

import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.sms.impl.LocationLookupException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities for looking up the location of SMS
 */
public class SmsServiceLocationLookup {
	private static final Log _logger = LogFactory
			.getLog(SmsServiceLocationLookup.class);

	private static final String SMS_SERVICE_SUBDIR = "/sms/sdk";

	/**
	 * Construct the SMS endpoint URI, based on the VC URL
	 * 
	 * @param vcService
	 *            the VC Service
	 * @return the SMS endpoint URI
	 */
	public static URI getSmsServiceLocation(VcService vcService)
			throws LocationLookupException {
		URI uri = null;
		String urlString = vcService.getServiceUrl();

		// Null and empty URLs are both rejected here with a localized message rather than
		// surfacing as MalformedURLException.
		if (StringUtils.isEmpty(urlString)) {
			_logger.error("getSmsServiceLocation: Failed to retrieve the VC URL.");
			throw new LocationLookupException(
					SmsUtil.getLocalizedString("error.FailedToRetrieveVcServiceUrl"));
		}
		try {
			// Create the URL
			URL url = new URL(urlString);
			URL fullUrl = new URL(url.getProtocol(), url.getHost(),
					url.getPort(), SMS_SERVICE_SUBDIR);
			uri = fullUrl.toURI();

			_logger.info(String.format(
					"Constructed SMS endpoint manually: URI is '%s'", uri));
		} catch (URISyntaxException e) {
			_logger.error(e);
			throw new LocationLookupException(e);
		} catch (MalformedURLException e) {
			_logger.error(e);
			throw new LocationLookupException(e);
		}

		return uri;
	}

}
