package co.com.sc.pki.keystore.common.implementations.hsm.luna.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

/**
 * The Class HSMLunaJKSKeyStoreException represents the implementation of unchecked exception thrown by the HSMLunaJKSKeyStore
 */
public class HSMLunaJKSKeyStoreException extends SCResourceBundleException{

	/** The constant for the fully qualified package+name of error properties file path from a resource package */
	private static String resourceBoundlePath = "co.com.sc.pki.keystore.common.implementations.hsm.luna.exception.error";
	
	/** The constant for serialVersionUID for this class */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Instantiates a new HSM Luna JKS key store exception
	 * 
	 * @param errorId Error ID or key for the error to retrieve from the proper error properties file
	 * @param innerException Inner exception that caused this current exception
	 * @param customParameters Array of string containing the custom parameters expected to be replaces into the final error message from the {@link Properties} resourcePackage configured at {@link #resourceBoundlePath}
	 * @param logger {@link SCLogger} instance to be used for log the current exception
	 */
	public HSMLunaJKSKeyStoreException(String errorId, Exception innerException, String[] customParameters, SCLogger logger) {
		// Passes this package's error bundle path, so errorId is looked up in the Luna error
		// properties and not in another component's bundle. The inner exception, custom parameters
		// and logger go to the parent unchanged.
		super(errorId, innerException, customParameters, logger, resourceBoundlePath);
	}

}
