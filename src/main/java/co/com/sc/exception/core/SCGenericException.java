package co.com.sc.exception.core;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Excepcion base de los componentes: checked, con el mensaje y la causa que la originaron.
 */
public class SCGenericException extends Exception {

    private static final long serialVersionUID = 1L;

    public SCGenericException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * @return La traza completa de la excepcion, con todas sus causas
     */
    public String getFullStackTrace() {
        final StringWriter stackTrace = new StringWriter();
        printStackTrace(new PrintWriter(stackTrace, true));
        return stackTrace.toString();
    }
}
