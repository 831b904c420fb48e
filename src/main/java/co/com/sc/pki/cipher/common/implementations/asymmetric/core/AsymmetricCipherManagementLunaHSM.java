/*
 * Installs the Luna JCE and JCA providers in the JVM and hands the JCE one to the parent as its
 * security provider. Failures, including a native library that cannot load, are logged at info
 * level and not thrown.
 */
package co.com.sc.pki.cipher.common.implementations.asymmetric.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.cipher.common.implementations.asymmetric.exception.AsymmetricCipherManagementException;

import com.chrysalisits.crypto.LunaJCAProvider;
import com.chrysalisits.cryptox.LunaJCEProvider;

import java.security.Provider;
import java.security.Security;

public class AsymmetricCipherManagementLunaHSM extends AsymmetricCipherManagement {
        
    /**
     * AsymmetricCipherManagement - Constructor
     *
     * @param cipherLogger SCLogger
     * @param encryptionEngine String
     * @throws AsymmetricCipherManagementException AsymmetricCipherManagementException
     */
    public AsymmetricCipherManagementLunaHSM(SCLogger cipherLogger,
            String encryptionEngine) throws AsymmetricCipherManagementException {
        super(cipherLogger, encryptionEngine);
    }
    

    @Override
    public byte[] encryptRawPublicKey(byte[] source) throws SCGenericException {
        return null;
    }

    @Override
    public void addSecurityProvider(){
        try{
            Provider currentProviderJCE  = new LunaJCEProvider();        
            Provider currentProviderJCA  = new LunaJCAProvider();        
            // Security.addProvider appends at the end of the preference order and returns -1
            // without adding when a provider of the same name is already installed, so repeated
            // calls do not duplicate registrations.
            Security.addProvider(currentProviderJCE);  
            Security.addProvider(currentProviderJCA);  
            super.setSecurityProvider(currentProviderJCE);        
        }catch(UnsatisfiedLinkError e){            
            // UnsatisfiedLinkError is an Error and would escape catch(Exception); on either path
            // setSecurityProvider is not reached.
            this.cipherLogger.info("Las librerias de Luna SA no estan disponibles. Mensaje: "+e.getMessage());  
        }catch(Exception e){
            this.cipherLogger.info("Las librerias de Luna SA no estan disponibles. Mensaje: "+e.getMessage());
        }
    }
}
