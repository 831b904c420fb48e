/*
 * Encrypts and decrypts data as CMS enveloped data through Bouncy Castle, both as whole byte
 * arrays and as streams. Recipients are set by setKeys, which parses each string into an
 * X509CertificateManagement, or by setCertificates, which derives the strings from given wrappers;
 * both keep the inherited keys list and the certificates list in step. Encryption adds one
 * key-transport recipient per certificate and takes its content cipher from the inherited
 * encryptionEngine name through getEncryptorBuilder. Decryption finds the recipient that matches
 * the inherited key store's certificate and opens the content with that store's private key.
 * Failures surface as AsymmetricCipherManagementException with a numeric id per kind of failure.
 */
package co.com.sc.pki.cipher.common.implementations.asymmetric.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.certificatemanagement.common.implementations.x509.core.X509CertificateManagement;
import co.com.sc.pki.cipher.common.implementations.asymmetric.exception.AsymmetricCipherManagementException;
import co.com.sc.pki.cipher.core.GenericAbstractCipherComponent;
import co.com.sc.utilities.core.encoding.Base64EncodingUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

public abstract class AsymmetricCipherManagement extends GenericAbstractCipherComponent {

	/**
	 * Accepted values for encryptionEngine; getEncryptorBuilder compares them exactly, so case and
	 * spelling must match.
	 */
	public static final String _ALGORITHM_AES128_CBC = "AES128_CBC";
	public static final String _ALGORITHM_AES128_WRAP = "AES128_WRAP";
	public static final String _ALGORITHM_AES192_CBC = "AES192_CBC";
	public static final String _ALGORITHM_AES192_WRAP = "AES192_WRAP";
	public static final String _ALGORITHM_AES256_CBC = "AES256_CBC";
	public static final String _ALGORITHM_AES256_WRAP = "AES256_WRAP";
	public static final String _ALGORITHM_CAMELLIA128_CBC = "CAMELLIA128_CBC";
	public static final String _ALGORITHM_CAMELLIA128_WRAP = "CAMELLIA128_WRAP";
	public static final String _ALGORITHM_CAMELLIA192_CBC = "CAMELLIA192_CBC";
	public static final String _ALGORITHM_CAMELLIA192_WRAP = "CAMELLIA192_WRAP";
	public static final String _ALGORITHM_CAMELLIA256_CBC = "CAMELLIA256_CBC";
	public static final String _ALGORITHM_CAMELLIA256_WRAP = "CAMELLIA256_WRAP";
	public static final String _ALGORITHM_CAST5_CBC = "CAST5_CBC";
	public static final String _ALGORITHM_DES_EDE3_CBC = "DES_EDE3_CBC";
	public static final String _ALGORITHM_DES_EDE3_WRAP = "DES_EDE3_WRAP";
	public static final String _ALGORITHM_ECDH_SHA1KDF = "ECDH_SHA1KDF";
	public static final String _ALGORITHM_ECMQV_SHA1KDF = "ECMQV_SHA1KDF";
	public static final String _ALGORITHM_IDEA_CBC = "IDEA_CBC";
	public static final String _ALGORITHM_RC2_CBC = "RC2_CBC";
	public static final String _ALGORITHM_SEED_CBC = "SEED_CBC";
	public static final String _ALGORITHM_SEED_WRAP = "SEED_WRAP";
	public static final String _ALGORITHM_RSA = "RSA";
	/**
	 * Provider name passed to every setProvider call below, so a provider registered under "BC"
	 * must be present when these calls run.
	 */
	public static final String _SETUP_SECURITY_PROVIDER = "BC";

	/**
	 * Text of the inner exception attached to error "005" when the key store's certificate is not
	 * among the message's recipients.
	 */
	private static final String _EXCEPTION_MESSAGE = "Destinatario invAlido.";
	/**
	 * Parsed recipients, one per string in keys and in the same order; null until setKeys or
	 * setCertificates runs.
	 */
	private List<X509CertificateManagement> certificates;

	public AsymmetricCipherManagement(SCLogger cipherLogger, String encryptionEngine)
			throws AsymmetricCipherManagementException {
		// The engine name goes to the parent; getEncryptorBuilder later reads the inherited
		// encryptionEngine field and falls back to Triple DES for names it does not know, so an
		// unknown name does not fail here.
		super(cipherLogger, encryptionEngine);
	}

	@Override
	public void encrypt(InputStream in, OutputStream out) throws SCGenericException {

		try {
			CMSEnvelopedDataStreamGenerator gen = new CMSEnvelopedDataStreamGenerator();

			// Each certificate becomes its own key-transport recipient, so the holder of any one
			// matching private key can open the same output.
			for (X509CertificateManagement certificate : certificates) {
				gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
						(X509Certificate) certificate.getCertificate()).setProvider(_SETUP_SECURITY_PROVIDER));
			}

			// gen.open writes the CMS header to out and returns a stream that encrypts whatever is
			// written into it.
			OutputStream encryptingOut = gen.open(out, getEncryptorBuilder().setProvider(_SETUP_SECURITY_PROVIDER).build());

			IOUtils.copy(in, encryptingOut);

			// Closing the encrypting stream writes the final cipher block and the closing CMS
			// structures; out itself is only flushed and stays open for the caller.
			encryptingOut.close();
			out.flush();
		} catch (IOException e) {
			// I/O errors while copying or closing map to "007"; anything else, including a
			// certificates list that was never set, maps to "000".
			throw new AsymmetricCipherManagementException("007", e, null, this.cipherLogger);
		} catch (Exception e) {
			throw new AsymmetricCipherManagementException("000", e, null, this.cipherLogger);
		}

	}

	@Override
	public void decrypt(InputStream in, OutputStream out) throws SCGenericException {
		try {
			// Inherited step run first; the key store then supplies both the private key and the
			// certificate that identifies this recipient.
			addSecurityProvider();

			PrivateKey privateKey = keyStore.getKeyStorePrivateKey();
			X509Certificate certificate = keyStore.getDigitalCertificate();

			// The selector is built from the key store's certificate, so the message must have
			// been encrypted for that same certificate; otherwise get returns null and "005"
			// follows.
			JceKeyTransRecipientId recipientSelector = new JceKeyTransRecipientId(certificate);
			JceKeyTransEnvelopedRecipient jceKeyTransRecipient = new JceKeyTransEnvelopedRecipient(privateKey);
			CMSEnvelopedDataParser cmsEnvelopedDataParser;

			cmsEnvelopedDataParser = new CMSEnvelopedDataParser(in);
			RecipientInformationStore recipients = cmsEnvelopedDataParser.getRecipientInfos();
			RecipientInformation recipientInformation = recipients.get(recipientSelector);

			if (recipientInformation == null) {
				throw new AsymmetricCipherManagementException("005",
						new Exception(AsymmetricCipherManagement._EXCEPTION_MESSAGE), null, this.cipherLogger);
			}

			// Decryption happens as decodedInfo is read by the copy below, so the whole message is
			// never held in memory at once.
			CMSTypedStream recData = recipientInformation.getContentStream(jceKeyTransRecipient);

			InputStream decodedInfo = recData.getContentStream();

			IOUtils.copy(decodedInfo, out);
			decodedInfo.close();
			out.flush();

		} catch (CMSException e) {
			throw new AsymmetricCipherManagementException("004", e, null, this.cipherLogger);
		} catch (SCGenericException e) {
			// Rethrowing unchanged keeps the "005" raised above from being rewrapped as "000" by
			// the generic catch.
			throw e;
		} catch (Exception e) {
			throw new AsymmetricCipherManagementException("000", e, null, this.cipherLogger);
		}

	}

	@Override
	public byte[] encrypt(byte[] source) throws SCGenericException {
		byte[] encoded = null;

		try {
			// Whole-array counterpart of the streaming encrypt; the full ciphertext is built in
			// memory and returned DER-encoded by getEncoded.
			CMSProcessableByteArray array = new CMSProcessableByteArray(source);

			CMSEnvelopedDataGenerator cmsEnvelopedDataGenerator = new CMSEnvelopedDataGenerator();

			for (X509CertificateManagement certificate : certificates) {
				cmsEnvelopedDataGenerator
						.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
								(X509Certificate) certificate.getCertificate()).setProvider(_SETUP_SECURITY_PROVIDER));
			}

			CMSEnvelopedData cmsEnvelopedData = cmsEnvelopedDataGenerator.generate(array,
					getEncryptorBuilder().setProvider(_SETUP_SECURITY_PROVIDER).build());
			encoded = cmsEnvelopedData.getEncoded();
		} catch (CertificateEncodingException e) {
			// Raised by the recipient generator when a certificate cannot be encoded, whereas
			// "003" covers failures inside generate.
			throw new AsymmetricCipherManagementException("001", e, null, this.cipherLogger);
		} catch (CMSException e) {
			throw new AsymmetricCipherManagementException("003", e, null, this.cipherLogger);
		} catch (SCGenericException e) {
			// Lets errors from getEncryptorBuilder keep their own id instead of becoming "000".
			throw e;
		} catch (Exception e) {
			throw new AsymmetricCipherManagementException("000", e, null, this.cipherLogger);
		}

		return encoded;
	}

	@Override
	public byte[] decrypt(byte[] source) throws SCGenericException {
		byte[] encoded = null;

		try {

			addSecurityProvider();

			PrivateKey privateKey = keyStore.getKeyStorePrivateKey();
			X509Certificate certificate = keyStore.getDigitalCertificate();

			JceKeyTransRecipientId recipientSelector = new JceKeyTransRecipientId(certificate);

			// Parses the entire message from the array; malformed input throws CMSException and
			// ends as "004".
			CMSEnvelopedData cmsEnvelopedData = new CMSEnvelopedData(source);
			RecipientInformationStore recipients = cmsEnvelopedData.getRecipientInfos();
			RecipientInformation recipientInformation = recipients.get(recipientSelector);

			if (recipientInformation == null) {
				throw new AsymmetricCipherManagementException("005",
						new Exception(AsymmetricCipherManagement._EXCEPTION_MESSAGE), null, this.cipherLogger);
			}

			// getContent returns the decrypted plaintext in one piece; the same "004" id covers
			// both a wrong key and a corrupt body.
			encoded = recipientInformation.getContent(
					new JceKeyTransEnvelopedRecipient(privateKey).setProvider(_SETUP_SECURITY_PROVIDER));

		} catch (CMSException e) {
			throw new AsymmetricCipherManagementException("004", e, null, this.cipherLogger);
		} catch (SCGenericException e) {
			throw e;
		} catch (Exception e) {
			throw new AsymmetricCipherManagementException("000", e, null, this.cipherLogger);
		}

		return encoded;
	}

	@Override
	public void setKeys(List<String> keys) throws SCGenericException {

		// Built separately and assigned only after every string parses, so a failure leaves the
		// previous keys and certificates in place.
		ArrayList<X509CertificateManagement> currentKeyArray = new ArrayList<X509CertificateManagement>();
		X509CertificateManagement currentCertificateManagement;

		for (String pemCertificate : keys) {
			currentCertificateManagement = null;

			// Se intenta PEM en UTF-16, luego PEM en UTF-8 y por ultimo DER codificado en Base64
			try {
				// Each attempt builds a fresh wrapper, and a failure only moves on to the next
				// attempt, so a string that parses under UTF-16 never reaches the later ones.
				currentCertificateManagement = new X509CertificateManagement(pemCertificate, X509CertificateManagement.CERTIFICATE_TYPE_X509,
						"UTF-16", cipherLogger);
			} catch (Exception e) {
				try {
					currentCertificateManagement = new X509CertificateManagement(pemCertificate, X509CertificateManagement.CERTIFICATE_TYPE_X509,
							"UTF-8", this.cipherLogger);
				} catch (Exception e2) {
					try {
						Base64EncodingUtilities encodingUtilities = new Base64EncodingUtilities(cipherLogger);
						byte[] keyBytes;
						keyBytes = encodingUtilities.decode(pemCertificate);
						currentCertificateManagement = new X509CertificateManagement(keyBytes,
								X509CertificateManagement.CERTIFICATE_TYPE_X509, this.cipherLogger);
					} catch (Exception e3) {
						// When all three attempts fail, the UTF-8 attempt's exception is thrown
						// and the UTF-16 and Base64 errors are discarded.
						throw e2;
					}
				}
			}

			// No null is ever added: reaching this line means one of the three constructors
			// succeeded.
			currentKeyArray.add(currentCertificateManagement);
		}

		// keys keeps the caller's list itself, while certificates is a new list in the same order;
		// an empty input gives two empty lists.
		this.keys = keys;
		this.certificates = currentKeyArray;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller affect later encrypt calls.
	 */
	public List<X509CertificateManagement> getCertificates() {

		return this.certificates;
	}

	public void setCertificates(List<X509CertificateManagement> certificates) throws SCGenericException {

		// Reverse direction of setKeys: each wrapper's PEM text becomes the matching entry in
		// keys, and if any conversion throws, neither field changes.
		ArrayList<String> currentKeyArray = new ArrayList<String>();
		String currentStringKey;

		for (X509CertificateManagement currentCertificateManagement : certificates) {
			currentStringKey = currentCertificateManagement.getCertificatePEM();
			currentKeyArray.add(currentStringKey);
		}

		// The caller's list is stored itself, not copied.
		this.certificates = certificates;
		this.keys = currentKeyArray;
	}

	private JceCMSContentEncryptorBuilder getEncryptorBuilder() throws SCGenericException {
		JceCMSContentEncryptorBuilder encryptorBuilder = null;
		// The content is encrypted with a content cipher: a key wrap engine uses the CBC mode of its cipher, and
		// the key transport (RSA) or key agreement (ECDH, ECMQV) engines use the default content cipher
		try {
			// equals is case-sensitive, so "aes128_cbc" falls through to the final else;
			// "AES256_WRAP" yields AES256_CBC, the same as "AES256_CBC".
			if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_AES128_CBC)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC);
			} else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_AES128_WRAP)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC);
			} else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_AES192_CBC)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES192_CBC);
			} else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_AES192_WRAP)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES192_CBC);
			} else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_AES256_CBC)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC);
			} else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_AES256_WRAP)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC);
			} else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_CAMELLIA128_CBC)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.CAMELLIA128_CBC);
			}else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_CAMELLIA128_WRAP)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.CAMELLIA128_CBC);
			}else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_CAMELLIA192_CBC)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.CAMELLIA192_CBC);
			}else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_CAMELLIA192_WRAP)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.CAMELLIA192_CBC);
			}else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_CAMELLIA256_CBC)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.CAMELLIA256_CBC);
			}else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_CAMELLIA256_WRAP)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.CAMELLIA256_CBC);
			}else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_CAST5_CBC)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.CAST5_CBC);
			} else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_DES_EDE3_CBC)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC);
			} else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_DES_EDE3_WRAP)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC);
			} else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_ECDH_SHA1KDF)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC);
			} else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_ECMQV_SHA1KDF)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC);
			} else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_IDEA_CBC)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.IDEA_CBC);
			} else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_RC2_CBC)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.RC2_CBC);
			} else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_SEED_CBC)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.SEED_CBC);
			} else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_SEED_WRAP)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.SEED_CBC);
			} else if (encryptionEngine.equals(AsymmetricCipherManagement._ALGORITHM_RSA)) {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC);
			} else {
				encryptorBuilder = new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC);
			}
		} catch (Exception e) {

			// A null encryptionEngine, for one, makes the first equals call throw and ends here as
			// "000".
			throw new AsymmetricCipherManagementException("000", e, null, this.cipherLogger);
		}
		return encryptorBuilder;
	}

}
