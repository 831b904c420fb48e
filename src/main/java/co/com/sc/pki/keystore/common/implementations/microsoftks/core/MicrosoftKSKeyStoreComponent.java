package co.com.sc.pki.keystore.common.implementations.microsoftks.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.keystore.common.implementations.microsoftks.exception.MicrosoftKSKeyStoreException;
import co.com.sc.pki.keystore.core.GenericAbstractKeyStoreComponent;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Class MicrosoftKSKeyStoreComponent represents the implementation of a GenericAbstractKeyStoreComponent with the logic
 * to load and use a Microsoft KeyStore
 */
public class MicrosoftKSKeyStoreComponent extends GenericAbstractKeyStoreComponent {

	/**
	 * Instantiates a new Microsoft KeyStore
	 * 
	 * @param keyStoreLogger the key store logger
	 */
	public MicrosoftKSKeyStoreComponent(SCLogger keyStoreLogger) {

		super(keyStoreLogger);
	}

	/**
	 * Do the logic to get the necessary information from the underlying Microsoft KeyStore
	 * 
	 * @throws SCGenericException A MicrosoftKSKeyStoreException exception in the event a problem to get information from the Microsoft KeyStore is found
	 */
	@Override
	public void load() throws SCGenericException {
		
		try {
			
			// Only a failure to obtain a store of keyStoreType is reported as "1". This catch must
			// stay before the general Exception clause, which would otherwise absorb it.
			this.keyStore = KeyStore.getInstance(this.keyStoreType);
			// With a null stream and password nothing is read from a file. The entries come from
			// the provider behind keyStoreType.
			this.keyStore.load(null, null);
			
		} catch (KeyStoreException e) {
			
			throw new MicrosoftKSKeyStoreException("1", e, null, this.keyStoreLogger);
			
		} catch (Exception e) {

			// Covers load failures such as IOException, NoSuchAlgorithmException or
			// CertificateException, all reported as "0".
			throw new MicrosoftKSKeyStoreException("0", e, null, this.keyStoreLogger);
		}

	}

	/**
	 * Do the logic to logout from the underlying Microsoft KeyStore
	 * 
	 * @throws SCGenericException A generic exception in the event something unexpected happens but no there is not an 
	 * appropriate/standard exception in the framework for it
	 */
	@Override
	public void logout() throws SCGenericException {
				
		// Logout only logs; no session or handle is closed here.
		this.keyStoreLogger.info("Microsoft Key Store Logout process");

	}

	/**
	 * Return the information available from the current Microsoft KeyStore
	 * 
	 * @param keyStoreAccessLibrary Vector of strings indicating the keyStoreAccessLibrary values to be taken account with
	 * respect to retrieving the final information of the current KeyStore
	 * @param keyStoreAccessLibrariesToIgnore Vector of strings indicating the keyStoreAccessLibrary values to be ignored with 
	 * respect to retrieving the final information of the current KeyStore
	 * @return a Vector of Hashtables that contains the information of the current keyStore
	 * @throws SCGenericException A sc generic exception in the event something else happens 
	 */
	@Override
	public Vector<Hashtable<String, String>> getKeyStoreInfo(Vector<String> keyStoreAccessLibrary,
			Vector<String> keyStoreAccessLibrariesToIgnore) throws SCGenericException {

		this.keyStoreLogger.info("No existe informaciOn disponible para el key store actual");
		
		// Callers receive null, not an empty Vector, and must check for it.
		return null;
	}

}
