package co.com.sc.pki.keystore.common.implementations.pgp.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.keystore.core.GenericAbstractKeyStoreComponent;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The Class PGPKeyStoreComponent represents the implementation of a GenericAbstractKeyStoreComponent with the logic
 * to load and use a PGPKey (PGP SmartCard)
 */
public class PGPKeyStoreComponent extends GenericAbstractKeyStoreComponent {

	/**
	 * Instantiates a new PGP SmartCard
	 * 
	 * @param keyStoreLogger the key store logger
	 */
	public PGPKeyStoreComponent(SCLogger keyStoreLogger) {

		super(keyStoreLogger);
		
	}

	/**
	 * Load process for the underlying PGP SmartCard; currently it only logs the call
	 * 
	 * @throws SCGenericException if something happens
	 */
	@Override
	public void load() throws SCGenericException {
		
		// Only logs. keyStore is not assigned here, so it keeps whatever value it had before this
		// call.
		this.keyStoreLogger.info("PGP load process");
		
		//This must be implemented according to the necessities to get the information concerning to the concrete technology
	}
	
	/**
	 * Do the logic to logout from the underlying PGP Smart Card
	 * 
	 * @throws SCGenericException A generic exception in the event something unexpected happens but no there is not an 
	 * appropriate/standard exception in the framework for it
	 */
	@Override
	public void logout() throws SCGenericException {
				
		// Logout only logs; nothing is released.
		this.keyStoreLogger.info("PGP Logout process");

	}

	/**
	 * Return the information available from the current PGP Smart Card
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
