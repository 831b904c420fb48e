/*
 * Defines an exception for JKS key store types. It forwards id, cause, parameters and logger to
 * the resource-bundle base class, using the bundle path of the keys exception package.
 */
package co.com.sc.pki.keystore.common.implementations.pkcs7jks.keys.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

/**
 * <strong>Propósito:</strong> Excepción relacionada a los tipos JKS
 */
public class PKCS7JKSKeyStoreException extends SCResourceBundleException {

	/**
	 * The bundle path points to the keys exception package rather than this one, so ids resolve
	 * against that bundle.
	 */
	private static String resourceBoundlePath = "co.com.sc.pki.keystore.common.implementations.keys.exception.error";
	private static final long serialVersionUID = 1L;
	
	public PKCS7JKSKeyStoreException(final String id, final Exception innerException, final String[] customParameters, final SCLogger logger) {
		super(id, innerException, customParameters, logger, resourceBoundlePath);
	}
}
