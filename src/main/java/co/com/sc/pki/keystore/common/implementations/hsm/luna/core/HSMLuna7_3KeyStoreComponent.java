package co.com.sc.pki.keystore.common.implementations.hsm.luna.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.keystore.common.implementations.hsm.luna.exception.HSMLunaJKSKeyStoreException;
import co.com.sc.pki.keystore.core.GenericAbstractKeyStoreComponent;

import com.safenetinc.luna.provider.LunaProvider;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Componente para el manejo del key store de un HSM Luna a traves del proveedor Luna
 * 
 *
 */

public class HSMLuna7_3KeyStoreComponent extends GenericAbstractKeyStoreComponent {
	
	private int slot;

	public HSMLuna7_3KeyStoreComponent(SCLogger keyStoreLogger) {
		super(keyStoreLogger);
		// With no slot given, the slot number defaults to 0.
		this.slot = 0;
	}
	
	public HSMLuna7_3KeyStoreComponent(SCLogger keyStoreLogger, int slot) {
		super(keyStoreLogger);
		this.slot = slot;
	}

	@Override
	public void load() throws SCGenericException {
		try {
			//Agregando el security provider en caso de que no haya sido agregado por las configuraciones
			Security.addProvider(new LunaProvider());
			//Cargando el String Input Stream de la ranura a utilizar
			ByteArrayInputStream slotStream = new ByteArrayInputStream(("slot:" + this.slot).getBytes());
			//Obteniendo el key store
			keyStore = KeyStore.getInstance("Luna");		
			//Cargando el keystore
			keyStore.load(slotStream, keyStorePassword.toCharArray());
		} catch (Exception e) {
			throw new HSMLunaJKSKeyStoreException("2", e, null, keyStoreLogger);
		}
		
	}

	@Override
	public Vector<Hashtable<String, String>> getKeyStoreInfo(Vector<String> keyStoreAccessLibrary,
			Vector<String> keyStoreAccessLibrariesToIgnore) throws SCGenericException {
		return null;
	}

	@Override
	public void logout() throws SCGenericException {
		// Sin operacion de logout para este componente
		
	}



}
