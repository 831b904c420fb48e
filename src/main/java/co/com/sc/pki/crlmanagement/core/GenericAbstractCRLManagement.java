/*
 * Builds a java.security.cert.CRL through CertificateFactory from a byte array, from text plus a
 * charset name, or from a file path, and keeps it with a logger for subclasses that implement
 * ICRLManagement. Each parsing constructor maps its failures to BaseCRLManagementException ids:
 * "1" when no factory exists for the given type, "2" when the data cannot be parsed as a CRL, "3"
 * for an unknown charset, "4" for a missing file and "0" for anything else. getCRL returns
 * whatever the chosen constructor stored.
 */
package co.com.sc.pki.crlmanagement.core;

import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.crlmanagement.exception.BaseCRLManagementException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Clase abstracta base para el manejo de todos los tipos de crl 
 * 
 *
 */
public abstract class GenericAbstractCRLManagement implements ICRLManagement {

	/**
	 * With the first constructor this holds exactly the argument given, null included.
	 */
	protected CRL crl;
	protected SCLogger logger;	

	/**
	 * Identificador del tipo de crl que es implementado actualmente
	 */
	public static final String CRL_TYPE = "X.509";

	/**
	 * Wraps a CRL that was parsed elsewhere; nothing is checked or parsed here.
	 */
	public GenericAbstractCRLManagement(CRL crl, SCLogger crlManagementLogger) {
		this.crl = crl;
		this.logger = crlManagementLogger;
	}

	
	/**
	 * Constructor 
	 * 
	 * @param crl	arreglo de bytes que contiene la codificación de la crl
	 * @param certificateType	tipo de la crl codificada
	 * @param crlManagementLogger
	 * @throws BaseCRLManagementException
	 */
	public GenericAbstractCRLManagement(byte[] crl, String certificateType, SCLogger crlManagementLogger) throws BaseCRLManagementException {
		try {
			// The logger is assigned before anything can fail, so each exception built in the
			// catch blocks below receives it.
			logger = crlManagementLogger;
			// An unknown type string makes getInstance throw CertificateException, which is
			// reported as id "1" with the type as its message parameter.
			CertificateFactory certificateFactory = CertificateFactory.getInstance(certificateType);
			InputStream inputStream = new ByteArrayInputStream(crl);
			this.crl = certificateFactory.generateCRL(inputStream);

		} catch (CertificateException e) {
			String customMessages[] = new String[1];
			customMessages[0] = certificateType;
			throw new BaseCRLManagementException("1", e, customMessages, logger);
		} catch (CRLException e) {
			// generateCRL raises CRLException when the bytes are not a valid CRL for the type; no
			// message parameter is passed.
			throw new BaseCRLManagementException("2", e, null, logger);
		} catch (Exception e) {
			// Catch-all; for example, a null array makes ByteArrayInputStream throw
			// NullPointerException, which ends up as id "0".
			throw new BaseCRLManagementException("0", e, null, logger);
		}
	}

	/**
	 * Constructor 
	 * 
	 * @param crlPem	String que contiene la crl en formato pem
	 * @param certificateType tipo de la crl codificada
	 * @param encode	Codificación utilizada
	 * @param crlManagementLogger
	 * @throws BaseCRLManagementException
	 */
	public GenericAbstractCRLManagement(
			String crlPem, String certificateType,
			String encode, SCLogger crlManagementLogger) throws BaseCRLManagementException {
		try {
			logger = crlManagementLogger;
			CertificateFactory certificateFactory = 
				CertificateFactory.getInstance(certificateType);
			// getBytes turns the text back into bytes in the named charset, for example "UTF-8";
			// an unknown name raises UnsupportedEncodingException, which is reported as id "3"
			// with that name.
			InputStream inputStream = 
				new ByteArrayInputStream(crlPem.getBytes(encode));
			crl = certificateFactory.generateCRL(inputStream);
		} catch (CertificateException e) {
			String customMessages[] = new String[1];
			customMessages[0] = certificateType;
			throw new BaseCRLManagementException("1", e, customMessages, logger);
		} catch (CRLException e) {
			throw new BaseCRLManagementException("2", e, null, logger);
		} catch (UnsupportedEncodingException e) {
			String customMessages[] = new String[1];
			customMessages[0] = encode;
			throw new BaseCRLManagementException("3", e, customMessages, logger);
		} catch (Exception e) {
			throw new BaseCRLManagementException("0", e, null, logger);
		}
	}

	
	/**
	 * Constructor 
	 * 
	 * @param crlPath Path del archivo
	 * @param certificateType 
	 * @param crlManagementLogger
	 * @throws BaseCRLManagementException
	 */
	public GenericAbstractCRLManagement(String crlPath, String certificateType, SCLogger crlManagementLogger) throws BaseCRLManagementException {
		// This is declared outside the try so the finally block can close the stream whether
		// parsing succeeds or fails.
		InputStream inputStream = null;

		try {
			logger = crlManagementLogger;
			CertificateFactory certificateFactory = CertificateFactory.getInstance(certificateType);
			File crlFile = new File(crlPath);
			inputStream = new FileInputStream(crlFile);
			this.crl = certificateFactory.generateCRL(inputStream);
		} catch (CertificateException e) {
			String customMessages[] = new String[1];
			customMessages[0] = certificateType;
			throw new BaseCRLManagementException("1", e, customMessages, logger);
		} catch (CRLException e) {
			throw new BaseCRLManagementException("2", e, null, logger);
		} catch (FileNotFoundException e) {
			// FileInputStream raises this for a path that is missing or cannot be opened; the path
			// becomes the message parameter.
			String customMessages[] = new String[1];
			customMessages[0] = crlPath;
			throw new BaseCRLManagementException("4", e, customMessages, logger);
		} catch (Exception e) {
			throw new BaseCRLManagementException("0", e, null, logger);
		} finally {
			// The stream stays null when the factory lookup or the file open failed, so there is
			// nothing to close; a failing close is swallowed so it cannot replace the stored CRL
			// or an exception already thrown.
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
				}
		}

	}
	
	@Override
	public CRL getCRL() {
		return crl;
	}

	public SCLogger getLogger() {
		return logger;
	}

	public void setLogger(SCLogger logger) {
		this.logger = logger;
	}
}
