package co.com.sc.pki.keystore.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

public class PinBlockedException extends SCResourceBundleException {

    /**
     * Reassigning this non-final field changes the bundle used for instances created afterwards.
     */
    private static  String resourceBoundlePath = "co.com.sc.pki.keystore.exception.error";

    private static final long serialVersionUID = 1L;

    /**
     * This class is an implementation of the SCGenericException to use the resource bundle into the properties error.properties
     * @param id Customizing exception id to output
     * @param innerException Original exception generated
     * @param customParameters Custom error message to the original error message
     * @param logger Logger to save the output messages
     */
    public PinBlockedException(String id,
                               final Exception innerException,
                               final String [] customParameters,
                               final SCLogger logger) {
        // Every argument is forwarded unchanged, and the bundle path is always this class's static
        // field.
        super(id, innerException, customParameters, logger, resourceBoundlePath);
    }
}
