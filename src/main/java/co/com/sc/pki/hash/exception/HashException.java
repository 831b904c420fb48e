package co.com.sc.pki.hash.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

/**
 * Clase genérica con la codificación de excepciones para la utilidad de generación de Hash
 * 
 *
 */

public class HashException extends SCResourceBundleException {

	/**
	 * Every id thrown with this type is passed to SCResourceBundleException with this bundle base
	 * name, so each id needs a matching entry there.
	 */
	private static String resourceBoundlePath = "co.com.sc.pki.hash.exception.error";
	
	private static final long serialVersionUID = 1L;
	
	public HashException(String id, Exception innerException, String[] customParameters, SCLogger logger) {
		super(id, innerException, customParameters, logger, resourceBoundlePath);
	}

}
