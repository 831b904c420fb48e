package co.com.sc.utilities.core.encoding;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;

/**
 * Codificacion y decodificacion en base64.
 */
public class Base64EncodingUtilities {

    public Base64EncodingUtilities(final SCLogger logger) {
    }

    public String encode(final byte[] data) throws SCGenericException {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * @throws IllegalArgumentException si el texto no es base64 (se permiten saltos de linea)
     */
    public byte[] decode(final String data) throws SCGenericException {
        return Base64.getDecoder().decode(data.replaceAll("\\s", ""));
    }

    /**
     * @return true si los bytes son texto base64 (se permiten saltos de linea)
     */
    public boolean isBase64Encoded(final byte[] data) throws SCGenericException {
        final String text = new String(data, StandardCharsets.ISO_8859_1).replaceAll("\\s", "");
        return !text.isEmpty() && text.length() % 4 == 0 && text.matches("[A-Za-z0-9+/]*={0,2}");
    }
}
