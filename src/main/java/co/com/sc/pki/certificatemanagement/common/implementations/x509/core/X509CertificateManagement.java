package co.com.sc.pki.certificatemanagement.common.implementations.x509.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.certificatemanagement.common.implementations.x509.exception.X509CertificateManagementException;
import co.com.sc.pki.certificatemanagement.core.GenericAbstractCertificateManagement;
import co.com.sc.pki.certificatemanagement.core.ICertificateManagement;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Implementación del administrador de certificados digitales X509.
 * 
 *
 */
public class X509CertificateManagement extends GenericAbstractCertificateManagement{
	
	/**
	 * Atributo que guarda el Object Identifier  (OID) de la extensión de  información  de la  autoridad (Authority Information Access) 
	 */
	private static final String AUTHORITY_INFO_ACCESS_ID = "1.3.6.1.5.5.7.1.1"; 
	/**
	 * Atributo que guarda el Object Identifier (OID) CRL Distribution Points. OID  2.5.29.31
	 */
	private static final String CRL_DISTRIBUTION_POINT_ID = "2.5.29.31"; 
	/**
	 * Message used for every "40" error, whether the extension shape, the entry or the name tag is
	 * what failed.
	 */
	private static final String OCSP_URL_NOT_FOUND = "OCSP URL not found in the digital certificate";

	/**
	 * Constructor donde se le envía el certificado
	 * 
	 * @param certificate
	 *            Certificado digital donde se quiere verificar la identidad X509
	 * @param certificateManagementLogger
	 *            Logger
	 */
	public X509CertificateManagement(Certificate certificate, SCLogger certificateManagementLogger) {
		super(certificate, certificateManagementLogger);		
	}

	/**
	 * Constructor donde se le envía el certificado digital en un arreglo de bytes
	 * 
	 * @param certificate
	 *            Certificado digital donde se quiere verificar la identidad X509
	 * @param certificateType
	 *            Tipo de certificado
	 * @param certificateManagementLogger
	 *            Logger
	 * @throws SCGenericException
	 */
	public X509CertificateManagement(byte[] certificate, String certificateType, SCLogger certificateManagementLogger) throws SCGenericException 
	{
		super(certificate, certificateType, certificateManagementLogger);
	}

	/**
	 * Constructor donde se le envía la cadena PEM
	 * 
	 * @param pemCertificate
	 *            Certificado digital donde se quiere verificar la identidad
	 * @param certificateType
	 *            Tipo de certificado
	 * @param encode
	 *            Codificación de la cadena PEM
	 * @param certificateManagementLogger
	 *            Logger
	 * @throws SCGenericException
	 */
	public X509CertificateManagement(String pemCertificate, String certificateType, String encode, SCLogger certificateManagementLogger) throws SCGenericException
	{
		super(pemCertificate, certificateType, encode, certificateManagementLogger);
	}	

	/**
	 * Constructor donde se le envía la ruta del certificado
	 * 
	 * @param certificatePath
	 *            Ruta del certificado digital donde se quiere verificar la
	 *            identidad
	 * @param certificateType
	 *            Tipo de certificado
	 * @param certificateManagementLogger
	 *            Logger
	 * @throws SCGenericException
	 */
	public X509CertificateManagement(String certificatePath, String certificateType, SCLogger certificateManagementLogger) throws SCGenericException {
		super(certificatePath, certificateType, certificateManagementLogger);
	}

	@Override
	public void verificarVigencia() throws SCGenericException {
		try {
			((X509Certificate)this.certificate).checkValidity();
		}		
		catch(CertificateExpiredException e) 
		{			
			// Messages are subject, notBefore, notAfter and the check time. The check time is the
			// current local time here and the given date in the overload below.
			String[] customMessages = new String[4];
			customMessages[0] = this.getCertificateSubject();
			customMessages[1] = this.getCertificateNotBefore().toString();
			customMessages[2] = this.getCertificateNotAfter().toString();
			customMessages[3] = this.getNowDateAndTime();
			throw new X509CertificateManagementException("1",e,customMessages,this.logger);			
		}
		catch(CertificateNotYetValidException e) 
		{			
			String[] customMessages = new String[4];
			customMessages[0] = this.getCertificateSubject();
			customMessages[1] = this.getCertificateNotBefore().toString();
			customMessages[2] = this.getCertificateNotAfter().toString();
			customMessages[3] = this.getNowDateAndTime();
			throw new X509CertificateManagementException("2",e,customMessages,this.logger);			
		}
		catch(Exception e) 
		{
			// Any other failure, such as a certificate that is not X509, is reported as "0" with
			// no messages.
			throw new X509CertificateManagementException("0",e,null,this.logger);
		}
	}

	@Override
	public void verificarVigencia(Date date) throws SCGenericException {
		try {
			((X509Certificate)this.certificate).checkValidity(date);
		}		
		catch(CertificateExpiredException e) 
		{			
			String[] customMessages = new String[4];
			customMessages[0] = this.getCertificateSubject();
			customMessages[1] = this.getCertificateNotBefore().toString();
			customMessages[2] = this.getCertificateNotAfter().toString();
			customMessages[3] = date.toString();
			throw new X509CertificateManagementException("1",e,customMessages,this.logger);			
		}
		catch(CertificateNotYetValidException e) 
		{			
			String[] customMessages = new String[4];
			customMessages[0] = this.getCertificateSubject();
			customMessages[1] = this.getCertificateNotBefore().toString();
			customMessages[2] = this.getCertificateNotAfter().toString();
			customMessages[3] = date.toString();
			throw new X509CertificateManagementException("2",e,customMessages,this.logger);			
		}
		catch(Exception e) 
		{
			throw new X509CertificateManagementException("0",e,null,this.logger);
		}
	}

	@Override
	public void verificarRevocacion(CRL CRL) throws SCGenericException 
	{
		try 
		{
			X509CRL CRLAux = (X509CRL)CRL;
			if(CRLAux.isRevoked(this.certificate)) 
			{
				// isRevoked found an entry, and this looks it up by the same certificate's serial
				// number to report its date.
				X509CRLEntry revokedCertificate = CRLAux.getRevokedCertificate(this.getCertificateSerialNumber());
				String[] customMessages = new String[3];
				customMessages[0] = this.getCertificateIssuer();
				customMessages[1] = revokedCertificate.getRevocationDate().toString();
				customMessages[2] = revokedCertificate.getSerialNumber().toString();
				throw new X509CertificateManagementException("3",new Exception("Certificado revocado"),customMessages,this.logger);				
			}			
			//Si el certificado NO esta revocado no hace nada
		}
		catch(SCGenericException e)
		{
			// Errors already raised as SCGenericException, including the "3" above, pass through
			// instead of being rewrapped as "4".
			throw e;
		}
		catch(Exception e)
		{
			//Error no definido
			throw new X509CertificateManagementException("4",e,null,this.logger);
		}		
	}

	@Override
	public void verificarRevocacion(CRL CRL, Certificate issuingCA) throws SCGenericException 
	{
		String[] customMessages = new String[3];
		try 
		{
			X509CRL CRLAux = (X509CRL)CRL;	
			
			// Messages are filled before verification so the "5" errors below carry the CRL
			// issuer, the certificate issuer and the CA subject. On revocation they are replaced
			// with the revocation details.
			customMessages[0] = ((X509CRL)CRL).getIssuerDN().getName();
			customMessages[1] = ((X509Certificate)this.certificate).getIssuerDN().getName();
			customMessages[2] = ((X509Certificate)issuingCA).getSubjectDN().getName();
			
			// The CRL signature is checked first, then the certificate's, both against the same CA
			// key. A CRL or certificate from another CA fails with "5" before the revocation
			// lookup.
			CRLAux.verify(issuingCA.getPublicKey());
			//Verificar que el certificado haya sido emitido por la CA que emitió la CRL
			this.certificate.verify(issuingCA.getPublicKey());	
			
			if(CRLAux.isRevoked(this.certificate)) 
			{
				X509CRLEntry revokedCertificate = CRLAux.getRevokedCertificate(this.getCertificateSerialNumber());
				customMessages[0] = this.getCertificateIssuer();
				customMessages[1] = revokedCertificate.getRevocationDate().toString();
				customMessages[2] = revokedCertificate.getSerialNumber().toString();
				throw new X509CertificateManagementException("3",new Exception("Certificado revocado"),customMessages,this.logger);				
			}				
		}
		catch(InvalidKeyException e)
		{			
			throw new X509CertificateManagementException("5",e,customMessages,this.logger);
		}
		catch(CRLException e)
		{
			throw new X509CertificateManagementException("5",e,customMessages,this.logger);
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new X509CertificateManagementException("5",e,customMessages,this.logger);
		}
		catch(NoSuchProviderException e)
		{
			throw new X509CertificateManagementException("5",e,customMessages,this.logger);
		}
		catch(SignatureException e)
		{
			throw new X509CertificateManagementException("5",e,customMessages,this.logger);
		}
		catch(CertificateException e)
		{
			throw new X509CertificateManagementException("5",e,customMessages,this.logger);
		}
		catch(SCGenericException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			//Error no definido
			throw new X509CertificateManagementException("4",e,null,this.logger);			
		}
	}

	@Override
	public OCSPResp verificarEstadoOCSP(Certificate issuingCA, String ocspURL) throws SCGenericException {
		try
		{
			//Generar la solicitud OCSP 
			OCSPReq OCSPrequest = this.generateOCSPRequest((X509Certificate)issuingCA, ((X509Certificate)this.certificate).getSerialNumber());
			//Convertir la solicitud OCSP en un arreglo de bytes
			byte[] array = OCSPrequest.getEncoded();
			//Enviar la solicitud OCSP y obtener la respuesta OCSP
			URL url = new URL(ocspURL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			// These media types mark the POST body as a DER-encoded OCSP request and ask for a
			// DER-encoded OCSP response.
			con.setRequestProperty("Content-Type", "application/ocsp-request");
			con.setRequestProperty("Accept", "application/ocsp-response");
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out));

			dataOut.write(array);

			dataOut.flush();
			// Closing the stream sends the request body before the response code is read.
			dataOut.close();

			// Integer division accepts any 2xx status: 200 gives 2 and 404 gives 4. The exception
			// thrown here is caught below and wrapped again under the same code "31".
			if (con.getResponseCode() / 100 != 2) 
			{
				String[] customMessages = new String[1];
				customMessages[0] = ocspURL;
				throw new X509CertificateManagementException("31",new Exception("Error HTTP: "+con.getResponseCode()),customMessages,this.logger);
			}

			InputStream in = (InputStream) con.getContent();
			return new OCSPResp(this.inputStreamToByteArray(in));
		}
		catch(Exception e)
		{
			String[] customMessages = new String[1];
			customMessages[0] = ocspURL;
			throw new X509CertificateManagementException("31",e,customMessages,this.logger);
		}
	}
	
	private byte[] inputStreamToByteArray(InputStream inputStream) throws SCGenericException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int nRead;
			byte[] data = new byte[16384];

			// Reads in 16 KiB chunks until end of stream, so an empty stream gives an empty array.
			// The stream is not closed here.
			while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}

			buffer.flush();

			return buffer.toByteArray();
		}catch (IOException e) {
			throw new X509CertificateManagementException("37",e,null,this.logger);
		}
		catch (Exception e) {
			throw new X509CertificateManagementException("37",e,null,this.logger);
		}
	}

	@Override
	public List<ICertificateManagement> verificarConfianza(Set<Certificate> chainCerts) throws SCGenericException {
		try {
			//En esta estructura se guarda la cadena de certificación desde el CA raíz hasta el CA subordinado que firmo el certificado.
			List<ICertificateManagement> trustResultChain = new ArrayList<ICertificateManagement>();
			Set<Certificate> trustedRootCerts = new HashSet<Certificate>();
			Set<Certificate> intermediateCerts = new HashSet<Certificate>();
			// Self-signed certificates become trust anchors and every other one an intermediate. A
			// certificate whose self-signature check fails for any reason also lands in the
			// intermediates.
			for (Certificate e : chainCerts) 
			{				
				X509CertificateManagement xcmCurrent = new X509CertificateManagement(e,this.logger);
				if(xcmCurrent.esCertificadoAutofirmado())
					trustedRootCerts.add(e);
				else 
					intermediateCerts.add(e);			
			}
			//Verificar que el certificado no sea un CA raíz
			boolean rootFlag = false;
			// Membership is decided by Certificate.equals, which compares encoded forms.
			for (Certificate e : trustedRootCerts)
				if (e.equals(this.certificate)) {
					rootFlag = true;
					break;
			}
			//Verificar que el certificado no sea un CA subordinado
			boolean subFlag = false;
			for (Certificate e : intermediateCerts)
				if (e.equals(this.certificate)) {
					subFlag = true;
					break;
			}
	
			// A root target yields a one-element chain holding only itself; no path is built or
			// verified.
			if (rootFlag) //El certificado es un CA raíz
			{
				ICertificateManagement rootCACertificateManagement = new X509CertificateManagement(this.certificate,this.logger);
				trustResultChain.add(rootCACertificateManagement);
				return trustResultChain;
			} 
			else if (subFlag) //El certificado es un CA subordinado
			{
				//El certificado es un CA subordinado
				this.buildTrustChainHelper(trustResultChain, trustedRootCerts, intermediateCerts);
				return trustResultChain;
			}
			else //El certificado es un certificado final
			{
				//El certificado es un certificado final
				intermediateCerts.add(this.certificate);
				this.buildTrustChainHelper(trustResultChain, trustedRootCerts, intermediateCerts);
				return trustResultChain;
			}
		}
		catch(Exception e)
		{
			String[] customMessages = new String[1];
			customMessages[0] = this.getCertificateSubject();
			throw new X509CertificateManagementException("28",e,customMessages,this.logger);
		}
	}

	@Override
	public boolean verificarEmisor(Certificate issuingCA) throws SCGenericException {
		String[] customMessages = new String[2];
		try
		{
			customMessages[0] =((X509Certificate)this.certificate).getIssuerDN().getName();
			customMessages[1] =((X509Certificate)issuingCA).getSubjectDN().getName();
			// Issuer and subject are compared as exact strings. The same name written with
			// different spacing or encoding counts as a mismatch and returns false without
			// checking the signature.
			String certificateIssuer = ((X509Certificate)this.certificate).getIssuerDN().getName();
			String issuingCASubject = ((X509Certificate)issuingCA).getSubjectDN().getName();
			//Se verifica si los textos son iguales
			if(!certificateIssuer.equals(issuingCASubject))
				return false;
			//Se verifica el issuer con la llave pública del CA
			this.certificate.verify(issuingCA.getPublicKey());
			// Reached only when the names match and the signature verifies with the CA key; a
			// signature failure throws "7" instead of returning false.
			return true;			
		}
		catch (InvalidKeyException e)
		{			
			throw new X509CertificateManagementException("7",e,customMessages,this.logger);
		}
		catch (NoSuchAlgorithmException e)
		{			
			throw new X509CertificateManagementException("7",e,customMessages,this.logger);
		}
		catch (NoSuchProviderException e)
		{
			throw new X509CertificateManagementException("7",e,customMessages,this.logger);
		}
		catch (SignatureException e)
		{			
			throw new X509CertificateManagementException("7",e,customMessages,this.logger);
		}
		catch (CertificateException e)
		{			
			throw new X509CertificateManagementException("7",e,customMessages,this.logger);
		}
		catch(Exception e)
		{
			throw new X509CertificateManagementException("6",e,null,this.logger);
		}		
	}

	@Override
	public Hashtable<String, String> getCertificateSubjectHash() throws SCGenericException {
		try {
			//Obtener el hash del campo subject del certificado
			//Obtener el Subject
			String subject = this.getCertificateSubject().trim();
			return this.getHashInformation(subject);
		}
		catch(Exception e)
		{
			throw new X509CertificateManagementException("10",e,null,this.logger);
		}
	}

	@Override
	public String getCertificateSubject() throws SCGenericException {
		try {
			// This RFC1779 text is what getHashInformation splits on commas and equals signs.
			return ((X509Certificate)this.certificate).getSubjectX500Principal().getName(X500Principal.RFC1779).trim();
		}
		catch(Exception e)
		{
			throw new X509CertificateManagementException("11",e,null,this.logger);
		}
	}

	@Override
	public Hashtable<String, String> getCertificateIssuerHash() throws SCGenericException {
		try
		{
			//Obtener el hash del campo issuer del certificado
			//Obtener el Issuer
			String issuer = this.getCertificateIssuer().trim();
			return this.getHashInformation(issuer);		
		}
		catch(Exception e)
		{
			throw new X509CertificateManagementException("12",e,null,this.logger);
		}
	}

	@Override
	public String getCertificateIssuer() throws SCGenericException {
		try
		{
			return ((X509Certificate)this.certificate).getIssuerX500Principal().getName(X500Principal.RFC1779).trim();
		}
		catch(Exception e)
		{
			throw new X509CertificateManagementException("13",e,null,this.logger);
		}
	}

	@Override
	public boolean esCertificadoAutofirmado() throws SCGenericException {
		// Self-signed here means the issuer name equals the subject and the certificate verifies
		// with its own key. A name mismatch returns false directly, and any exception, including a
		// failed signature, is turned into false below.
		try 
		{
			//Se intenta verificar el certificado con la misma llave pública
			return this.verificarEmisor(this.getCertificate());
			//Si no se produce ningún error en la verificación se asume que el certificado es de una PKI Root CA	
		}
		catch(Exception e)
		{
			//No es lanzada la excepción porque el certificado NO es de una PKI Principal
			this.logger.info("Digital certificate is not a root.");
			return false;
		}
	}

	@Override
	public List<String> getCertificateCDPs() throws SCGenericException {
		ASN1InputStream oAsnInStream = null;
		ASN1InputStream oAsnInStream2 = null;
		try 
		{
			// getExtensionValue returns an OCTET STRING wrapping the extension DER, hence the two
			// parsing passes below. A missing extension gives an empty list, not an error.
			byte[] crldpExt = ((X509Certificate)this.certificate).getExtensionValue(CRL_DISTRIBUTION_POINT_ID);
			if (crldpExt == null) {
				return new ArrayList<String>();
			}
			oAsnInStream = new ASN1InputStream(new ByteArrayInputStream(crldpExt));
			ASN1Primitive derObjCrlDP = oAsnInStream.readObject();
			DEROctetString  dosCrlDP = (DEROctetString)derObjCrlDP;
			byte[] crldpExtOctets = dosCrlDP.getOctets();
			oAsnInStream2 = new ASN1InputStream(new ByteArrayInputStream(crldpExtOctets));
			ASN1Primitive derObj2 = oAsnInStream2.readObject();
			CRLDistPoint distPoint = CRLDistPoint.getInstance(derObj2);

			List<String> crlUrls = new ArrayList<String>();
			// Only fullName URIs are collected, in order and with duplicates kept; relative names
			// and non-URI general names are skipped.
			for (DistributionPoint dp : distPoint.getDistributionPoints()) {
				DistributionPointName dpn = dp.getDistributionPoint();
				// Look for URIs in fullName
				if (dpn != null) {
					if (dpn.getType() == DistributionPointName.FULL_NAME) {
						GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
						// Look for an URI
						for (int j = 0; j < genNames.length; j++) {
							if (genNames[j].getTagNo() == GeneralName.uniformResourceIdentifier) {
								String url = DERIA5String.getInstance(genNames[j].getName()).getString();
								crlUrls.add(url);
							}
						}
					}
				}
			}
			return crlUrls;
		}catch(Exception e) 
		{
			throw new X509CertificateManagementException("25",e,null,this.logger);
		}finally
		{
			try {
				if(oAsnInStream != null)
					oAsnInStream.close();
				if(oAsnInStream2 != null)
					oAsnInStream2.close();
			}
			catch(Exception e)
			{
				this.logger.warn("Error trying to close resources: "+e.getMessage());
			}
		}
	}

	@Override
	public String getCertificatePEM() throws SCGenericException {
		try 
		{			
			//Obtener el certificado como String en formato PEM
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// pemWriter must be closed before toByteArray, since closing flushes the buffered text
			// into baos. PEM output is ASCII, so decoding it as UTF-8 gives the same text.
			PemWriter pemWriter = new PemWriter(new OutputStreamWriter(baos));
			pemWriter.writeObject(new PemObject("CERTIFICATE", ((X509Certificate)this.certificate).getEncoded()));
			pemWriter.close();
			return new String(baos.toByteArray(), "UTF-8");
		}
		catch(IOException e)
		{
			throw new X509CertificateManagementException("20",e,null,this.logger);
		}
		catch(Exception e)
		{
			throw new X509CertificateManagementException("21",e,null,this.logger);
		}			
	}

	@Override
	public Date getCertificateNotAfter() throws SCGenericException {
		try 
		{
			return ((X509Certificate)this.certificate).getNotAfter();
		}
		catch(Exception e)
		{
			throw new X509CertificateManagementException("19",e,null,this.logger);
		}
	}

	@Override
	public Date getCertificateNotBefore() throws SCGenericException {
		try 
		{
			return ((X509Certificate)this.certificate).getNotBefore();
		}
		catch(Exception e)
		{
			throw new X509CertificateManagementException("18",e,null,this.logger);
		}
	}

	@Override
	public String getCertificateThumbprint() throws SCGenericException 
	{
		try 
		{
			// SHA-1 over the DER encoding gives 20 bytes, so the thumbprint is 40 lowercase hex
			// characters.
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");			
			byte[] derEncoded = ((X509Certificate)this.certificate).getEncoded();
			messageDigest.update(derEncoded);
			byte[] digest = messageDigest.digest();
			return this.bytesToHexString(digest);            
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new X509CertificateManagementException("15",e,null,this.logger);
		}
		catch (CertificateEncodingException e)
		{
			throw new X509CertificateManagementException("16",e,null,this.logger);
		} 
		catch (Exception e) 
		{
			throw new X509CertificateManagementException("17",e,null,this.logger);
		}        		
	}

	@Override
	public PublicKey getCertificatePublicKey() throws SCGenericException {
		try 
		{
			return ((X509Certificate)this.certificate).getPublicKey();
		}
		catch(Exception e)
		{
			throw new X509CertificateManagementException("22",e,null,this.logger);
		}
	}

	@Override
	public String getCertificateAuthorityKeyIdentifier() throws SCGenericException {
		ASN1InputStream asn1InputStream1 = null;
		ASN1InputStream asn1InputStream2 = null;
		try
		{
			byte[] id = ((X509Certificate)this.certificate).getExtensionValue(Extension.authorityKeyIdentifier.getId());
			// With no authority key identifier extension, id is null and ByteArrayInputStream
			// fails with NullPointerException, reported as "24". As with the CDPs, the value is an
			// OCTET STRING that is unwrapped before parsing.
			asn1InputStream1 = new ASN1InputStream(new ByteArrayInputStream(id));
			ASN1OctetString str = ASN1OctetString.getInstance(asn1InputStream1.readObject());
			asn1InputStream2 = new ASN1InputStream(new ByteArrayInputStream(str.getOctets()));
			AuthorityKeyIdentifier keyId = AuthorityKeyIdentifier.getInstance(asn1InputStream2.readObject());
			return this.bytesToHexString(keyId.getKeyIdentifier());
		}
		catch (IOException e) 
		{
			throw new X509CertificateManagementException("23",e,null,this.logger);
		} 
		catch (Exception e)
		{
			throw new X509CertificateManagementException("24",e,null,this.logger);
		}
		finally
		{
			try 
			{
				if(asn1InputStream1 != null)
					asn1InputStream1.close();
				if(asn1InputStream2 != null)
					asn1InputStream2.close();
			}
			catch(Exception e)
			{
				this.logger.warn("Error trying to close resources: "+e.getMessage());
			}
		}
	}

	@Override
	public BigInteger getCertificateSerialNumber() throws SCGenericException {
		// Not wrapped in try, so a certificate that is not X509 throws ClassCastException directly
		// rather than an SCGenericException.
		return ((X509Certificate)this.certificate).getSerialNumber();
	}

	/**
	 * Método que retorna la fecha y hora actual del sistema
	 * 
	 * @return Fecha y hora actual del sistema
	 * @throws X509CertificateManagementException
	 */
	private String getNowDateAndTime() throws X509CertificateManagementException {
		try {
			// Formatted in the JVM's default time zone.
			String dateFormatNow = "yyyy-MM-dd HH:mm:ss";
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormatNow);
			return sdf.format(cal.getTime());
		}
		catch(Exception e)
		{
			throw new X509CertificateManagementException("9",e,null,this.logger);
		}
	}

	/**
	 * Método que extrae del subject o issuer las etiquetas como pares llave valor
	 * 
	 * @param information
	 *            String del issuer o subject del certificado
	 * @return Información como hash del subject o issuer
	 * @throws X509CertificateManagementException
	 */
	private Hashtable<String, String> getHashInformation(String information) throws X509CertificateManagementException {
		try {
			Hashtable<String, String> informationHash = new Hashtable<String, String>();
			// "CN=Test, O=Org" becomes {CN=Test, O=Org}. Fields without exactly one '=' are
			// dropped and keys are upper-cased. A repeated key, such as a second OU, keeps only
			// the last value.
			String[] certificateFields = information.split(",");
			for (int i = 0; i < certificateFields.length; i++) {
				String currentField = certificateFields[i].trim();
				String[] currentFieldKeyValue = currentField.split("=");
				if (currentFieldKeyValue.length == 2)
					informationHash.put(currentFieldKeyValue[0].toUpperCase(), currentFieldKeyValue[1]);
			}
			return informationHash;
		}
		catch(Exception e)
		{
			throw new X509CertificateManagementException("8",e,null,this.logger);
		}
	}
	
	private String bytesToHexString(byte[] bytes) throws X509CertificateManagementException 
	{
		Formatter formatter = null;
        try
        {
	        StringBuilder sb = new StringBuilder(bytes.length * 2);
	        formatter = new Formatter(sb);
	        for (byte b : bytes) {
	            // For a byte argument, %x prints negative values in unsigned form, so (byte)0xAB
	            // prints "ab". Each byte gives exactly two characters, which matches the capacity
	            // set above.
	            formatter.format("%02x", b);
	        }
	        return sb.toString();
        }
        catch(Exception e)
        {
        	throw new X509CertificateManagementException("14",e,null,this.logger);
        }
        finally 
        {
        	try
        	{
        		if(formatter != null)
        			formatter.close();
        	}
        	catch(Exception e)
        	{
        		this.logger.warn("Error trying to close formatter: "+e.getMessage());
        	}
        }
	}
	
	/**
	 * Verifica que un certificado sea válido desde su ruta de certificación
	 * @param cert Certificado a verificar
	 * @param trustedRootCerts Certificados raíz necesarios en la verificación
	 * @param intermediateCerts Certificados intermedios (Subordinados) necesarios en la verificación
	 * @return Resultado de la certificación en caso de éxito
	 * @throws SCGenericException En caso de error verificando la ruta de certificación
	 */
	@SuppressWarnings("deprecation")
	private PKIXCertPathBuilderResult verifyCertificateTrustHelper(Certificate cert, Set<Certificate> trustedRootCerts, Set<Certificate> intermediateCerts) throws SCGenericException 
	{
		try 
		{
			// Create the selector that specifies the starting certificate
			X509CertSelector selector = new X509CertSelector();
			// null clears the validity-date criterion, so the target is selected whatever its
			// dates. The builder still checks validity along the path, at the current time, since
			// pkixParams is given no date.
			selector.setCertificateValid(null);
			selector.setCertificate((X509Certificate)cert);

			// Create the trust anchors (set of root CA certificates)
			Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
			for (Certificate trustedRootCert : trustedRootCerts) 
				trustAnchors.add(new TrustAnchor((X509Certificate)trustedRootCert, null));

			// Configure the PKIX certificate builder algorithm parameters
			PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(trustAnchors, selector);
			// Path building runs without revocation data; CRL and OCSP checks have their own
			// methods in this class.
			pkixParams.setRevocationEnabled(false);

			// Specify a list of intermediate certificates
			CertStore intermediateCertStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(intermediateCerts), "BC");
			pkixParams.addCertStore(intermediateCertStore);

			// Build and verify the certification chain
			CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", "BC");
			return (PKIXCertPathBuilderResult)builder.build(pkixParams);
		} 
		catch (Exception e) 
		{	
			String[] customMessages = new String[1];
			customMessages[0] = this.getCertificateSubject();
			throw new X509CertificateManagementException("26",e,customMessages,this.logger);
		}
	}
	
	/**
	 * Método Helper para construir cadena de confianza ICertificateManagement
	 * @param trustResultChain Cadena de confianza final
	 * @param trustedRootCerts Conjunto de certificados raíz
	 * @param intermediateCerts Conjunto de certificados intermedios
	 * @throws SCGenericException 
	 */
	@SuppressWarnings("unchecked")
	private void buildTrustChainHelper(List<ICertificateManagement> trustResultChain, Set<Certificate> trustedRootCerts, Set<Certificate> intermediateCerts) throws SCGenericException 
	{
		PKIXCertPathBuilderResult verifiedCertChain;
		try
		{
			verifiedCertChain = this.verifyCertificateTrustHelper(this.certificate, trustedRootCerts, intermediateCerts);
			//Se agrega el CA Raíz
			Certificate rootCA = verifiedCertChain.getTrustAnchor().getTrustedCert();
			ICertificateManagement rootCACertificateManagement = new X509CertificateManagement(rootCA,this.logger);
			trustResultChain.add(rootCACertificateManagement);
			//Se agregan los certificados encontrados desde el primer CA subordinado hasta el certificado más específico
			CertPath certPath = verifiedCertChain.getCertPath();
			@SuppressWarnings("rawtypes")
			List cert = certPath.getCertificates();
			// The CertPath runs from the target up to the certificate just below the anchor, so it
			// is walked backwards. A path [leaf, sub] with anchor root gives a result of [root,
			// sub, leaf].
			for(int i=cert.size(); i > 0; i--) 
			{
				Certificate currentCert = (Certificate)cert.get(i-1);
				ICertificateManagement currentCertificateManagement = new X509CertificateManagement(currentCert,this.logger);
				trustResultChain.add(currentCertificateManagement);
			}			
		} 
		catch(SCGenericException e)
		{
			// Code "26" from the path builder passes through unchanged rather than being rewrapped
			// as "27".
			throw e;
		}
		catch (Exception e) 
		{
			String[] customMessages = new String[1];
			customMessages[0] = this.getCertificateSubject();
			throw new X509CertificateManagementException("27",e,customMessages,this.logger);
		}		
	}	
	
	/**
	 * Genera una OCSPRequest con la extensión nonce y CertificateID SHA-1.
	 * @param issuerCert
	 * @param serialNumber
	 * @return Solicitud OCSP.
	 * @throws SCGenericException 
	 */
	private OCSPReq generateOCSPRequest(X509Certificate issuerCert, BigInteger serialNumber) throws SCGenericException
    {
		try
		{
        // Generar ID del certificado
			DigestCalculatorProvider digCalcProv = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
			X509CertificateHolder currentCertificateHolder = new JcaX509CertificateHolder(issuerCert);
			// The CertificateID holds SHA-1 hashes of the issuer's name and public key plus the
			// serial number, so issuerCert must be the CA that signed the target certificate.
			CertificateID id = new CertificateID(digCalcProv.get(CertificateID.HASH_SHA1), 
						currentCertificateHolder, 
						serialNumber);            

        // Generar OCSP request
        OCSPReqBuilder gen = new OCSPReqBuilder();
        // La extensión de tipo de petición OCSP id-pkix-ocsp-nonce nos
        // permite vincular un request con una respuesta. Con esta extensión
        // el servidor está habilitado para expirar la respuesta (Anti-replay
        // attack) que es más eficiente en el servidor que guardar este mismo
        // valor de forma local.
        gen.addRequest(id);

        // Crear el valor aleatorio del nonce.
        byte[] sampleNonce = new byte[16];
        // A fresh 16-byte random nonce per request lets the response be matched to this request.
        // It is added below as a non-critical extension.
        Random rand = new SecureRandom();
        rand.nextBytes(sampleNonce);

        // Crear el arreglo de extensiones
        ExtensionsGenerator extGen = new ExtensionsGenerator();
        // Agregar la extensión id-pkix-ocsp-nonce a la solicitud
        extGen.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(sampleNonce));
        // Establecer las extensiones en la solicitud
        gen.setRequestExtensions(extGen.generate());

        // Crear OCSP request
        return gen.build();
		}
        catch (OCSPException e) 
        {
        	throw new X509CertificateManagementException("29",e,null,this.logger);
        }
        catch (NullPointerException e)
        {
        	throw new X509CertificateManagementException("30",e,null,this.logger);
		} 
        catch (OperatorCreationException e) 
        {
        	throw new X509CertificateManagementException("32",e,null,this.logger);
		}
        catch(CertificateEncodingException e)
        {
        	throw new X509CertificateManagementException("33",e,null,this.logger);
        }
        catch(IOException e)
        {
        	throw new X509CertificateManagementException("34",e,null,this.logger);
        }
		catch(Exception e)
        {
        	throw new X509CertificateManagementException("35",e,null,this.logger);
        }
    }

	@Override
	public String getCertificateOcspUrl() throws SCGenericException {
		String ocspProtocolConstant = "ocsp";
		byte[] octetBytes = ((X509Certificate)this.certificate).getExtensionValue(X509CertificateManagement.AUTHORITY_INFO_ACCESS_ID);
        
        String baseUrl = null;
        try 
        {
				// getExtensionValue returns the extension wrapped in an OCTET STRING, and
				// fromExtensionValue unwraps it to the AuthorityInfoAccess sequence.
				ASN1Primitive fromExtensionValue = X509ExtensionUtil.fromExtensionValue(octetBytes);
				// Only a DLSequence is accepted here; any other shape is reported as "40", URL not
				// found.
				if(!(fromExtensionValue instanceof DLSequence)) {
					throw new X509CertificateManagementException("40",new Exception(OCSP_URL_NOT_FOUND),null,this.logger);
				}
				DLSequence dlSequence = (DLSequence) fromExtensionValue;
				
				
				for(int i = 0; i<dlSequence.size(); i++) {
					ASN1Encodable asn1Encodable = dlSequence.getObjectAt(i);
					// Only entries whose accessMethod is the OCSP OID are read, and CA issuer
					// entries are skipped. If the helper throws on any OCSP entry, the search ends
					// with that error.
					if(asn1Encodable instanceof DLSequence && AccessDescription.id_ad_ocsp.equals(((DLSequence) asn1Encodable).getObjectAt(0))) {
						//El siguiente nivel en la estructura contiene el valor de la url
						baseUrl = this.getCertificateOcspUrlHelper((DLSequence) asn1Encodable);
						
						// The first OCSP URL containing "ocsp" in any case is returned. If none
						// does, baseUrl keeps the last OCSP URL seen and that is returned below.
						// For example, OCSP entries A then B, neither containing "ocsp", yield B.
						if(baseUrl.toLowerCase().contains(ocspProtocolConstant))
							return baseUrl;
					}
				}

				if(baseUrl == null) {
					throw new X509CertificateManagementException("40",new Exception(OCSP_URL_NOT_FOUND),null,this.logger);
				} else {
					return baseUrl;
				}
        }
        catch(SCGenericException e)
        {
        	throw e;
        }
        catch(IOException e)
        {
        	throw new X509CertificateManagementException("38",e,null,this.logger);
        }
        catch (Exception e) 
        {
        	throw new X509CertificateManagementException("39",e,null,this.logger);
		}        
	}
	
	private String getCertificateOcspUrlHelper(DLSequence dlSequence) throws SCGenericException {
		try
		{
			ASN1Encodable asn1Encodable = null;
			// Takes the first tagged element of the AccessDescription, which is its
			// accessLocation; the leading OID element is never tagged and is passed over.
			for(int i = 0; i<dlSequence.size(); i++) {
				asn1Encodable = dlSequence.getObjectAt(i);
				if(asn1Encodable instanceof ASN1TaggedObject)
					break;
			}
			
			if(!(asn1Encodable instanceof ASN1TaggedObject)) {
				throw new X509CertificateManagementException("40",new Exception(OCSP_URL_NOT_FOUND),null,this.logger);
			}
			ASN1TaggedObject derTaggedObject = (ASN1TaggedObject) asn1Encodable;
			
			byte[] encoded = derTaggedObject.getEncoded();

			// Etiqueta 6: uniformResourceIdentifier; se omiten la etiqueta y el byte de longitud
			if(derTaggedObject.getTagNo() == GeneralName.uniformResourceIdentifier) {
				// encoded holds the DER of the tagged name: byte 0 is the tag, byte 1 the length,
				// and then the URL text. A 19-character URL is encoded as tag, 0x13, then 19
				// bytes, so this returns bytes 2 to 20 as the string.
				int len = encoded[1];
				return new String(encoded, 2, len);
			} else {
				throw new X509CertificateManagementException("40",new Exception(OCSP_URL_NOT_FOUND),null,this.logger);
			}
		}
		catch(IOException e)
        {
        	throw new X509CertificateManagementException("38",e,null,this.logger);
        }
        catch (Exception e) 
        {
        	throw new X509CertificateManagementException("39",e,null,this.logger);
		}
	}
}
