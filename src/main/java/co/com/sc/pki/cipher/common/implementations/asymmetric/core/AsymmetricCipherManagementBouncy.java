/*
 * Makes BouncyCastle the security provider for this AsymmetricCipherManagement subclass by handing
 * it to the parent through setSecurityProvider. addSecurityProvider reuses a provider already
 * installed in the JVM and creates one only when none is found. A missing native library or any
 * other failure is only logged, so the call never throws.
 */
package co.com.sc.pki.cipher.common.implementations.asymmetric.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.cipher.common.implementations.asymmetric.exception.AsymmetricCipherManagementException;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AsymmetricCipherManagementBouncy extends AsymmetricCipherManagement {                    
    
    /**
     * AsymmetricCipherManagement - Constructor
     *
     * @param cipherLogger SCLogger
     * @param encryptionEngine String
     * @throws AsymmetricCipherManagementException AsymmetricCipherManagementException
     */
    public AsymmetricCipherManagementBouncy(SCLogger cipherLogger,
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
            // Security.getProvider returns null when no provider named "BC" is installed, so a new
            // BouncyCastleProvider is added only in that case and later calls reuse the registered
            // one.
            Provider currentProvider  = Security.getProvider("BC");        
            if (currentProvider == null) {                                                                            
                currentProvider = new BouncyCastleProvider();                    
                Security.addProvider(currentProvider);                                                                            
            }       
            super.setSecurityProvider(currentProvider);        
        }catch(UnsatisfiedLinkError e){            
            // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch; on
            // either path setSecurityProvider is skipped.
            this.cipherLogger.info("Las librerias de BouncyCastle no estan disponibles. Mensaje: "+e.getMessage());  
        }catch(Exception e){
            this.cipherLogger.info("Las librerias de BouncyCastle no estan disponibles. Mensaje: "+e.getMessage());
        }
    }    
}
