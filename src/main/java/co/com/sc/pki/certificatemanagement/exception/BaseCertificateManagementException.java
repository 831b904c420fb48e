/*
 * Exception raised by GenericAbstractCertificateManagement with ids "0" to "3"; it hands the id,
 * cause, parameters and logger to SCResourceBundleException along with this class's own bundle
 * path.
 */
package co.com.sc.pki.certificatemanagement.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

public class BaseCertificateManagementException extends SCResourceBundleException {

	private static String resourceBoundlePath = "co.com.sc.pki.certificatemanagement.exception.error";
	
	private static final long serialVersionUID = 1L;

	public BaseCertificateManagementException(String id, Exception innerException, String[] customParameters, SCLogger logger) {
		super(id, innerException, customParameters, logger, resourceBoundlePath);
	}

}
