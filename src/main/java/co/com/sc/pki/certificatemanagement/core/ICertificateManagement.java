/*
 * Declares what a certificate wrapper offers. One group is checks that take nothing, a date, a CRL
 * with or without a second certificate, an issuer certificate, or a set of CA certificates.
 * Another is an OCSP query answered with a Bouncy Castle OCSPResp. The rest are accessors for the
 * certificate's names, PEM text, validity dates, thumbprint, public key, distribution points, OCSP
 * URL, serial number and key identifier, plus a use date and original file name that callers set
 * and read back. Every method declares SCGenericException, so callers handle one checked type.
 */
package co.com.sc.pki.certificatemanagement.core;

import co.com.sc.exception.core.SCGenericException;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cert.ocsp.OCSPResp;

public interface ICertificateManagement {

	public void verificarVigencia() throws SCGenericException;

	public void verificarVigencia(Date fecha) throws SCGenericException;

	public void verificarRevocacion(CRL crl) throws SCGenericException;

	public void verificarRevocacion(CRL crl, Certificate certRevocado) throws SCGenericException;

	/**
	 * Unlike verificarEmisor, this method takes the issuer as a String rather than a Certificate.
	 */
	public OCSPResp verificarEstadoOCSP(Certificate signCert, String issuerCert) throws SCGenericException;

	public List<ICertificateManagement> verificarConfianza(Set<Certificate> caCerts) throws SCGenericException;

	public boolean verificarEmisor(Certificate issuerCert) throws SCGenericException;

	/**
	 * Subject and issuer are each exposed twice: as a String-keyed Hashtable and as one String.
	 */
	public Hashtable<String, String> getCertificateSubjectHash() throws SCGenericException;

	public String getCertificateSubject() throws SCGenericException;

	public Hashtable<String, String> getCertificateIssuerHash() throws SCGenericException;

	public String getCertificateIssuer() throws SCGenericException;

	public boolean esCertificadoAutofirmado() throws SCGenericException;

	/**
	 * obtiene la CDP (Punto de distribución de CRL´s)
	 */
	public List<String> getCertificateCDPs() throws SCGenericException;

	public String getCertificatePEM() throws SCGenericException;

	/**
	 * GenericAbstractCertificateManagement implements this getter without throwing and returns the
	 * certificate its constructor stored.
	 */
	public java.security.cert.Certificate getCertificate() throws SCGenericException;

	public Date getCertificateNotAfter() throws SCGenericException;

	public Date getCertificateNotBefore() throws SCGenericException;

	public String getCertificateThumbprint() throws SCGenericException;

	public PublicKey getCertificatePublicKey() throws SCGenericException;

	/**
	 * retorna el KeyIdentifier del emisor
	 * 
	 * @return
	 * @throws SCGenericException
	 */
	public String getCertificateAuthorityKeyIdentifier() throws SCGenericException;

	/**
	 * Retorn el numero de serie del certificado
	 * 
	 * @return
	 * @throws SCGenericException
	 */
	public BigInteger getCertificateSerialNumber() throws SCGenericException;

	/**
	 * Retorna fecha uso de certificado*
	 */
	public Date getCertificateUseDate() throws SCGenericException;

	/**
	 * Estable fecha uso de certificado
	 * 
	 */
	public void setCertificateUseDate(Date certificateUseDate) throws SCGenericException;

	/**
	 * Retorna nombre original de certificado.
	 */
	public String getCertificateOriginalFileName() throws SCGenericException;

	/**
	 * Set nombre original de certificado.
	 */
	public void setCertificateOriginalFileName(String certificateOriginalFileName) throws SCGenericException;

	/**
	 * Obtiene la URL OCSP del certificado.
	 */
	public String getCertificateOcspUrl() throws SCGenericException;

}
