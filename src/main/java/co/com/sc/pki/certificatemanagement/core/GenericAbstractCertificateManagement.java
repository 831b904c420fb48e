/*
 * Holds one java.security certificate and the logger used for error reporting. The certificate
 * comes from one of four sources: an existing object, raw bytes, a string turned into bytes with a
 * named charset, or a file path. The last three are parsed by a CertificateFactory for the given
 * type. Failures become BaseCertificateManagementException with id "1" for the type or
 * certificate, "2" for the charset, "3" for a missing file, or "0" for anything else caught. A use
 * date and an original file name sit alongside the certificate and change only through their
 * setters. The class is abstract and leaves the rest of ICertificateManagement to subclasses.
 */
package co.com.sc.pki.certificatemanagement.core;

import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.certificatemanagement.exception.BaseCertificateManagementException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;

public abstract class GenericAbstractCertificateManagement implements ICertificateManagement {
	/**
	 * Type name for CertificateFactory.getInstance; the X.509 factory accepts both DER bytes and
	 * Base64 text framed by BEGIN/END CERTIFICATE lines.
	 */
	public static final String CERTIFICATE_TYPE_X509 = "X.509";
	
	protected java.security.cert.Certificate certificate;
	protected SCLogger logger;
	/**
	 * Caller-supplied metadata, as is the next field; no constructor sets them, so they stay null
	 * until their setters run.
	 */
	private Date certificateUseDate;
	private String certificateOriginalFileName;

	/**
	 * Stores the given certificate and logger as they are, with no parsing and no exception path.
	 */
	public GenericAbstractCertificateManagement(Certificate certificate, SCLogger logger) {
		this.certificate = certificate;
		this.logger = logger;
	}

	public GenericAbstractCertificateManagement(byte[] certificate, String certificateType, SCLogger logger)
			throws BaseCertificateManagementException {
		super();
		try {
			// The logger is assigned before anything can fail, so each exception built in the
			// catch blocks receives it rather than null.
			this.logger = logger;
			CertificateFactory certificateFactory = CertificateFactory.getInstance(certificateType);
			InputStream inputStream = new ByteArrayInputStream(certificate);
			this.certificate = certificateFactory.generateCertificate(inputStream);
		} catch (CertificateException e) {
			String[] customMessages = new String[1];
			customMessages[0] = certificateType;
			throw new BaseCertificateManagementException("1", e, customMessages, this.logger);
		} catch (Exception e) {
			// Reached, for example, when the array is null, because ByteArrayInputStream then
			// throws NullPointerException.
			throw new BaseCertificateManagementException("0", e, null, this.logger);
		}
	}

	public GenericAbstractCertificateManagement(String pemCertificate, String certificateType, String encode,
			SCLogger logger) throws BaseCertificateManagementException {
		super();
		try {
			this.logger = logger;
			CertificateFactory cf = CertificateFactory.getInstance(certificateType);
			InputStream is = new ByteArrayInputStream(pemCertificate.getBytes(encode));
			this.certificate = cf.generateCertificate(is);
		} catch (CertificateException e) {
			String[] customMessages = new String[1];
			customMessages[0] = certificateType;
			throw new BaseCertificateManagementException("1", e, customMessages, this.logger);
		} catch (UnsupportedEncodingException e) {
			String[] customMessages = new String[1];
			customMessages[0] = encode;
			// An unknown charset name such as "UTF-9" ends here, with that name passed as the
			// message parameter.
			throw new BaseCertificateManagementException("2", e, customMessages, this.logger);
		} catch (Exception e) {
			throw new BaseCertificateManagementException("0", e, null, this.logger);
		}
	}

	public GenericAbstractCertificateManagement(String certificatePath, String certificateType, SCLogger logger)
			throws BaseCertificateManagementException {
		super();
		InputStream inputStream = null;
		try {
			this.logger = logger;
			CertificateFactory certificateFactory = CertificateFactory.getInstance(certificateType);
			File certificateFile = new File(certificatePath);
			inputStream = new FileInputStream(certificateFile);
			this.certificate = certificateFactory.generateCertificate(inputStream);
		} catch (CertificateException e) {
			String[] customMessages = new String[1];
			customMessages[0] = certificateType;
			throw new BaseCertificateManagementException("1", e, customMessages, this.logger);
		} catch (FileNotFoundException e) {
			String[] customMessages = new String[1];
			customMessages[0] = certificatePath;
			throw new BaseCertificateManagementException("3", e, customMessages, this.logger);
		} catch (NullPointerException e) {
			// A null path makes new File throw NullPointerException, which is reported under the
			// generic id "0".
			throw new BaseCertificateManagementException("0", e, null, this.logger);
		} finally {
			// Runs on success and on failure; the stream is still null when the factory lookup or
			// the opening of the file failed before any stream existed.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// No manejamos
				}
			}
		}
	}

	/**
	 * Retorna el certificado digital encapsulado en el componente
	 */
	public java.security.cert.Certificate getCertificate() {

		return certificate;
	}

	public SCLogger getLogger() {

		return logger;
	}

	public Date getCertificateUseDate() {
		return certificateUseDate;
	}

	public String getCertificateOriginalFileName() {
		return certificateOriginalFileName;
	}

	public void setCertificateUseDate(Date certificateUseDate) {
		this.certificateUseDate = certificateUseDate;
	}

	public void setCertificateOriginalFileName(String certificateOriginalFileName) {
		this.certificateOriginalFileName = certificateOriginalFileName;
	}

	public void setLogger(SCLogger logger) {
		this.logger = logger;
	}

}
