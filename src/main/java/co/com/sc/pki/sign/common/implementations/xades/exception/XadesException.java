/*
 * Exception type for the XAdES signing component: it forwards an id, a cause, custom parameters
 * and a logger to its parent with a fixed resource bundle path.
 */
package co.com.sc.pki.sign.common.implementations.xades.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

public class XadesException extends SCResourceBundleException{

	private static final String RESOURCE_BUNDLE_PATH = "co.com.sc.pki.sign.common.implementations.xades.exception.error";
	
	private static final long serialVersionUID = 1L;
	
	public XadesException(String id, Exception innerException, String[] customParameters, SCLogger logger) {
		super(id, innerException, customParameters, logger, RESOURCE_BUNDLE_PATH);
	}
}
