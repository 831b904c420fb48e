/*
 * Declares the contract a CRL handler implements; GenericAbstractCRLManagement supplies only
 * getCRL and leaves the checks and the other getters to subclasses. Every method may throw
 * SCGenericException, so callers handle a single checked type whether the failure comes from a
 * check or from reading the CRL.
 */
package co.com.sc.pki.crlmanagement.core;

import co.com.sc.exception.core.SCGenericException;

import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Hashtable;

public interface ICRLManagement {

	public void verificarVigencia() throws SCGenericException;
	
	public void verificarVigencia(Date fecha) throws SCGenericException;

	
	public void verificarRevocacion(Certificate certificate) throws SCGenericException;
	
	/**
	 * This overload also takes an intermediate CA certificate alongside the certificate being
	 * checked.
	 */
	public void verificarRevocacion(Certificate certificate, Certificate intermediateCACertificate) throws SCGenericException;

	public Hashtable<String,String> getCRLIssuerHash() throws SCGenericException;
	
	public String getCRLIssuer() throws SCGenericException;

	public String getCRLPEM() throws SCGenericException;

	public CRL getCRL() throws SCGenericException;

	public Date getCRLNotAfter() throws SCGenericException;

	public Date getCRLNotBefore() throws SCGenericException;

	public String getCRLSerial() throws SCGenericException;

	public void verificarEmisor(Certificate certificate) throws SCGenericException;
	
}
