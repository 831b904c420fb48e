/*
 * Contract for a time-stamp component. Callers supply the request as raw bytes or as Base64 text,
 * along with the serial number, policy OID, stamping date, provider name, key store and string
 * attributes, and then read back the reply bytes.
 */
package co.com.sc.pki.tsa.timestamping.core;

import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.keystore.core.IGenericKeyStoreComponent;

import java.math.BigInteger;
import java.util.Date;
import java.util.Map;

public interface IGenericTimeStampComponent {

	void setTimeStampQuery(byte[] requestBytes);

	/**
	 * In the shown implementation this overload takes Base64 text, despite the parameter name.
	 */
	void setTimeStampQuery(String requestBytes);

	byte[] getTimeStampQuery();

	byte[] getTimeStampReply();

	void setSerialNumber(BigInteger serialNumber);

	BigInteger getSerialNumber();

	void setOidPolicy(String oidPolicy);

	String getOidPolicy();

	void setStampingDate(Date date);

	Date getStampingDate();
	
	String getProviderName();
	
	void setProviderName(String providerName);
	
	void setStampKeyStore(IGenericKeyStoreComponent signKeyStore);
	
	Map<String, String> getStampAttributes();

	void setStampAttributes(Map<String, String> timeStampProperties);

	SCLogger getStampLogger();

	IGenericKeyStoreComponent getStampKeyStore();

}
