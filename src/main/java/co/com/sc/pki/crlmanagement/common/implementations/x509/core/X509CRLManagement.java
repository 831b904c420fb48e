/*
 * Checks an X.509 CRL whose construction the four constructors hand to the base class. It tests
 * the CRL's validity window against now or a given date, looks up whether a certificate is listed
 * as revoked, and verifies the CRL signature with a CA public key. It also reads out the issuer as
 * RFC 1779 text or as a table of attribute pairs, the PEM text, thisUpdate, nextUpdate and the CRL
 * number. Every method reads this.crl cast to X509CRL. Failures leave as
 * X509CRLManagementException, whose string id and parameters select the message.
 */
package co.com.sc.pki.crlmanagement.common.implementations.x509.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.certificatemanagement.common.implementations.x509.core.X509CertificateManagement;
import co.com.sc.pki.certificatemanagement.core.ICertificateManagement;
import co.com.sc.pki.crlmanagement.common.implementations.x509.exception.X509CRLManagementException;
import co.com.sc.pki.crlmanagement.core.GenericAbstractCRLManagement;
import co.com.sc.pki.crlmanagement.exception.BaseCRLManagementException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class X509CRLManagement extends GenericAbstractCRLManagement {

	public X509CRLManagement( CRL crl, SCLogger crlManagementLogger ) {
		super( crl, crlManagementLogger );
	}

	public X509CRLManagement( byte[] crl, String certificateType, SCLogger crlManagementLogger )
			throws BaseCRLManagementException {
		super( crl, certificateType, crlManagementLogger );
	}

	public X509CRLManagement( String crlPem, String certificateType, String encode, SCLogger crlManagementLogger )
			throws BaseCRLManagementException {
		super( crlPem, certificateType, encode, crlManagementLogger );
	}

	public X509CRLManagement( String crlPath, String certificateType, SCLogger crlManagementLogger )
			throws BaseCRLManagementException {
		super( crlPath, certificateType, crlManagementLogger );
	}

	/**
	 * Passes only while thisUpdate <= now <= nextUpdate; the ends count as valid because before
	 * and after are strict. For a CRL whose nextUpdate was yesterday, nextUpdate.before(now) is
	 * true, so id "1" is thrown with nextUpdate and thisUpdate as parameters. A CRL without
	 * nextUpdate makes getNextUpdate return null, and the call on it ends up as id "0".
	 */
	@Override
	public void verificarVigencia() throws SCGenericException {
		try {
			Date crlNextUpdate = ((X509CRL) (this.crl)).getNextUpdate();
			Date crlThisUpdate = ((X509CRL) (this.crl)).getThisUpdate();
			Calendar currentDate = Calendar.getInstance();

			if (crlNextUpdate.before( currentDate.getTime() ) || crlThisUpdate.after( currentDate.getTime() )) {
				String[] customMessages = new String[ 2 ];
				customMessages[0] = crlNextUpdate.toString();
				customMessages[1] = crlThisUpdate.toString();
				throw new X509CRLManagementException( "1", new Exception( "Vigencia de la CRL" ), customMessages,
						this.logger );
			}
		} catch (SCGenericException e) {
			// This catch must stay ahead of the Exception branch so the id "1" exception reaches
			// the caller instead of being rewrapped as id "0".
			throw e;
		} catch (Exception e) {
			throw new X509CRLManagementException( "0", e, null, this.logger );
		}

	}

	/**
	 * Same window test against a caller-supplied date, with id "2" and the parameters in the order
	 * check date, nextUpdate, thisUpdate. A null date makes before throw, which is reported as id
	 * "0".
	 */
	@Override
	public void verificarVigencia( Date date ) throws SCGenericException {
		try {
			Date crlNextUpdate = ((X509CRL) (this.crl)).getNextUpdate();
			Date crlThisUpdate = ((X509CRL) (this.crl)).getThisUpdate();

			if (crlNextUpdate.before( date ) || crlThisUpdate.after( date )) {
				String[] customMessages = new String[ 3 ];
				customMessages[0] = date.toString();
				customMessages[1] = crlNextUpdate.toString();
				customMessages[2] = crlThisUpdate.toString();
				throw new X509CRLManagementException( "2", new Exception( "Vigencia histOrica de la CRL" ),
						customMessages, this.logger );
			}
		} catch (SCGenericException e) {
			throw e;
		} catch (Exception e) {
			throw new X509CRLManagementException( "0", e, null, this.logger );
		}

	}

	/**
	 * Relies on the CRL's own isRevoked test and does not check the CRL signature. For a listed
	 * certificate, it looks up the entry by the serial read through X509CertificateManagement and
	 * reports issuer, revocation date and entry serial as id "3". Other failures give id "4".
	 */
	@Override
	public void verificarRevocacion( Certificate userCertificate ) throws SCGenericException {
		try {
			X509CRL currentCRL = ((X509CRL) (this.crl));
			ICertificateManagement currentCertificate = new X509CertificateManagement( userCertificate, this.logger );
			if (this.crl.isRevoked( userCertificate )) {
				X509CRLEntry crlEntry = currentCRL.getRevokedCertificate( currentCertificate.getCertificateSerialNumber() );
				String[] customMessages = new String[ 3 ];
				customMessages[0] = currentCertificate.getCertificateIssuer();
				customMessages[1] = crlEntry.getRevocationDate().toString();
				customMessages[2] = crlEntry.getSerialNumber().toString();
				throw new X509CRLManagementException( "3", new Exception( "Certificado revocado" ), customMessages,
						this.logger );
			}
		} catch (SCGenericException e) {
			throw e;
		} catch (Exception e) {
			throw new X509CRLManagementException( "4", e, null, this.logger );
		}

	}

	/**
	 * Verifies both the CRL and the user certificate against the CA public key before the lookup.
	 * A CRL or certificate not signed by that CA fails with id "5", carrying the CRL issuer,
	 * certificate issuer and CA subject names. The wrapper built before the try is outside this
	 * conversion.
	 */
	@Override
	public void verificarRevocacion( Certificate userCertificate, Certificate caCertificate ) throws SCGenericException {
		String[] customMessages = new String[ 3 ];
		X509CRL currentCRL = ((X509CRL) (this.crl));
		ICertificateManagement currentCertificate = new X509CertificateManagement( userCertificate, this.logger );
		try {
			customMessages[0] = ((X509CRL) (this.crl)).getIssuerDN().getName();
			customMessages[1] = ((X509Certificate) userCertificate).getIssuerDN().getName();
			customMessages[2] = ((X509Certificate) caCertificate).getSubjectDN().getName();

			currentCRL.verify( caCertificate.getPublicKey() );
			userCertificate.verify( caCertificate.getPublicKey() );

			// The names set above are replaced by issuer, revocation date and entry serial only
			// when the certificate is found revoked.
			if (currentCRL.isRevoked( userCertificate )) {
				X509CRLEntry crlEntry = currentCRL.getRevokedCertificate( currentCertificate.getCertificateSerialNumber() );
				customMessages[0] = currentCertificate.getCertificateIssuer();
				customMessages[1] = crlEntry.getRevocationDate().toString();
				customMessages[2] = crlEntry.getSerialNumber().toString();
				throw new X509CRLManagementException( "3", new Exception( "Certificado revocado" ), customMessages,
						this.logger );
			}
		}

		catch (InvalidKeyException e) {
			throw new X509CRLManagementException( "5", e, customMessages, this.logger );
		} catch (CRLException e) {
			throw new X509CRLManagementException( "5", e, customMessages, this.logger );
		} catch (NoSuchAlgorithmException e) {
			throw new X509CRLManagementException( "5", e, customMessages, this.logger );
		} catch (NoSuchProviderException e) {
			throw new X509CRLManagementException( "5", e, customMessages, this.logger );
		} catch (SignatureException e) {
			throw new X509CRLManagementException( "5", e, customMessages, this.logger );
		} catch (CertificateException e) {
			throw new X509CRLManagementException( "5", e, customMessages, this.logger );
		} catch (SCGenericException e) {
			throw e;
		} catch (Exception e) {
			// Reached by anything else, such as a non-X.509 certificate failing its cast, and
			// carries no parameters.
			throw new X509CRLManagementException( "4", e, null, this.logger );
		}
	}

	/**
	 * Example: issuer "CN=Root CA, O=Org, C=CO" yields {CN=Root CA, O=Org, C=CO}. Any failure
	 * here, including an SCGenericException from the helpers, is rewrapped as id "7".
	 */
	@Override
	public Hashtable<String, String> getCRLIssuerHash() throws SCGenericException {
		try {
			String issuer = this.getCRLIssuer().trim();
			return this.getHashInformation( issuer );
		} catch (Exception e) {
			throw new X509CRLManagementException( "7", e, null, this.logger );
		}
	}

	@Override
	public String getCRLIssuer() throws SCGenericException {
		try {
			return ((X509CRL) this.crl).getIssuerX500Principal().getName( X500Principal.RFC1779 );
		} catch (IllegalArgumentException e) {
			String[] customMessages = new String[ 1 ];
			customMessages[0] = X500Principal.RFC1779;
			throw new X509CRLManagementException( "8", e, customMessages, this.logger );
		} catch (Exception e) {
			throw new X509CRLManagementException( "9", e, null, this.logger );
		}
	}

	/**
	 * Only checks that the CA public key verifies the CRL signature. The DN names are read first
	 * so that a failed verification, id "11", can report which CRL issuer and CA subject were
	 * compared. Cast errors give id "10" with no parameters.
	 */
	@Override
	public void verificarEmisor( Certificate issuingCA ) throws SCGenericException {
		String[] customMessages = new String[ 2 ];
		try {
			customMessages[0] = ((X509CRL) this.crl).getIssuerDN().getName();
			customMessages[1] = ((X509Certificate) issuingCA).getSubjectDN().getName();
			((X509CRL) this.crl).verify( issuingCA.getPublicKey() );
		} catch (InvalidKeyException e) {
			throw new X509CRLManagementException( "11", e, customMessages, this.logger );
		} catch (NoSuchAlgorithmException e) {
			throw new X509CRLManagementException( "11", e, customMessages, this.logger );
		} catch (NoSuchProviderException e) {
			throw new X509CRLManagementException( "11", e, customMessages, this.logger );
		} catch (SignatureException e) {
			throw new X509CRLManagementException( "11", e, customMessages, this.logger );
		} catch (CRLException e) {
			throw new X509CRLManagementException( "11", e, customMessages, this.logger );
		} catch (Exception e) {
			throw new X509CRLManagementException( "10", e, null, this.logger );
		}
	}

	@Override
	public String getCRLPEM() throws SCGenericException {
		try {
			StringWriter stringWriter = new StringWriter();
			PemWriter pemWriter = new PemWriter( stringWriter );
			// The type "X509 CRL" becomes the BEGIN and END label lines around the Base64 DER
			// encoding.
			pemWriter.writeObject( new PemObject( "X509 CRL", ((X509CRL) this.crl).getEncoded() ) );
			// Closing the PemWriter flushes its buffer into the StringWriter, so this must happen
			// before toString.
			pemWriter.close();
			stringWriter.close();
			return stringWriter.toString();
		} catch (IOException e) {
			throw new X509CRLManagementException( "12", e, null, this.logger );
		} catch (Exception e) {
			throw new X509CRLManagementException( "13", e, null, this.logger );
		}
	}

	@Override
	public Date getCRLNotAfter() throws SCGenericException {
		try {
			// Returns null when the CRL has no nextUpdate; only exceptions are mapped, to id "15".
			return ((X509CRL) this.crl).getNextUpdate();
		} catch (Exception e) {
			throw new X509CRLManagementException( "15", e, null, this.logger );
		}
	}

	@Override
	public Date getCRLNotBefore() throws SCGenericException {
		try {
			return ((X509CRL) this.crl).getThisUpdate();
		} catch (Exception e) {
			throw new X509CRLManagementException( "14", e, null, this.logger );
		}
	}

	/**
	 * The cRLNumber extension value is an OCTET STRING wrapping the encoded INTEGER. It is
	 * therefore decoded twice, and the INTEGER's toString gives the number in decimal.
	 */
	@Override
	public String getCRLSerial() throws SCGenericException {
		ASN1InputStream asn1InputStream1 = null;
		ASN1InputStream asn1InputStream2 = null;
		ASN1OctetString octs = null;
		try {
			X509CRL crl = (X509CRL) this.crl;
			// CRL Number extension
			byte[] value = crl.getExtensionValue( Extension.cRLNumber.getId() );
			if (value == null) {
				// An absent extension yields an empty string, not an exception.
				return "";
			}
			asn1InputStream1 = new ASN1InputStream( new ByteArrayInputStream( value ) );
			octs = ASN1OctetString.getInstance( asn1InputStream1.readObject() );
			asn1InputStream2 = new ASN1InputStream( new ByteArrayInputStream( octs.getOctets() ) );
			ASN1Primitive asn = asn1InputStream2.readObject();
			return asn.toString();
		} catch (IOException e) {
			throw new X509CRLManagementException( "16", e, null, this.logger );
		} catch (Exception e) {
			throw new X509CRLManagementException( "17", e, null, this.logger );
		} finally {
			// Both streams are closed even on error, and failures while closing are ignored so
			// they cannot replace the result or the thrown exception.
			try {
				if (asn1InputStream1 != null) {
					asn1InputStream1.close();
				}
				if (asn1InputStream2 != null) {
					asn1InputStream2.close();
				}
			} catch (Exception e2) {

			}
		}
	}

	/**
	 * Splits on every comma, then on every equals sign, and keeps only pieces with exactly one
	 * "=". A value that holds an escaped comma or an "=" is split apart or dropped. A repeated
	 * attribute, such as two OU entries, keeps only the last value.
	 */
	private Hashtable<String, String> getHashInformation( String information ) throws SCGenericException {
		try {
			Hashtable<String, String> informationHash = new Hashtable<String, String>();
			String[] certificateFields = information.split( "," );
			for (int i = 0; i < certificateFields.length; i++) {
				String currentField = certificateFields[i].trim();
				String[] currentFieldKeyValue = currentField.split( "=" );
				if (currentFieldKeyValue.length == 2) {
					informationHash.put( currentFieldKeyValue[0], currentFieldKeyValue[1] );
				}
			}
			return informationHash;
		} catch (Exception e) {
			throw new X509CRLManagementException( "6", e, null, this.logger );
		}
	}

}
