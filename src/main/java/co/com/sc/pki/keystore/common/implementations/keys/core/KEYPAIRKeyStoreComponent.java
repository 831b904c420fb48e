package co.com.sc.pki.keystore.common.implementations.keys.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.keystore.common.implementations.keys.exception.KEYPAIRKeyStoreException;
import co.com.sc.pki.keystore.core.GenericAbstractKeyStoreComponent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import sun.security.pkcs10.PKCS10;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * The Class KEYPAIRKeyStoreComponent represents the implementation of a GenericAbstractKeyStoreComponent with the logic
 * to generate a pair key and store into KeyStore
 */
public class KEYPAIRKeyStoreComponent extends GenericAbstractKeyStoreComponent {
	
	/** The algorithm. */
	private final String ALGORITHM = "RSA";
	/**
	 * Prefix and suffix of the temporary store file created by load(). File.createTempFile needs a
	 * prefix of at least three characters, which "keys" meets.
	 */
	private final String KEY = "keys";
	private final String JKS = ".jks";
	private final String SIG_ALG = "SHA256withRSA";
	/**
	 * Certificate validity in days. generateCertificate converts it to milliseconds.
	 */
	private final int VALIDITY = 365;
	
	/** The keyPair */
    private KeyPair keyPair = null;
	
	
	/**
	 * Instantiates a new KEY PAIR component
	 * 
	 * @param keyStoreLogger the key store logger
	 * @param keySize the size of the RSA key pair to generate
	 */
	public KEYPAIRKeyStoreComponent(SCLogger keyStoreLogger,int keySize) throws NoSuchAlgorithmException {
		super(keyStoreLogger);
		 // The pair is created once, here. Every call to load() therefore stores and certifies the
		 // same keys, and an unsupported keySize fails at construction rather than in load().
		 generateKeyPair(keySize);
	}

	/**
	 * Do the logic to get the necessary information from the underlying JKS
	 * 
	 * @throws SCGenericException A KEYPAIRKeyStoreException exception in the event a problem to get information from the JKS is found
	 */
	@Override
	public void load() throws SCGenericException {
		
		try {
		    // Only a failure creating this file reaches the outer catch and becomes error "1".
		    // Every later IOException is caught by the inner block as error "0".
		    final File newJks = File.createTempFile(KEY,JKS);
			try(FileOutputStream fos = new FileOutputStream(newJks)){
				// A private key entry needs a certificate chain, so a one-element self-signed
				// chain is built from the same attributes used for the CSR.
				Certificate[] chain = {generateCertificate(this.keyStoreAttributes.toString(),keyPair)};
				this.keyStore = KeyStore.getInstance(this.keyStoreType);
				// Loading with a null stream creates an empty store. Without this step setKeyEntry
				// throws because the store is not initialized.
				this.keyStore.load(null, null);
				// The entry and the store are protected by the same keyStorePassword.
				this.keyStore.setKeyEntry(this.currentAlias, keyPair.getPrivate(), this.keyStorePassword.toCharArray(), chain);
				this.keyStore.store(fos, this.keyStorePassword.toCharArray());
				// The CSR and the stored certificate both come from keyPair, so they carry the
				// same public key.
				this.csrBytes = generateCSR(this.keyStoreAttributes.toString(),keyPair);
				this.keyStoreBytes = Files.readAllBytes(newJks.toPath());
			}  catch ( IOException  | GeneralSecurityException e) {
				throw new KEYPAIRKeyStoreException("0", e, null, this.keyStoreLogger);
			} finally {
				// The file holds the private key: it is only needed to read the store's bytes
				newJks.delete();
			}
		}catch (IOException e) {
			throw new KEYPAIRKeyStoreException("1", e, null, this.keyStoreLogger);
		}
		
	}
	
	
	/**
	 * Do the logic to logout from the underlying JKS
	 * 
	 * @throws SCGenericException A generic exception in the event something unexpected happens but no there is not an 
	 * appropriate/standard exception in the framework for it
	 */
	@Override
	public void logout() throws SCGenericException {
				
		this.keyStoreLogger.info("JKS Logout process");

	}

	/**
	 * Return the information available from the current JKS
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

		this.keyStoreLogger.info("No existe informaciOn disponible para el jks actual");
		
		return null;
	}

    /**
     * Creates the RSA pair held in keyPair. keySize goes unchanged to the generator, which rejects
     * sizes its provider does not support.
     */
    private void generateKeyPair(int keySize) throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(ALGORITHM);
        keyPairGenerator.initialize(keySize);
        keyPair = keyPairGenerator.generateKeyPair();
          
    }
    
	/**
	 * Builds a PKCS#10 request for dn, signed with SHA256withRSA by the pair's private key, and
	 * returns its printed text. Any failure, including a malformed name, becomes error "2".
	 */
	private String generateCSR(String dn,KeyPair keyPair) throws KEYPAIRKeyStoreException {

		final ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		try (PrintStream printStream = new PrintStream(outStream)) {
			
			// Every '{' and '}' is removed before parsing, so "{CN=a, O=b}" becomes "CN=a, O=b".
			// Braces inside an attribute value are removed as well.
			X500Name x500Name = new X500Name(dn.replaceAll("\\{", "").replace("}", ""));
			
			PKCS10 pkcs10 = new PKCS10(keyPair.getPublic());
			pkcs10.encodeAndSign(x500Name, keyPair.getPrivate(), SIG_ALG);
			
			pkcs10.print(printStream);

		} catch (Exception e) {
			throw new KEYPAIRKeyStoreException("2", e, null, this.keyStoreLogger);
		} 
	
		// The printed bytes are decoded with the platform default charset.
		return new String(outStream.toByteArray());

	}
    
    /**
     * Builds a self-signed certificate. Subject and issuer are both dn, the key is the pair's
     * public key, and it is signed with the pair's private key.
     */
    private X509Certificate generateCertificate(String dn, KeyPair keyPair)
    throws GeneralSecurityException, IOException
	{

		final PrivateKey privateKey = keyPair.getPrivate();
		X509CertInfo info = new X509CertInfo();
		// The long literal keeps the product in long. 365 * 86400000 = 31,536,000,000 ms, which
		// would overflow an int.
		Date from = new Date(), to = new Date(from.getTime() + VALIDITY * 86400000l);
		CertificateValidity interval = new CertificateValidity(from, to);
		// Random non-negative serial number below 2^64.
		BigInteger serialNumber = new BigInteger(64, new SecureRandom());
		X500Name owner = new X500Name(dn.replaceAll("\\{", "").replace("}", ""));
		AlgorithmId sigAlgId = AlgorithmId.get("MD5withRSA");

		info.set(X509CertInfo.VALIDITY, interval);
		info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(serialNumber));
		info.set(X509CertInfo.SUBJECT, owner);
		info.set(X509CertInfo.ISSUER, owner);
		info.set(X509CertInfo.KEY, new CertificateX509Key(keyPair.getPublic()));
		info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
		info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(sigAlgId));
		X509CertImpl certificate = new X509CertImpl(info);
		certificate.sign(privateKey, SIG_ALG);
		// Re-sign with the algorithm id actually produced by the first signature
		sigAlgId = (AlgorithmId) certificate.get(X509CertImpl.SIG_ALG);
		info.set(CertificateAlgorithmId.NAME + "." + CertificateAlgorithmId.ALGORITHM, sigAlgId);
		// A fresh certificate is built from the updated info, so its inner algorithm field matches
		// the signature applied next.
		certificate = new X509CertImpl(info);
		certificate.sign(privateKey, SIG_ALG);
		return certificate;
	}

}
