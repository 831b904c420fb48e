/*
 * Contract for checking a time stamp against clear text: set the clear text and the stamp bytes,
 * call verify, then read the signer certificate as PEM text or as a Java Certificate.
 */
package co.com.sc.pki.tsa.verify.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;

import java.security.cert.Certificate;

public interface IGenericStampVerifyComponent {

	void verify() throws SCGenericException;

	byte[] getClearText();
	
	byte[] getTimeStamp();

	SCLogger getTimeStampVerifyLogger();

	String getTsaAssociatedCertificatePEMFormat();

	Certificate getTsaAssociatedCertificateJavaCertificateObjectFormat();

	void setClearText(byte[] clearText);
	
	void setTimeStampVerifyLogger(SCLogger timeStampVerifyLogger);

	void setTimeStamp(byte[] timestamp);

}
