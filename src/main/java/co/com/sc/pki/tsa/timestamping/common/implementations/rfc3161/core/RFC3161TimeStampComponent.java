/*
 * Builds an RFC 3161 time-stamp response from DER request bytes using Bouncy Castle, signing with
 * the private key and certificate of the inherited key store. makeTimeStamp needs the inherited
 * policy OID, request bytes and key store. It reads optional settings from timeStampProperties,
 * using defaults for digest, signature algorithm and ordering. The encoded response goes into
 * timeStampReplyBytes, and the response object is kept so that verifyToken, which must run after
 * makeTimeStamp, can check the token against the same certificate.
 */
package co.com.sc.pki.tsa.timestamping.common.implementations.rfc3161.core;

import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.tsa.timestamping.core.GenericAbstractTimeStampComponent;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class RFC3161TimeStampComponent extends GenericAbstractTimeStampComponent {

	/**
	 * Keys looked up in timeStampProperties; only the first two and ORDERING have fallbacks in
	 * defaultTimeStampProperties, the accuracy and TSA name keys are applied only when present.
	 */
	private static final String				CERTIFICATE_DIGEST_ALGORITHM		= "CERTIFICATE_DIGEST_ALGORITHM";
	private static final String				SIGNATURE_ALGORITHM					= "SIGNATURE_ALGORITHM";
	private static final String				ORDERING							= "ORDERING";
	private static final String				ACCURACY_MICROS						= "ACCURACY_MICROS";
	private static final String				ACCURACY_MILLIS						= "ACCURACY_MILLIS";
	private static final String				ACCURACY_SECONDS					= "ACCURACY_SECONDS";
	private static final String				TSA_NAME							= "TSA_NAME";

	/**
	 * Set only by makeTimeStamp; verifyToken dereferences it, so calling verifyToken first throws
	 * NullPointerException.
	 */
	private TimeStampResponse				timeStampResponse;
	private Map<String, String> 			defaultTimeStampProperties;
	
	
	public RFC3161TimeStampComponent(SCLogger logger) {
		super(logger);
		// Caller settings live in this map and defaults in a separate one, so a value put here
		// overrides the default for the same key.
		timeStampProperties = new HashMap<>();
		initializeDefaultStampAttributes();
	}
	
	public RFC3161TimeStampComponent() {
		timeStampProperties = new HashMap<>();
		initializeDefaultStampAttributes();
	}
	
	@Override
	public void makeTimeStamp() throws Exception {
		// These checks throw plain Exception outside the try, so no response, not even a rejected
		// one, is produced.
		if (OIDPolicy == null || OIDPolicy.isEmpty())
			throw new Exception("No OID policy for this signer");

		if (timeStampQueryBytes == null || timeStampQueryBytes.length == 0)
			throw new Exception("No timeStampRequest initialized");

		if (stampKeyStore == null)
			throw new Exception("No keyStore initialized");

		if (providerName == null || providerName.isEmpty())
			providerName = "BC";

		try {
			TimeStampRequest timeStampRequest = new TimeStampRequest(timeStampQueryBytes);

			TimeStampTokenGenerator timeStampTokenGen = null;

			try {
				// A policy carried in the request wins; OIDPolicy is used only when the request
				// has none, though it must still be non-empty to pass the check above.
				ASN1ObjectIdentifier tSAPolicyOID = null;
				if (timeStampRequest.getReqPolicy() != null)
					tSAPolicyOID = timeStampRequest.getReqPolicy();
				else
					tSAPolicyOID = new ASN1ObjectIdentifier(OIDPolicy);

				PrivateKey privateKey = stampKeyStore.getKeyStorePrivateKey();
				java.security.cert.X509Certificate signingCert = stampKeyStore.getDigitalCertificate();

				// A plain Exception is caught by neither the inner nor the outer catch, so it
				// leaves the method without setting timeStampReplyBytes.
				if (signingCert == null) {
					throw new Exception("No certificate for this signer");
				}

				DigestCalculatorProvider provider = new BcDigestCalculatorProvider();
				// With no property the default "SHA256" maps to TSPAlgorithms.SHA256; "SHA-384"
				// maps to SHA384, and an unlisted name yields a null OID.
				DigestCalculator calc = provider.get(
						new AlgorithmIdentifier(getCertificateDigestAlgorithmFromString(timeStampProperties.get(CERTIFICATE_DIGEST_ALGORITHM) != null	? timeStampProperties.get(CERTIFICATE_DIGEST_ALGORITHM) : defaultTimeStampProperties.get(CERTIFICATE_DIGEST_ALGORITHM))));

				ContentSigner cs = new JcaContentSignerBuilder(
						(timeStampProperties.get(SIGNATURE_ALGORITHM) != null ? timeStampProperties.get(SIGNATURE_ALGORITHM) : defaultTimeStampProperties.get(SIGNATURE_ALGORITHM)))
								.setProvider(providerName).build(privateKey);

				JcaSignerInfoGeneratorBuilder sigb = new JcaSignerInfoGeneratorBuilder(provider);
				X509CertificateHolder certHolder = new X509CertificateHolder(signingCert.getEncoded());
				sigb.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator());
				SignerInfoGenerator sig = sigb.build(cs, certHolder);

				timeStampTokenGen = new TimeStampTokenGenerator(sig, calc, tSAPolicyOID);

				// Integer.parseInt throws NumberFormatException on text like "5ms"; being an
				// IllegalArgumentException it hits the first catch below and escapes instead of
				// becoming a rejected response.
				if (timeStampProperties.get(ACCURACY_MICROS) != null) {
					timeStampTokenGen.setAccuracyMicros(Integer.parseInt(timeStampProperties.get(ACCURACY_MICROS)));
				}

				if (timeStampProperties.get(ACCURACY_MILLIS) != null) {
					timeStampTokenGen.setAccuracyMillis(Integer.parseInt(timeStampProperties.get(ACCURACY_MILLIS)));
				}

				if (timeStampProperties.get(ACCURACY_SECONDS) != null) {
					timeStampTokenGen.setAccuracySeconds(Integer.parseInt(timeStampProperties.get(ACCURACY_SECONDS)));
				}

				// parseBoolean is true only for "true" in any case, so a value such as "yes" turns
				// ordering off.
				timeStampTokenGen.setOrdering(Boolean.parseBoolean(timeStampProperties.get(ORDERING) != null ? timeStampProperties.get(ORDERING) : defaultTimeStampProperties.get(ORDERING)));

				if (timeStampProperties.get(TSA_NAME) != null) {
					X500Name x500Name = new X500Name(timeStampProperties.get(TSA_NAME));
					timeStampTokenGen.setTSA(new GeneralName(x500Name));
				} else {
					// Without TSA_NAME the TSA field is the signing certificate's subject.
					X500Name x500Name = new JcaX509CertificateHolder(signingCert).getSubject();
					timeStampTokenGen.setTSA(new GeneralName(x500Name));
				}

				// A null chain makes the loop in getCertificateChain throw NullPointerException,
				// which no catch here handles.
				java.security.cert.Certificate[] certificateChain = stampKeyStore.getKeyStoreCertificateChain();
				JcaCertStore certStore = new JcaCertStore(getCertificateChain(certificateChain));
				timeStampTokenGen.addCertificates(certStore);

			} catch (IllegalArgumentException e) {
				timeStampLogger.error("IllegalArgumentException: ", e);
				throw new IllegalArgumentException(e.getMessage());

			} catch (TSPException e) {
				timeStampLogger.error("TSPException: ", e);
				throw new TSPException(e.getMessage());

			} catch (CertificateEncodingException e) {
				timeStampLogger.error("CertificateEncodingException: ", e);
				throw new TSPException(e.getMessage());

			} catch (IOException e) {
				timeStampLogger.error("IOException: ", e);
				throw new TSPException(e.getMessage());
			}

			// ALLOWED limits which message-imprint digest algorithms the request may use.
			TimeStampResponseGenerator timeStampResponseGen = new TimeStampResponseGenerator(timeStampTokenGen, TSPAlgorithms.ALLOWED);
			// The inherited serialNumber is used when set, otherwise a fresh random one each call.
			BigInteger tokenSerialNumber = serialNumber;
			if (tokenSerialNumber == null) {
				tokenSerialNumber = getRandomSerialNumber();
			}
			// date comes from the inherited field and becomes the token's generation time.
			timeStampResponse = timeStampResponseGen.generateGrantedResponse(timeStampRequest, tokenSerialNumber, date);

		} catch (TSPException e) {
			timeStampLogger.error("Problema al realizar la estampa: ", e);
			// No token generator is needed here because a rejected response carries only a failure
			// status built from the exception.
			TimeStampResponseGenerator timeStampResponseGen = new TimeStampResponseGenerator(null, TSPAlgorithms.ALLOWED);
			timeStampResponse = timeStampResponseGen.generateRejectedResponse(e);
		}

		// Runs for granted and rejected responses alike, so timeStampReplyBytes always reflects
		// the latest attempt that got past the plain-Exception cases.
		timeStampReplyBytes = timeStampResponse.getEncoded();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void verifyToken() throws Exception {
		// A rejected response has no token, which ends in the "TimeStampToken is null" exception
		// below.
		TimeStampToken token = timeStampResponse.getTimeStampToken();
	
		if(token != null) {
			try {
				// Always uses the "BC" provider, whatever providerName was, and checks against the
				// key store's own certificate rather than one from the token.
				SignerInformationVerifier infoVerifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(this.getStampKeyStore().getDigitalCertificate());
				token.validate(infoVerifier);
				
			} catch (TSPValidationException ex) {
				timeStampLogger.error("Token validation failed", ex);
				throw new Exception("Token validation failed: " + ex.getMessage(), ex);
	
			} catch (OperatorCreationException | TSPException ex) {
				timeStampLogger.error(ex.getMessage(), ex);
				throw new Exception(ex.getMessage(), ex);
			}
		} else {
			throw new Exception("TimeStampToken is null");
		}
	}
	
	/**
	 * Only three defaults exist; anything else must come from timeStampProperties.
	 */
	private void initializeDefaultStampAttributes() {
		defaultTimeStampProperties = new HashMap<String, String>();
		defaultTimeStampProperties.put(CERTIFICATE_DIGEST_ALGORITHM, "SHA256");
		defaultTimeStampProperties.put(SIGNATURE_ALGORITHM, "SHA256withRSA");
		defaultTimeStampProperties.put(ORDERING, "false");
	}

	/**
	 * Accepts each name with or without the hyphen.
	 */
	private ASN1ObjectIdentifier getCertificateDigestAlgorithmFromString(String digestAlg) {
		switch (digestAlg) {
		case "SHA1":
		case "SHA-1":
			return TSPAlgorithms.SHA1;

		case "SHA224":
		case "SHA-224":
			return TSPAlgorithms.SHA224;

		case "SHA256":
		case "SHA-256":
			return TSPAlgorithms.SHA256;

		case "SHA384":
		case "SHA-384":
			return TSPAlgorithms.SHA384;

		case "SHA512":
		case "SHA-512":
			return TSPAlgorithms.SHA512;

		default:
			return null;
		}
	}
	
	/**
	 * Copies the key store's array into a List, the form JcaCertStore takes; order is preserved.
	 */
	private static List<java.security.cert.Certificate> getCertificateChain(java.security.cert.Certificate[] cChain) {

		List<java.security.cert.Certificate> certificateList = new ArrayList<>();

		for (java.security.cert.Certificate certificate : cChain) {
			certificateList.add(certificate);
		}

		return certificateList;
	}
	
	/**
	 * Asks for SHA1PRNG by name; if the runtime lacks it, NoSuchAlgorithmException propagates from
	 * makeTimeStamp.
	 */
	private static BigInteger getRandomSerialNumber() throws NoSuchAlgorithmException {
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

		byte[] sernobytes = new byte[20];

		random.nextBytes(sernobytes);

		// Twenty bytes read as a signed number can be negative, for example when the first byte is
		// 0xFF, so abs() makes it non-negative, at most 2^159.
		return new BigInteger(sernobytes).abs();
	}

}
