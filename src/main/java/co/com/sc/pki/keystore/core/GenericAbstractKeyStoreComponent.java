/*
 * Serves as the base for key store components. It holds the state that callers fill in through
 * setters: key store, raw bytes or input stream, password, type, aliases and attributes. It looks
 * up aliases, certificate chains, private keys and certificates on the loaded java.security
 * KeyStore, and recovers PGP private keys with Bouncy Castle. Subclasses supply load, logout and
 * getKeyStoreInfo. load must set keyStore before any lookup, because with keyStore still null
 * those lookups throw and are reported as id 0. Alias lookups fall back to the first alias when
 * the chosen alias is null or blank.
 */
package co.com.sc.pki.keystore.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.keystore.exception.BaseKeyStoreException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.security.auth.callback.CallbackHandler;

import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

/**
 * <strong>Propósito:</strong><br>
 * Abstracción el componente KeyStore. El componente KeyStore es el encargado de
 * exponer y modificar estados dentro del componente del KeyStore de acuerdo a
 * la implementacion que de a conocer el desarrollador
 * <p>
 * <strong>Descripcion Técnica:</strong><br>
 * Abstraccion del componente KeyStore. Este componente es encargado de exponer
 * y modificar estados dentro del componente del KeyStore de acuerdo a la
 * implementacion que de a conocer el desarrollador
 * 
 */
public abstract class GenericAbstractKeyStoreComponent implements IGenericKeyStoreComponent {

	/**
	 * Message of the IllegalArgumentException wrapped as id 12 when no encrypted-data packet
	 * matches a secret key that can be decrypted.
	 */
	private static final String _PGP_KEY_INVALID_ARGUMENT = "Secret key for message not found.";

	/**
	 * Set by each subclass's load; every certificate and key lookup in this class reads it.
	 */
	protected KeyStore keyStore;
	
	/**
	 * For PGP these bytes hold the secret key ring, while the input stream holds the encrypted
	 * message. For other types they hold the serialized store, which is used when no stream is
	 * set.
	 */
	protected byte[] keyStoreBytes;
	protected String csrBytes;
	protected InputStream keyStoreBytesInputStream;
	
	protected Hashtable<String, String> keyStoreAttributes;
	
	protected String keyStorePassword;
	protected SCLogger keyStoreLogger;
	/**
	 * Alias for chain and key lookups; null or blank means the first alias in the store.
	 */
	protected String currentAlias;
	/**
	 * Used only by getDigitalCertificate. When null or blank, that lookup falls back to
	 * currentAlias and then to the first alias.
	 */
	protected String currentAliasCertificate;
	protected String keyStoreType;
	protected CallbackHandler callbackHandler;
	
	/**
	 * Set by getKeyStorePrivateKeyPGP to the packet whose key was found, or to the last packet
	 * tried.
	 */
	protected PGPPublicKeyEncryptedData pgpPublicKeyEncryptedData;

	/**
	 * Attributes start as an empty table and the stream as null, so load implementations read
	 * keyStoreBytes unless a stream is set.
	 */
	public GenericAbstractKeyStoreComponent(final SCLogger keyStoreLogger) {
		this.keyStoreLogger = keyStoreLogger;
		this.keyStoreAttributes = new Hashtable<>();
		keyStoreBytesInputStream = null;
	}

	@Override
	public abstract void load() throws SCGenericException;

	@Override
	public abstract void logout() throws SCGenericException;

	@Override
	public abstract Vector<Hashtable<String, String>> getKeyStoreInfo(final Vector<String> keyStoreAccessLibrary, final Vector<String> keyStoreAccessLibrariesToIgnore) throws SCGenericException;

	@Override
	public String getFirstKeyStoreAlias() throws BaseKeyStoreException {

		try {
			// Takes only the first element in the store's enumeration order. An empty store makes
			// nextElement throw NoSuchElementException, which is reported as id 0.
			return keyStore.aliases().nextElement();
		} catch (KeyStoreException e) {
			throw new BaseKeyStoreException("1", e, null, keyStoreLogger);
		} catch (Exception e) {
			throw new BaseKeyStoreException("0", e, null, keyStoreLogger);
		}
	}

	@Override
	public Enumeration<String> getKeyStoreAliases() throws BaseKeyStoreException {
		try {
			return keyStore.aliases();
		} catch (KeyStoreException e) {
			throw new BaseKeyStoreException("2", e, null, keyStoreLogger);
		} catch (Exception e) {
			throw new BaseKeyStoreException("0", e, null, keyStoreLogger);
		}
	}

	@Override
	public Certificate[] getKeyStoreCertificateChain() throws BaseKeyStoreException {
		try {
			// Blank counts as unset: an alias of only spaces also falls back to the first alias.
			if (currentAlias == null || currentAlias.trim().equals("")) {
				return keyStore.getCertificateChain(getFirstKeyStoreAlias());
			}

			// KeyStore returns null here, not an exception, when the alias is unknown or has no
			// chain.
			return keyStore.getCertificateChain(currentAlias);
		} catch (KeyStoreException e) {
			throw new BaseKeyStoreException("3", e, null, keyStoreLogger);
		} catch (Exception e) {
			throw new BaseKeyStoreException("0", e, null, keyStoreLogger);
		}
	}

	@Override
	public PrivateKey getKeyStorePrivateKey() throws BaseKeyStoreException {
		try {
			if (currentAlias == null || currentAlias.trim().equals("")) {
				// A null password is passed on as null instead of failing here. An unknown alias
				// returns null. A key that is not a PrivateKey fails the cast and is reported as
				// id 0.
				return (PrivateKey) keyStore.getKey(getFirstKeyStoreAlias(), keyStorePassword != null ? keyStorePassword.toCharArray() : null);
			}

			return (PrivateKey) keyStore.getKey(currentAlias, keyStorePassword != null ? keyStorePassword.toCharArray() : null);
		} catch (UnrecoverableKeyException e) {
			// Parameters carry currentAlias even when the first alias was used, so the value in
			// the message may be null or blank.
			throw new BaseKeyStoreException("4", e, new String[] { currentAlias }, keyStoreLogger);
		} catch (KeyStoreException e) {
			throw new BaseKeyStoreException("5", e, new String[] { currentAlias }, keyStoreLogger);
		} catch (NoSuchAlgorithmException e) {
			throw new BaseKeyStoreException("6", e, new String[] { currentAlias }, keyStoreLogger);
		} catch (Exception e) {
			throw new BaseKeyStoreException("0", e, null, keyStoreLogger);
		}
	}
	
	@Override
	public PGPPrivateKey getKeyStorePrivateKeyPGP() throws SCGenericException {
		PGPEncryptedDataList pgpEncryptedDataList = null;
		PGPPrivateKey pgpPrivateKey = null;

		try {
			// Cleared first so a failed call does not leave the previous packet in place.
			pgpPublicKeyEncryptedData = null;

			// The decoder stream accepts both ASCII-armored and binary input; it replaces the
			// field, so the field holds the wrapped stream after this call.
			keyStoreBytesInputStream = PGPUtil.getDecoderStream(keyStoreBytesInputStream);
			final PGPObjectFactory pgpObjectFactory = new PGPObjectFactory(keyStoreBytesInputStream, new BcKeyFingerprintCalculator());

			final Object object = pgpObjectFactory.nextObject();

			// The first object may be a PGP marker packet; the encrypted data list then follows
			if (object instanceof PGPEncryptedDataList) {
				pgpEncryptedDataList = (PGPEncryptedDataList) object;
			} else {
				// If the second object is not an encrypted data list either, the cast throws and
				// is reported as id 14.
				pgpEncryptedDataList = (PGPEncryptedDataList) pgpObjectFactory.nextObject();
			}

			final Iterator<?> it = pgpEncryptedDataList.getEncryptedDataObjects();

			// Tries each packet in order until one yields a key. For each attempt the whole key
			// ring is parsed again from a fresh stream over keyStoreBytes.
			while (pgpPrivateKey == null && it.hasNext()) {
				pgpPublicKeyEncryptedData = (PGPPublicKeyEncryptedData) it.next();

				// A key ID with no secret key in the ring gives null, and the loop moves on. A
				// decryption failure throws instead and ends the search.
				pgpPrivateKey = findPrivateKey(new ByteArrayInputStream(keyStoreBytes), pgpPublicKeyEncryptedData.getKeyID(), keyStorePassword.toCharArray());
			}

			if (pgpPrivateKey == null) {
				throw new BaseKeyStoreException("12", new IllegalArgumentException(_PGP_KEY_INVALID_ARGUMENT), null, keyStoreLogger);
			}
		} catch(SCGenericException e) {
			throw e;
		} catch (IOException e) {
			throw new BaseKeyStoreException("13", e, null, keyStoreLogger);
		} catch (Exception e) {
			throw new BaseKeyStoreException("14", e, null, keyStoreLogger);
		}

		return pgpPrivateKey;
	}
	
	/**
	 * Parses the input as an armored or binary secret key ring collection and passes the key with
	 * the given ID to the decrypting overload. When no ring holds that ID, getSecretKey returns
	 * null, and so does this method.
	 */
	public PGPPrivateKey findPrivateKey(final InputStream keyIn, final long keyID, final char[] pass) throws BaseKeyStoreException {
		
		try {		
			final PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(keyIn), new BcKeyFingerprintCalculator());
			return findPrivateKey(pgpSec.getSecretKey(keyID), pass);
		} catch (IOException e) {
			throw new BaseKeyStoreException("15", e, null, keyStoreLogger);
		} catch (PGPException e) {
			throw new BaseKeyStoreException("16", e, null, keyStoreLogger);
		} catch (Exception e) {
			throw new BaseKeyStoreException("17", e, null, keyStoreLogger);
		}
		
	}
	
	/**
	 * Returns null for a null key instead of throwing. Otherwise it builds a password-based
	 * decryptor from pass; a wrong pass makes extraction throw PGPException, reported as id 16.
	 */
	public PGPPrivateKey findPrivateKey(final PGPSecretKey pgpSecKey, final char[] pass) throws BaseKeyStoreException {

		try {
			
			if (pgpSecKey == null) {
				return null;
			}
			
			final PBESecretKeyDecryptor decryptor = new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(pass);
				
			return pgpSecKey.extractPrivateKey(decryptor);
			
		} catch (PGPException e) {
			throw new BaseKeyStoreException("16", e, null, keyStoreLogger);
		} catch (Exception e) {
			throw new BaseKeyStoreException("17", e, null, keyStoreLogger);
		}			
		
	}
	

	@Override
	public X509Certificate getDigitalCertificate() throws BaseKeyStoreException {
		try {
			// Lookup order is currentAliasCertificate, then currentAlias, then the first alias.
			// For example, with currentAliasCertificate null and currentAlias "sign", the
			// certificate stored under "sign" is returned, or null if that alias has none.
			if (currentAliasCertificate == null || currentAliasCertificate.trim().equals("")) {
				if (currentAlias == null || currentAlias.trim().equals("")) {
					return (X509Certificate) keyStore.getCertificate(getFirstKeyStoreAlias());
				}

				return (X509Certificate) keyStore.getCertificate(currentAlias);
			}

			return (X509Certificate) keyStore.getCertificate(currentAliasCertificate);
		} catch (KeyStoreException e) {
			// The parameter is currentAlias even when the lookup used currentAliasCertificate.
			throw new BaseKeyStoreException("7", e, new String[] { currentAlias }, keyStoreLogger);
		} catch (Exception e) {
			throw new BaseKeyStoreException("0", e, null, keyStoreLogger);
		}
	}

	@Override
	public String getCurrentAlias() {
		return currentAlias;
	}
	
	@Override
	public String getCurrentAliasCertificate() {
		return currentAliasCertificate;
	}

	@Override
	public Hashtable<String, String> getKeyStoreAttibutes() {
		// Returns the held table itself, so changes made by the caller show up in this component.
		return keyStoreAttributes;
	}
	
	@Override
	public byte[] getKeyStoreBytes() {
		// Returns the array itself; after a PKCS7 load it holds the re-stored key store.
		return keyStoreBytes;
	}
	
	@Override
	public InputStream getKeyStoreBytesInputStream() {
		// After getKeyStorePrivateKeyPGP runs, this returns the decoder stream that replaced the
		// original.
		return keyStoreBytesInputStream;
	}

	@Override
	public SCLogger getKeyStoreLogger() {
		return keyStoreLogger;
	}

	@Override
	public KeyStore getKeyStore() {
		return keyStore;
	}

	@Override
	public String getKeyStoreType() {
		return keyStoreType;
	}
	
	@Override
	public CallbackHandler getCallbackHandler() {
		return callbackHandler;
	}

	@Override
	public PGPPublicKeyEncryptedData getPgpPublicKeyEncryptedData() {
		return pgpPublicKeyEncryptedData;
	}
	
	@Override
	public String getCsrBytes() {
		return csrBytes;
	}

	@Override
	public void setCallbackHandler(CallbackHandler callbackHandler) {
		this.callbackHandler = callbackHandler;
	}
	
	@Override
	public void setKeyStore(final KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	@Override
	public void setCurrentAlias(final String currentAlias) {
		this.currentAlias = currentAlias;
	}
	
	@Override
	public void setCurrentAliasCertificate(final String currentAliasCertificate) {
		this.currentAliasCertificate = currentAliasCertificate;
	}

	@Override
	public void setKeyStoreAttributes(final Hashtable<String, String> keyStoreAttributes) {
		// Replaces the table outright; passing null makes getKeyStoreAttibutes return null.
		this.keyStoreAttributes = keyStoreAttributes;
	}
	
	@Override
	public void setKeyStoreBytes(final byte[] keyStoreBytes) {
		this.keyStoreBytes = keyStoreBytes;
	}
	
	@Override
	public void setKeyStoreBytesInputStream(final InputStream keyStoreBytesInputStream) {
		// A non-null stream makes load read from it instead of keyStoreBytes; for PGP it must hold
		// the encrypted message.
		this.keyStoreBytesInputStream = keyStoreBytesInputStream;
	}
	
	@Override
	public void setKeyStorePassword(final String keyStorePassword) {
		// Must be non-null before load or the PGP lookup, since both call toCharArray on it;
		// getKeyStorePrivateKey alone accepts null.
		this.keyStorePassword = keyStorePassword;
	}

	@Override
	public void setKeyStoreLogger(final SCLogger keyStoreLogger) {
		this.keyStoreLogger = keyStoreLogger;
	}
	
	@Override
	public void setKeyStoreType(final String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}
	
	@Override
	public void setCsrBytes(final String csrBytes) {
		this.csrBytes = csrBytes;
	}

}
