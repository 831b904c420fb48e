/*
 * Defines the exception for PKCS12 JKS key store errors. It forwards id, cause, parameters and
 * logger to the resource-bundle base class with this package's bundle path. The PKCS12 and PKCS7
 * components both throw it for load failures.
 */
package co.com.sc.pki.keystore.common.implementations.pkcs12jks.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

/**
 * <strong>Propósito:</strong> Excepción relacionada a los tipos PKCS12 JKS
 */
public class PKCS12JKSKeyStoreException extends SCResourceBundleException {

	/**
	 * Bundle path the superclass receives for every id raised through this class.
	 */
	private static String resourceBoundlePath = "co.com.sc.pki.keystore.common.implementations.pkcs12jks.exception.error";
	private static final long serialVersionUID = 1L;
	
	public PKCS12JKSKeyStoreException(final String id, final Exception innerException, final String[] customParameters, final SCLogger logger) {
		super(id, innerException, customParameters, logger, resourceBoundlePath);
	}
}
