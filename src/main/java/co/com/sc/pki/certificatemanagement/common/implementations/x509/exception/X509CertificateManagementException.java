/*
 * Exception for the X.509 certificate management code; it hands an error id, a cause, message
 * parameters and a logger to SCResourceBundleException, together with this class's own bundle
 * path.
 */
package co.com.sc.pki.certificatemanagement.common.implementations.x509.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

public class X509CertificateManagementException extends SCResourceBundleException {

	private static String resourceBoundlePath = "co.com.sc.pki.certificatemanagement.common.implementations.x509.exception.error";
	
	private static final long serialVersionUID = 1L;

	public X509CertificateManagementException(String id, Exception innerException, String[] customParameters, SCLogger logger) {
		super(id, innerException, customParameters, logger, resourceBoundlePath);
	}

}
