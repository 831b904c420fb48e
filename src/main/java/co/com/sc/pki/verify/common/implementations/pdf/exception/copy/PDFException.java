package co.com.sc.pki.verify.common.implementations.pdf.exception.copy;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

public class PDFException extends SCResourceBundleException {
    private static String resourceBoundlePath = "co.com.sc.pki.verify.common.implementations.pdf.exception.error";
    private static final long serialVersionUID = 1L;

    public PDFException(String id, Exception innerException, String[] customParameters, SCLogger logger) {
        super(id, innerException, customParameters, logger, PDFException.resourceBoundlePath);
    }
}
