/*
 * Defines the exception for X.509 CRL handling, which passes an error id, an optional cause and
 * message parameters to SCResourceBundleException along with the error bundle path of this
 * package.
 */
package co.com.sc.pki.crlmanagement.common.implementations.x509.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

public class X509CRLManagementException extends SCResourceBundleException {

	private static String resourceBoundlePath = "co.com.sc.pki.crlmanagement.common.implementations.x509.exception.error";
	private static final long serialVersionUID = 1L;
	
	public X509CRLManagementException(String id, Exception innerException, String[] customParameters, SCLogger logger) {
		super(id, innerException, customParameters, logger, resourceBoundlePath);
	}
}
