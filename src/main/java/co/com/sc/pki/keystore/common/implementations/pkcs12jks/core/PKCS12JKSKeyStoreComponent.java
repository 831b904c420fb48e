/*
 * Builds a java.security KeyStore of the configured type in the inherited keyStore field. It reads
 * the configured input stream, or the stored byte array when the stream is null, and unlocks it
 * with the configured password. Load failures become numbered error ids. An IOException caused by
 * bad padding or an unrecoverable key is reported as a bad password. Logout only logs, and no key
 * store info is offered, so callers get null.
 */
package co.com.sc.pki.keystore.common.implementations.pkcs12jks.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.keystore.common.implementations.pkcs12jks.exception.PKCS12JKSKeyStoreException;
import co.com.sc.pki.keystore.core.GenericAbstractKeyStoreComponent;
import co.com.sc.pki.keystore.exception.BadPasswordException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.BadPaddingException;

/**
 * <strong>Propósito:</strong><br>
 * Obtiene el key store desde los bytes o el stream configurado y lo carga en memoria
 *
 */
public class PKCS12JKSKeyStoreComponent extends GenericAbstractKeyStoreComponent {
	
	/**
	 * Constructor para la instanciación del objeto.
	 * 
	 * @param keyStoreLogger Logger del key store
	 */
	public PKCS12JKSKeyStoreComponent(final SCLogger keyStoreLogger) {
		super(keyStoreLogger);
	}

	@Override
	public void load() throws SCGenericException {
		try {
			// Type, password and bytes or stream must be set through the inherited setters before
			// load is called.
			keyStore = KeyStore.getInstance(keyStoreType);
			// When both a stream and bytes are set, the stream is used and the bytes are ignored.
			if(keyStoreBytesInputStream != null)  {
				keyStore.load(keyStoreBytesInputStream, keyStorePassword.toCharArray());
			} else {
				final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(keyStoreBytes);
				keyStore.load(byteArrayInputStream, keyStorePassword.toCharArray());
			}
		} catch (KeyStoreException e) {
			throw new PKCS12JKSKeyStoreException("1", e, new String[] { keyStoreType }, keyStoreLogger);
		} catch (NoSuchAlgorithmException e) {
			throw new PKCS12JKSKeyStoreException("2", e, new String[] { keyStoreType }, keyStoreLogger);
		} catch (CertificateException e) {
			throw new PKCS12JKSKeyStoreException("3", e, new String[] { keyStoreType }, keyStoreLogger);
		} catch (IOException e) {
			// The cause decides the mapping: BadPaddingException or UnrecoverableKeyException
			// becomes BadPasswordException id 4 with the type as parameter, and any other
			// IOException becomes id 5 with no parameters.
			if (e.getCause() instanceof BadPaddingException || e.getCause() instanceof UnrecoverableKeyException) {
				throw new BadPasswordException("4", e, new String[] { keyStoreType }, keyStoreLogger);
			} else {
				throw new PKCS12JKSKeyStoreException("5", e, null, keyStoreLogger);
			}
		} catch (Exception e) {
			// Any other failure, such as a null password or null keyStoreBytes with no stream set,
			// ends here as id 0 with no parameters.
			throw new PKCS12JKSKeyStoreException("0", e, null, keyStoreLogger);
		}
		
		
	}

	@Override
	public void logout() throws SCGenericException {
		keyStoreLogger.info("PKCS12 Logout process");
	}

	@Override
	public Vector<Hashtable<String, String>> getKeyStoreInfo(final Vector<String> keyStoreAccessLibrary, final Vector<String> keyStoreAccessLibrariesToIgnore) throws SCGenericException {
		keyStoreLogger.info("No existe informaciOn disponible para el key store actual");
		// Callers must handle a null result, because this component has no library-level info to
		// report.
		return null;
	}
	
}
