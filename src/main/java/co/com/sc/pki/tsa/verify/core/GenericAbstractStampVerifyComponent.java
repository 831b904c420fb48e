/*
 * Holds the inputs and outputs of a time-stamp verification. Callers set the clear text and the
 * stamp bytes, a subclass's verify fills the two certificate fields, and the getters return them.
 * The certificate fields have no setters, so they stay null until a subclass assigns them. The
 * logger comes from the constructor, may be null, and can be replaced later.
 */
package co.com.sc.pki.tsa.verify.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;

import java.security.cert.Certificate;

public abstract class GenericAbstractStampVerifyComponent implements IGenericStampVerifyComponent {

	protected byte[] clearText;
	protected byte[] timeStamp;
	protected String tsaAssociatedCertificatePEMFormat;
	protected Certificate tsaAssociatedCertificateJavaCertificateObjectFormat;
	protected SCLogger timeStampVerifyLogger;

	public GenericAbstractStampVerifyComponent(SCLogger timeStampVerifyLogger) {
		this.timeStampVerifyLogger = timeStampVerifyLogger;
	}

	@Override
	public abstract void verify() throws SCGenericException;

	@Override
	public byte[] getClearText() {
		return this.clearText;
	}

	@Override
	public byte[] getTimeStamp() {
		return this.timeStamp;
	}

	@Override
	public SCLogger getTimeStampVerifyLogger() {
		return this.timeStampVerifyLogger;
	}

	@Override
	public String getTsaAssociatedCertificatePEMFormat() {
		return this.tsaAssociatedCertificatePEMFormat;
	}

	@Override
	public Certificate getTsaAssociatedCertificateJavaCertificateObjectFormat() {
		return this.tsaAssociatedCertificateJavaCertificateObjectFormat;
	}

	@Override
	public void setClearText(byte[] clearText) {
		this.clearText = clearText;
	
	}

	@Override
	public void setTimeStampVerifyLogger(SCLogger timeStampVerifyLogger) {
		this.timeStampVerifyLogger = timeStampVerifyLogger;		
	}

	@Override
	public void setTimeStamp(byte[] timeStamp) {
		this.timeStamp = timeStamp;
	}

}
