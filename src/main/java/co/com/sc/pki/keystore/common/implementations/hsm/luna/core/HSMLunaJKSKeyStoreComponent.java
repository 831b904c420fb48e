/*
 * Opens a key store on a Luna HSM. load registers the Luna JCE and JCA providers, logs in to the
 * HSM through HSMManager with the inherited keyStorePassword, then creates a KeyStore of the
 * inherited keyStoreType and loads it with a null stream and password. logout ends the session
 * through the same static HSMManager token manager, so load must run first; otherwise the null
 * manager raises NullPointerException, which is reported as a PKCS11JKSKeyStoreException.
 * getKeyStoreInfo only logs that no information is available.
 */
package co.com.sc.pki.keystore.common.implementations.hsm.luna.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.keystore.common.implementations.hsm.luna.exception.HSMLunaJKSKeyStoreException;
import co.com.sc.pki.keystore.common.implementations.pkcs11jks.exception.PKCS11JKSKeyStoreException;
import co.com.sc.pki.keystore.core.GenericAbstractKeyStoreComponent;

import com.chrysalisits.crypto.LunaJCAProvider;
import com.chrysalisits.cryptox.LunaJCEProvider;

import java.security.KeyStore;
import java.security.Security;
import java.util.Hashtable;
import java.util.Vector;

public class HSMLunaJKSKeyStoreComponent extends GenericAbstractKeyStoreComponent {
	

	public HSMLunaJKSKeyStoreComponent(SCLogger keyStoreLogger) {
		super(keyStoreLogger);	
	}

	@Override
	public void load() throws SCGenericException {
		try {
			//Agregando los security provider para el HSM
			Security.addProvider(new LunaJCEProvider());
			// Security.addProvider does nothing and returns -1 when a provider with the same name
			// is already installed, so calling load again does not register duplicates.
			Security.addProvider(new LunaJCAProvider());
			//Logging en el HSM
			HSMManager.HSMLogin(keyStorePassword);
			//Obteniendo el keystore
			keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(null, null);
		} catch (Exception e) {
			String [] customMessages = new String[1];
			customMessages[0] = keyStoreType;
			// Any failure from provider setup, login or key store loading becomes id "1", with the
			// key store type as its parameter.
			throw new HSMLunaJKSKeyStoreException("1", e, customMessages, keyStoreLogger);
		}
	}

	@Override
	public void logout() throws SCGenericException {
		try {
			HSMManager.HSMLogout();
		} catch (NullPointerException e) {
			throw new PKCS11JKSKeyStoreException("1", e, null, keyStoreLogger);
		}
	}



	@Override
	public Vector<Hashtable<String, String>> getKeyStoreInfo(Vector<String> keyStoreAccessLibrary,
			Vector<String> keyStoreAccessLibrariesToIgnore) throws SCGenericException {
		keyStoreLogger.info("No existe informaciOn disponible para el key store actual");
		// Callers get null here and must check for it.
		return null;
	}

}
