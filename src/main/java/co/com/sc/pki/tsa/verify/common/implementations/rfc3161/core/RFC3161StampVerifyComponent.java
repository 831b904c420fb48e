/*
 * Checks an RFC 3161 time-stamp response against clear text. The response bytes are parsed, and a
 * request is rebuilt from the token's imprint algorithm and a digest of clearText. The first
 * embedded certificate that matches the token's signer ID is stored both as a Java certificate and
 * as a PEM string. The response is then validated against the rebuilt request, and the token
 * signature is checked with that certificate. setTimeStamp and setClearText must be called before
 * verify.
 */
package co.com.sc.pki.tsa.verify.common.implementations.rfc3161.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.tsa.verify.common.implementations.rfc3161.exception.RFC3161StampVerifyException;
import co.com.sc.pki.tsa.verify.core.GenericAbstractStampVerifyComponent;

import java.io.IOException;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class RFC3161StampVerifyComponent extends GenericAbstractStampVerifyComponent {

	public RFC3161StampVerifyComponent() {
		super(null);
	}

	public RFC3161StampVerifyComponent(SCLogger timeStampVerifyLogger) {
		super(timeStampVerifyLogger);
	}

	@Override
	public void verify() throws SCGenericException {

		try {
			String securityProvider = "BC";
			// this.timeStamp must hold an encoded time-stamp response; a malformed value throws
			// here and is wrapped by one of the catch blocks below.
			TimeStampResponse resp = new TimeStampResponse(this.timeStamp);
			// The request is rebuilt with the digest algorithm of the token's message imprint
			ASN1ObjectIdentifier imprintAlgorithm = resp.getTimeStampToken().getTimeStampInfo().getMessageImprintAlgOID();
			TimeStampRequestGenerator reqgen = new TimeStampRequestGenerator();
			// The imprint of this request is what resp.validate compares with the token's, so a
			// mismatch means clearText is not the data that was stamped.
			TimeStampRequest req = reqgen.generate(imprintAlgorithm, calculateMessageDigest(imprintAlgorithm));

			Store<X509CertificateHolder> certStore = resp.getTimeStampToken().getCertificates();
			Collection<?> certCollection = certStore.getMatches(resp.getTimeStampToken().getSID());

			Iterator<?> certIt = certCollection.iterator();
			// next() is called without hasNext(), so a token with no matching embedded certificate
			// throws NoSuchElementException, which is reported under id 0; only the first match is
			// used.
			X509CertificateHolder x509CertificateHolder = (X509CertificateHolder) certIt.next();
			JcaX509CertificateConverter jcaX509CertificateConverter = new JcaX509CertificateConverter();
			// The certificate fields are set before any validation, so they still hold the signer
			// certificate when validation below fails.
			this.tsaAssociatedCertificateJavaCertificateObjectFormat = jcaX509CertificateConverter
					.setProvider(securityProvider).getCertificate(x509CertificateHolder);

			StringWriter stringWriter = new StringWriter();
			PemWriter pemWriter = new PemWriter(stringWriter);
			pemWriter.writeObject(new PemObject("CERTIFICATE",
					((X509Certificate) tsaAssociatedCertificateJavaCertificateObjectFormat).getEncoded()));
			pemWriter.close();
			stringWriter.close();
			this.tsaAssociatedCertificatePEMFormat = stringWriter.toString();
			// Checks the response status and that the token's imprint matches the rebuilt request;
			// a failure throws a TSPException, which is reported as id 1.
			resp.validate(req);
			// The token must be signed by the certificate it names, valid for time stamping at the stamp's time
			resp.getTimeStampToken().validate(
					new JcaSimpleSignerInfoVerifierBuilder().setProvider(securityProvider).build(x509CertificateHolder));
		} catch (TSPException e) {
			// The ids passed on separate TSP failures (1) and I/O failures (2) from everything
			// else (0).
			throw new RFC3161StampVerifyException("1", e, null, timeStampVerifyLogger);
		} catch (IOException e) {
			throw new RFC3161StampVerifyException("2", e, null, timeStampVerifyLogger);
		} catch (Exception e) {
			throw new RFC3161StampVerifyException("0", e, null, timeStampVerifyLogger);
		}
	}

	public byte[] calculateMessageDigest(ASN1ObjectIdentifier algorithm) throws NoSuchAlgorithmException, IOException {
		// The OID string is used as the algorithm name, so this only resolves when an installed
		// provider registers that OID as a digest alias. A null clearText fails here.
		MessageDigest d = MessageDigest.getInstance(algorithm.getId());
		return d.digest(this.clearText);
	}
}
