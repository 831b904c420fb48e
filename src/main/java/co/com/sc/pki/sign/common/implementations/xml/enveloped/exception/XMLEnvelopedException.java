/*
 * Exception type that hands an id, an inner exception, custom parameters and a logger to
 * SCResourceBundleException, always together with one fixed resource bundle path.
 */
package co.com.sc.pki.sign.common.implementations.xml.enveloped.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

public class XMLEnvelopedException extends SCResourceBundleException {

	/**
	 * Shared by every instance and passed as the last super-constructor argument.
	 */
	private static String resourceBoundlePath = "co.com.sc.pki.sign.common.implementations.xml.enveloped.exception.error";
	private static final long serialVersionUID = 1L;

	
	public XMLEnvelopedException(final String id, final Exception innerException, final String[] customParameters, final SCLogger logger)
	{
		super(id, innerException, customParameters, logger, resourceBoundlePath);
	}
	
}
