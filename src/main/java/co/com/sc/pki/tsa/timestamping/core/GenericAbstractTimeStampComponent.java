/*
 * Holds the inputs and result of a time-stamp issuing operation for subclasses: the request bytes,
 * serial number, signing key store, stamping date, policy OID, provider name, a string attribute
 * map and the reply bytes. Callers fill these through the setters and then call a subclass's
 * makeTimeStamp or verifyToken, which do all the actual work. Every setter stores the given
 * reference directly, and none checks for null.
 */
package co.com.sc.pki.tsa.timestamping.core;

import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.keystore.core.IGenericKeyStoreComponent;

import java.math.BigInteger;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class GenericAbstractTimeStampComponent implements
		IGenericTimeStampComponent {

	protected byte[] timeStampQueryBytes;
	/**
	 * No setter exists for this field, so getTimeStampReply returns null until a subclass assigns
	 * it.
	 */
	protected byte[] timeStampReplyBytes;
	protected BigInteger serialNumber;
	protected IGenericKeyStoreComponent stampKeyStore;
	protected SCLogger timeStampLogger;
	protected Date date;
	protected Map<String, String> timeStampProperties;
	protected String OIDPolicy;
	protected String providerName;

	public GenericAbstractTimeStampComponent(SCLogger timeStampLogger) {
		this.timeStampLogger = timeStampLogger;
		// Starts as an empty map, so a fresh component returns an empty map rather than null from
		// getStampAttributes.
		this.timeStampProperties = new HashMap<String, String>();
	}

	public GenericAbstractTimeStampComponent() {
		// The logger stays null here, so code using getStampLogger must allow for a null result.
		this.timeStampLogger = null;
		this.timeStampProperties = new HashMap<String, String>();
	}

	@Override
	public void setTimeStampQuery(byte[] requestBytes) {
		this.timeStampQueryBytes = requestBytes;
	}

	@Override
	public void setTimeStampQuery(String base64Request) {
		// Uses the basic Base64 decoder, so text with line breaks or other characters outside the
		// alphabet throws IllegalArgumentException before the assignment, and the previous query
		// stays in place.
		this.timeStampQueryBytes = Base64.getDecoder().decode(base64Request);
	}

	@Override
	public byte[] getTimeStampQuery() {
		return timeStampQueryBytes;
	}

	@Override
	public void setStampKeyStore(IGenericKeyStoreComponent signKeyStore) {
		this.stampKeyStore = signKeyStore;
	}

	@Override
	public IGenericKeyStoreComponent getStampKeyStore() {
		return this.stampKeyStore;
	}

	@Override
	public SCLogger getStampLogger() {
		return this.timeStampLogger;
	}

	@Override
	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public BigInteger getSerialNumber() {
		return this.serialNumber;
	}

	@Override
	public void setOidPolicy(String oidPolicy) {
		this.OIDPolicy = oidPolicy;

	}

	@Override
	public String getOidPolicy() {
		return this.OIDPolicy;
	}

	@Override
	public void setStampAttributes(Map<String, String> stampAttributes) {
		// The caller's map becomes the live attribute map, so later changes made on either side
		// are shared.
		this.timeStampProperties = stampAttributes;
	}

	@Override
	public Map<String, String> getStampAttributes() {
		return this.timeStampProperties;
	}

	@Override
	public void setStampingDate(Date date) {
		this.date = date;
	}

	@Override
	public Date getStampingDate() {
		return this.date;
	}

	@Override
	public byte[] getTimeStampReply() {
		return this.timeStampReplyBytes;
	}

	public abstract void makeTimeStamp() throws Exception;

	public abstract void verifyToken() throws Exception;

	@Override
	public String getProviderName() {
		return this.providerName;
	}

	@Override 
	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

}
