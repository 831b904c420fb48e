/*
 * Defines the exception for PKCS11 JKS key store errors. It passes an error id, the cause, message
 * parameters and a logger to the resource-bundle base class, together with this package's bundle
 * path.
 */
package co.com.sc.pki.keystore.common.implementations.pkcs11jks.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

/**
 * <strong>Propósito:</strong> Excepción relacionada a los tipos PKCS11 JKS
 */
public class PKCS11JKSKeyStoreException extends SCResourceBundleException {
	/**
	 * Bundle path handed to the superclass; the library-not-found exception in this package uses
	 * the same path.
	 */
	private static String resourceBoundlePath = "co.com.sc.pki.keystore.common.implementations.pkcs11jks.exception.error";
	private static final long serialVersionUID = 1L;
	
	public PKCS11JKSKeyStoreException(final String id, final Exception innerException, final String[] customParameters, final SCLogger logger) {
		super(id, innerException, customParameters, logger, resourceBoundlePath);
	}
}
