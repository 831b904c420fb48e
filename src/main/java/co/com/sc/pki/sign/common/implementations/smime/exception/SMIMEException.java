/*
 * Exception type for the smime package: it forwards an id, a cause, custom parameters and a logger
 * to its parent together with a fixed resource bundle path.
 */
package co.com.sc.pki.sign.common.implementations.smime.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

public class SMIMEException extends SCResourceBundleException{

	private static String resourceBoundlePath = "co.com.sc.pki.sign.common.implementations.smime.exception.error";
	
	private static final long serialVersionUID = 1L;
	
	public SMIMEException(String id, Exception innerException, String[] customParameters, SCLogger logger) {
		super(id, innerException, customParameters, logger, resourceBoundlePath);
	}
}
