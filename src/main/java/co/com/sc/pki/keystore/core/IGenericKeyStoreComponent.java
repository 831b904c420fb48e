package co.com.sc.pki.keystore.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.security.auth.callback.CallbackHandler;

import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;

/**
 * Interfaz que define los servicios comunes para todos los componentes repositorios de llaveros.
 */
public interface IGenericKeyStoreComponent {

    /**
     * This method load the execute all the steps to initialize the security provider and load the keyStore into memory.
     * Params must be configured before call this method.
     *
     * @throws SCGenericException
     */
     void load() throws SCGenericException;

    /**
     * This method returns information about keyStore like alias name, digital certificate number, not valid before,
     * not valid after , subject X509 and the digital subject index PGP.
     *
     * @return this value into a Vector<Hashtable>
     *          this return object have attributes:
     *              X509Certificate
     *              PrivateKey
     *          Into these objects we can found:
     *              NOT_VALID_BEFORE
     *              NOT_VALID_AFTER
     *              SUBJECT_X509
     *              SERIAL_NUMBER
     * @throws SCGenericException
     */
     Vector<Hashtable<String, String>> getKeyStoreInfo(Vector<String> arrayKeys, Vector<String> arrayValues) throws SCGenericException;

    /**
     * This method close the session into kehStore.
     *
     * @throws SCGenericException
     */
     void logout() throws SCGenericException;

    /**
     * This method returns all the alias of the actived certificates into the keyStore
     *
     * @throws SCGenericException
     */
     Enumeration<String> getKeyStoreAliases() throws SCGenericException;

    /**
     * This method returns all X509Certificates of the first alias into the keyStore
     *
     * @throws SCGenericException
     */
     Certificate[] getKeyStoreCertificateChain() throws SCGenericException;

    /**
     * This method returns the PrivateKey of the first alias into the keyStore
     *
     * @throws SCGenericException
     */
    PrivateKey getKeyStorePrivateKey() throws SCGenericException;

    /**
     * This method returns the PGPPrivateKey of the first alias into the keyStore
     *
     * @throws SCGenericException
     */
    PGPPrivateKey getKeyStorePrivateKeyPGP() throws SCGenericException;

    /**
     * This method returns the first alias name into the keyStore
     *
     * @throws SCGenericException
     */
    String getFirstKeyStoreAlias() throws SCGenericException;

    /**
     * This method returns the first X509Certificate into the keyStore.
     *
     * @throws SCGenericException
     */
    X509Certificate getDigitalCertificate() throws SCGenericException;


    /**
     * Expected to hold the store that load() brings into memory, or the one given through
     * setKeyStore.
     */
    KeyStore getKeyStore();
    /**
     * The store can be supplied either as raw bytes or as a stream, and each form has its own
     * setter.
     */
    byte[] getKeyStoreBytes();
    InputStream getKeyStoreBytesInputStream();
    /**
     * This getter pairs with setKeyStoreAttributes below. Both use the same Hashtable of string
     * attributes.
     */
    Hashtable<String, String> getKeyStoreAttibutes();
    SCLogger getKeyStoreLogger();
    /**
     * Two alias values are kept apart, each with its own setter, so the key alias and the
     * certificate alias may differ.
     */
    String getCurrentAlias();
    String getCurrentAliasCertificate();
    String getKeyStoreType();
    CallbackHandler getCallbackHandler();

    String getCsrBytes();

    /**
     * These setters supply the parameters that load() requires to be configured before it is
     * called.
     */
    void setKeyStore(KeyStore keyStore);
    void setKeyStoreBytes(byte[] keyStoreBytes);
    void setKeyStoreBytesInputStream(InputStream keyStoreBytesAInputStream);
    /**
     * The password can only be written through this interface. There is no matching getter, so
     * callers cannot read it back from here.
     */
    void setKeyStorePassword(String keyStorePassword);
    void setKeyStoreAttributes(Hashtable<String, String> keyStoreAttributes);
    void setKeyStoreLogger(SCLogger keyStoreLogger);
    void setCurrentAlias(String currentAlias);
    void setCurrentAliasCertificate(String currentAliasCertificate);
    void setKeyStoreType(String keyStoreType);
    void setCallbackHandler(CallbackHandler callbackHandler);
    void setCsrBytes(String csrBytes);

    /**
     * There is no setter for this value, so only the implementing component can fill it.
     */
    PGPPublicKeyEncryptedData getPgpPublicKeyEncryptedData();

}
