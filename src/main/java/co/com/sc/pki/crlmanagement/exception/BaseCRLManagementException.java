/*
 * Exception raised by GenericAbstractCRLManagement; it passes an id from "0" to "4", an optional
 * cause and message parameters to SCResourceBundleException, together with the path of this
 * package's error bundle.
 */
package co.com.sc.pki.crlmanagement.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

/**
 * Clase genérica con la codificación de excepciones para el manejador de crl 
 * 
 *
 */
public class BaseCRLManagementException extends SCResourceBundleException {

	private static String resourceBoundlePath = "co.com.sc.pki.crlmanagement.exception.error";
	
	private static final long serialVersionUID = 1L;
	
	public BaseCRLManagementException(String id, Exception innerException, String[] customParameters, SCLogger logger) {
		super(id, innerException, customParameters, logger, resourceBoundlePath);
	}

}
