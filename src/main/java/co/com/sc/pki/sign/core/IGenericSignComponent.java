/*
 * Contract for a signing component: callers set the clear text, key store, flags, attributes and
 * logger through setters, then call a sign method and read the result with getSign(). The same
 * component can also sign directly between streams, which takes clear text, existing signed
 * content, cosign content and an output stream.
 */
package co.com.sc.pki.sign.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.keystore.core.IGenericKeyStoreComponent;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public interface IGenericSignComponent {

	/**
	 * Has no parameters, so it works from state held by the component, such as the values stored
	 * through the setters below.
	 */
	public void sign() throws SCGenericException;

	public void sign(InputStream iCleanText, InputStream iSignContent, InputStream iCosignContent, OutputStream oSignature) throws SCGenericException;

	public byte[] getClearText();

	public IGenericKeyStoreComponent getSignKeyStore();

	public byte[] getSign();

	public boolean getCosignFlag();
	
	public boolean getSignHashFlag();

	public Map<String, String> getSignAttibutes();

	public SCLogger getSignLogger();

	/**
	 * Each implementation returns its own standard name.
	 */
	public String getSignStandard();

	public void setClearText(byte[] clearText);

	public void setSignKeyStore(IGenericKeyStoreComponent signKeyStore);
	
	public void setCosignFlag(boolean cosignFlag);
    
    public void setSignHashFlag(boolean signHashFlag);

	public void setSignAttributes(Map<String, String> signAttributes);

	public void setSignLogger(SCLogger logger);

	public void setSign(byte[] sign);

}
