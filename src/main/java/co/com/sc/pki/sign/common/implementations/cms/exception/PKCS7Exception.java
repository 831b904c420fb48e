package co.com.sc.pki.sign.common.implementations.cms.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

public class PKCS7Exception extends SCResourceBundleException {
    private static String resourceBoundlePath = "co.com.sc.pki.sign.common.implementations.cms.exception.error";
    private static final long serialVersionUID = 1L;

    /**
     * Generic implementation based on common use library for throw exceptions.
     * It's based on a resources bundle path which contain the errors. In this
     * specific class its contained on the following package:
     * <p>
     * co.com.sc.pki.sign.common.implementations.cms.exception.error
     *
     * @param id
     *            Identify of the current error.
     * @param innerException
     *            Exception that wants to wrap.
     * @param customParameters
     *            Parameters for custom modify a message.
     * @param logger
     *            Logger to write error.
     */
    public PKCS7Exception(String id, Exception innerException, String[] customParameters, SCLogger logger) {
        super(id, innerException, customParameters, logger, PKCS7Exception.resourceBoundlePath);
    }
}
