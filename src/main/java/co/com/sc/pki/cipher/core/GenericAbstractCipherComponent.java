/*
 * Holds the state that cipher components share: the engine name, the key list, the logger, the key
 * store and the JCE provider, with plain accessors over them. The constructor sets only the logger
 * and the engine. The key store and provider stay null until their setters run, and keys stays
 * null until a subclass fills it. The encrypt, decrypt, setKeys, addSecurityProvider and
 * encryptRawPublicKey operations are left to concrete subclasses.
 */
package co.com.sc.pki.cipher.core;

import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.keystore.core.IGenericKeyStoreComponent;

import java.security.Provider;
import java.util.List;

public abstract class GenericAbstractCipherComponent implements IGenericCipherComponent {

    protected String encryptionEngine;
    /**
     * getKeys returns this same list instance, not a copy.
     */
    protected List<String> keys;
    protected SCLogger cipherLogger;
    protected IGenericKeyStoreComponent keyStore;
    protected Provider securityProvider;

    public GenericAbstractCipherComponent( SCLogger cipherLogger, String encryptionEngine ) {

        this.cipherLogger = cipherLogger;
        this.encryptionEngine = encryptionEngine;

    }

    @Override
    public String getEncryptionEngine() {
        return this.encryptionEngine;
    }

    @Override
    public List<String> getKeys() {
        return this.keys;
    }

    @Override
    public IGenericKeyStoreComponent getKeyStore() {
        return this.keyStore;
    }

    public SCLogger getCipherLogger() {
        return this.cipherLogger;
    }

    @Override
    public java.security.Provider getSecurityProvider() {
        return this.securityProvider;
    }

    @Override
    public void setSecurityProvider( Provider securityProvider ) {
        this.securityProvider = securityProvider;
    }

    @Override
    public void setEncryptionEngine( String encryptionEngine ) {
        this.encryptionEngine = encryptionEngine;
    }

    @Override
    public void setKeyStore( IGenericKeyStoreComponent keyStore ) {
        this.keyStore = keyStore;
    }

    public void setCipherLogger( SCLogger cipherLogger ) {
        this.cipherLogger = cipherLogger;
    }

}
