package co.com.sc.pki.cipher.common.implementations.symmetric.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

/**
 * Cipher management error whose message is looked up by id in the resource bundle at
 * resourceBoundlePath.
 */
public class BasicCipherManagementException extends SCResourceBundleException {

    /** Ruta del <code>ResourceBoundle</code>. */
    private static String resourceBoundlePath = "co.com.sc.pki.cipher.common.implementations.symmetric.exception.error";

    /** Serial de la clase. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor con atributo.
     * 
     * @param id
     *            Identificador del mensaje.
     * @param innerException
     *            Excepción originalmente lanzada.
     * @param customParameters
     *            Customized parameters.
     * @param logger
     *            Logger usado para registrar el error.
     */
    public BasicCipherManagementException( String id, Exception innerException, String[] customParameters,
            SCLogger logger ) {
        // Passing the bundle path makes the superclass resolve id against this package's error
        // bundle instead of a generic one.
        super( id, innerException, customParameters, logger, resourceBoundlePath );
    }

}
