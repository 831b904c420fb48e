package co.com.sc.exception.common.implementations;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;

/**
 * Excepcion cuyo mensaje se toma del archivo error.properties del paquete indicado, por su id,
 * con los parametros personalizados en {0}, {1}... Al crearse escribe el mensaje en el logger, si lo hay.
 */
public class SCResourceBundleException extends SCGenericException {

    private static final long serialVersionUID = 1L;

    public SCResourceBundleException(final String id,
                                     final Exception innerException,
                                     final String[] customParameters,
                                     final SCLogger logger,
                                     final String resourceBundlePath) {
        super(MessageFormat.format(ResourceBundle.getBundle(resourceBundlePath).getString(id),
                (Object[]) customParameters), innerException);
        if (logger != null) {
            logger.error(getMessage(), innerException);
        }
    }
}
