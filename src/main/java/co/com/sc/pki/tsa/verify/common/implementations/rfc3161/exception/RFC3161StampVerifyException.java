/*
 * Exception for RFC 3161 verification failures: it forwards the caller's id, cause, message
 * parameters and logger, together with a fixed resource-bundle path, to SCResourceBundleException.
 */
package co.com.sc.pki.tsa.verify.common.implementations.rfc3161.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

public class RFC3161StampVerifyException extends SCResourceBundleException{

	private static final long serialVersionUID = 1L;
	private static String resourceBoundlePath = "co.com.sc.pki.tsa.verify.common.implementations.rfc3161.exception.error";

	public RFC3161StampVerifyException(String id, Exception innerException, String[] customParameters, SCLogger logger){
		super(id, innerException, customParameters, logger, resourceBoundlePath);
	}

}
