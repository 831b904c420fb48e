package co.com.sc.pki.cipher.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.pki.keystore.core.IGenericKeyStoreComponent;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.util.List;

/**
 * This interface describes the method that a ciphher element must implement in order to be used on
 * the application Services.
 * 
 */
public interface IGenericCipherComponent {

    /**
     * Encrypts using the InputStream sprecified, and then writes it data to a OutPutStream.
     * 
     * @param inputToEncrypt
     *            InputStream with the data to cipher.
     * @param outCipherOutputStream
     *            Output Stream used if the cryptographic operation is successful.
     * @throws SCGenericException
     *             If it is not possible to encrypt the data, this exception is launched.
     */
    public void encrypt( InputStream inputToEncrypt, OutputStream outCipherOutputStream ) throws SCGenericException;

    /**
     * Decrypts using the InputStream sprecified, and then writes it data to a OutPutStream.
     * 
     * @param inputToDecrypt
     *            InputStream with the data to decipher.
     * @param outDecipherOutputStream
     *            Output Stream used if the cryptographic operation is successful.
     * @throws SCGenericException
     *             If it is not possible to decrypt the data, this exception is launched.
     */
    public void decrypt( InputStream inputToDecrypt, OutputStream outDecipherOutputStream ) throws SCGenericException;

    /**
     * Encrypt the byte array sprecified, using the provided information.
     * 
     * @param information
     *            Information to encrypt
     * @throws SCGenericException
     *             If it is not possible to encrypt the data, this exception is launched.
     */
    public byte[] encrypt( byte[] information ) throws SCGenericException;

    /**
     * Decrypt the byte array sprecified, using the provided information.
     * 
     * @param information
     *            Information to decrypt
     * @throws SCGenericException
     *             If it is not possible to decrypt the data, this exception is launched.
     */
    public byte[] decrypt( byte[] information ) throws SCGenericException;

    /**
     * Return the encryption engine to use
     * 
     * @return String -encryption engine to use
     */
    public String getEncryptionEngine();

    /**
     * Return the key to use in encryption
     * 
     * @return Key - key to use in encryption
     */
    public List<String> getKeys();

    /**
     * Return the key store used in encryption
     * 
     * @return IGenericKeyStoreComponent - key store used in encryption
     */
    public IGenericKeyStoreComponent getKeyStore();

    /**
     * Set's the encryption engine
     * 
     * @param encryptionEngine
     *            Encryption engine
     */
    public void setEncryptionEngine( String encryptionEngine );

    /**
     * Set the key to use in encryption
     * 
     * @param key
     *            Key to set
     * @throws SCGenericException
     */
    public void setKeys( List<String> key ) throws SCGenericException;

    /**
     * Set the key store to use in encryption
     * 
     * @param keyStore
     *            Key store to set
     */
    public void setKeyStore( IGenericKeyStoreComponent keyStore );

    /**
     * Sets the JCE security provider to be used on the cipher operations
     * 
     */
    public void addSecurityProvider();

    /**
     * Returns the JCE security provider used on cipher operations
     * 
     * @return the JCE security provider
     */
    public java.security.Provider getSecurityProvider();

    /**
     * Sets the JCE security provider to be used on the cipher operations
     * 
     */
    public void setSecurityProvider( Provider securityProvider );

    /**
     * Encrypts the given raw public key bytes.
     */
    public byte[] encryptRawPublicKey( byte[] publicKey ) throws SCGenericException;

}
