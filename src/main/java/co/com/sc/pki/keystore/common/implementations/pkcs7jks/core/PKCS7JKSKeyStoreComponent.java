/*
 * Parses X.509 certificates from a stream when the component is built. On load it opens the
 * configured key store and replaces the certificate chain of the current alias with those
 * certificates, keeping that alias's private key and password. The result is written to a
 * temporary file, read back into keyStoreBytes, and the file is then deleted. Load errors use the
 * same PKCS12 exception ids as the PKCS12 component. Logout only logs, and getKeyStoreInfo returns
 * null.
 */
package co.com.sc.pki.keystore.common.implementations.pkcs7jks.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.keystore.common.implementations.keys.exception.KEYPAIRKeyStoreException;
import co.com.sc.pki.keystore.common.implementations.pkcs12jks.exception.PKCS12JKSKeyStoreException;
import co.com.sc.pki.keystore.core.GenericAbstractKeyStoreComponent;
import co.com.sc.pki.keystore.exception.BadPasswordException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.BadPaddingException;

/**
 * <strong>Propósito:</strong><br>
 * Carga el key store en memoria y reemplaza la cadena de certificados del alias
 * actual con los certificados recibidos en el constructor
 *
 */
public class PKCS7JKSKeyStoreComponent extends GenericAbstractKeyStoreComponent {
	
	private final String KEY = "keyFinal";
	private final String JKS = ".jks";
	/**
	 * Certificates parsed in the constructor, in the order the factory returns them; load installs
	 * them as the new chain of currentAlias.
	 */
	private Certificate[] certificate;
	
	/**
	 * Constructor para la instanciación del objeto.
	 * 
	 * @param keyStoreLogger Logger del key store
	 * @param is InputStream con los certificados X.509
	 * @throws CertificateException si los certificados no pueden leerse
	 */
	public PKCS7JKSKeyStoreComponent(final SCLogger keyStoreLogger, final InputStream is) throws CertificateException {
		super(keyStoreLogger);
		
		// Parsing is eager, so an unreadable stream makes construction fail with
		// CertificateException instead of failing later in load.
		insertCertificates(is);
		
	}

	/**
	 * <strong>Propósito:</strong><br>
	 * Generar los certificados
	 * @param is InputStream
	 * @throws CertificateException si los certificados no pueden leerse
	 */
	private void insertCertificates(final InputStream is) throws CertificateException {
		
		final CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// generateCertificates reads every certificate in the stream, which may hold a sequence of
		// certificates or a PKCS#7 bundle, and the collection is copied into an array.
		certificate = cf.generateCertificates(is).toArray(new Certificate[0]);
	}
	
	@Override
	public void load() throws SCGenericException {
		
		try {
			
			keyStore = KeyStore.getInstance(keyStoreType);
			if(keyStoreBytesInputStream != null)  {
				keyStore.load(keyStoreBytesInputStream, keyStorePassword.toCharArray());				
			} else {				
				final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(keyStoreBytes);
				keyStore.load(byteArrayInputStream, keyStorePassword.toCharArray());
			}
			
			// Temporary file with the keyFinal prefix and .jks suffix; it holds the re-stored key
			// store only long enough to read its bytes back.
			final File newJks = File.createTempFile(KEY, JKS);		
			
			try (FileOutputStream fos = new FileOutputStream(newJks)) {
				
				// Reads the existing key under currentAlias with the store password and stores it
				// again under the same alias and password, now paired with the parsed
				// certificates. currentAlias must therefore be set and name a key entry before
				// load.
				keyStore.setKeyEntry(currentAlias, keyStore.getKey(currentAlias, keyStorePassword.toCharArray()), keyStorePassword.toCharArray(), certificate);        
				// Serializes the whole store, including all other entries, protected with the same
				// password as before.
				keyStore.store(fos, keyStorePassword.toCharArray());
				
				// keyStoreBytes now holds the updated store, so getKeyStoreBytes returns the new
				// chain; the in-memory keyStore carries the change as well.
				keyStoreBytes = Files.readAllBytes(newJks.toPath());
				
			} catch (IOException | GeneralSecurityException e) {
				throw new KEYPAIRKeyStoreException("0", e, null, keyStoreLogger);
			} finally {
				// Runs on success and on failure, so the temporary copy is removed either way.
				newJks.delete();
			}
			
			
		} catch (KeyStoreException e) {
			// Ids 1 to 5 and 0 below match the PKCS12 component: 1 key store, 2 algorithm, 3
			// certificate, 4 bad password and 5 other IO failure.
			throw new PKCS12JKSKeyStoreException("1", e, new String[] { keyStoreType }, keyStoreLogger);
		} catch (NoSuchAlgorithmException e) {
			throw new PKCS12JKSKeyStoreException("2", e, new String[] { keyStoreType }, keyStoreLogger);
		} catch (CertificateException e) {
			throw new PKCS12JKSKeyStoreException("3", e, new String[] { keyStoreType }, keyStoreLogger);
		} catch (IOException e) {
			if (e.getCause() instanceof BadPaddingException || e.getCause() instanceof UnrecoverableKeyException) {
				throw new BadPasswordException("4", e, new String[] { keyStoreType }, keyStoreLogger);
			} else {
				throw new PKCS12JKSKeyStoreException("5", e, null, keyStoreLogger);
			}
		} catch (Exception e) {
			throw new PKCS12JKSKeyStoreException("0", e, null, keyStoreLogger);
		}
	}

	@Override
	public void logout() throws SCGenericException {
		keyStoreLogger.info("JKS Logout process");
	}

	@Override
	public Vector<Hashtable<String, String>> getKeyStoreInfo(final Vector<String> keyStoreAccessLibrary, final Vector<String> keyStoreAccessLibrariesToIgnore) throws SCGenericException {
		keyStoreLogger.info("No existe informaciOn disponible para el jks actual");
		return null;
	}
	
}
