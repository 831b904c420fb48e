/*
 * Carries asymmetric-cipher errors by passing an error id, cause, message parameters, logger and
 * this package's fixed bundle path to the parent exception.
 */
package co.com.sc.pki.cipher.common.implementations.asymmetric.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

public class AsymmetricCipherManagementException extends SCResourceBundleException {

  private static final long serialVersionUID = 1L;

  public AsymmetricCipherManagementException(String id, Exception innerException, String[] customParameters, SCLogger logger) {
    super(id, innerException, customParameters, logger,
        AsymmetricCipherManagementException.resourceBoundlePath);
  }

  /**
   * Being static, this path is set at class load, before any constructor reads it.
   */
  private static String resourceBoundlePath = "co.com.sc.pki.cipher.common.implementations.asymmetric.exception.error";

}
