/*
 * Abstract base for sign components that keeps their state in fields behind the getters and
 * setters of IGenericSignComponent. It leaves sign(), its stream overload and getSignStandard() to
 * subclasses. Those subclasses read the protected fields directly. signHashFlag is private, so
 * they reach it only through getSignHashFlag().
 */
package co.com.sc.pki.sign.core;

import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.keystore.core.IGenericKeyStoreComponent;

import java.util.HashMap;
import java.util.Map;

public abstract class GenericAbstractSignComponent implements IGenericSignComponent {
	
	protected byte[] 					clearText;
	protected byte[] 					sign;
	protected boolean 					cosignFlag;
	/**
	 * Not set by either constructor, so it stays false until setSignHashFlag is called.
	 */
	private   boolean					signHashFlag;
	protected Map<String, String>		signAttributes;
	protected IGenericKeyStoreComponent	signKeyStore;
	protected SCLogger 					signLogger;
	
	
	public GenericAbstractSignComponent(final SCLogger logger) {
		signLogger = logger;
		// Starts as an empty map so getSignAttibutes never returns null unless a caller passes
		// null to setSignAttributes.
		signAttributes = new HashMap<>();
		cosignFlag = false;
	}
	
	/**
	 * Leaves signLogger null; subclasses that log need a logger from setSignLogger first.
	 */
	public GenericAbstractSignComponent() {
		signLogger = null;
		signAttributes = new HashMap<>();
		cosignFlag = false;
	}

	@Override
	public byte[] getClearText() {
		return clearText;
	}
	
	@Override
	public boolean getCosignFlag() {
		return cosignFlag;
	}
	
	@Override
	public boolean getSignHashFlag() {
		return signHashFlag;
	}

	@Override
	public byte[] getSign() {
		return sign;
	}

	@Override
	public Map<String, String> getSignAttibutes() {
		return signAttributes;
	}

	@Override
	public IGenericKeyStoreComponent getSignKeyStore() {
		return signKeyStore;
	}
	
	@Override
	public SCLogger getSignLogger() {
		return signLogger;
	}

	@Override 
	public void setClearText(byte[] clearText) {
		this.clearText = clearText;
	}

	@Override
	public void setCosignFlag(boolean cosignFlag) {
		this.cosignFlag = cosignFlag;
	}

	@Override
	public void setSignHashFlag(boolean signHashFlag) {
		this.signHashFlag = signHashFlag;
	}
	
	@Override
	public void setSignLogger(SCLogger logger) {
		this.signLogger = logger;
	}

	/**
	 * Stores the caller's map reference rather than copying it, so later changes made by the
	 * caller show through getSignAttibutes.
	 */
	@Override
	public void setSignAttributes(Map<String, String> signAttributes) {
		this.signAttributes = signAttributes;
	}

	@Override
	public void setSignKeyStore(IGenericKeyStoreComponent signKeyStore) {
		this.signKeyStore = signKeyStore;
	}

	@Override
	public void setSign(byte[] sign) {
		this.sign = sign;
	}

}
