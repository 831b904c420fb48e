package co.com.sc.pki.verify.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.certificatemanagement.core.ICertificateManagement;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Contract for signature verifiers. Set the signature (and clear text where needed), call
 * verify(), then read the signer certificates from getAssociatedCertificates().
 */
public interface IGenericVerifyComponent {

    /**
     * Core method that performs all the specific operations for verify with the
     * components, be it encryption or other.
     * 
     * @throws SCGenericException
     *             Throw exception when something fail.
     */
    public void verify() throws SCGenericException;

    /**
     * Stream form of verify. signClearText and clearText carry detached content, and
     * clearTextCalculated receives extracted content when getClearText is true. The PDF and S/MIME
     * verifiers read only sign.
     */
    public void verify(InputStream sign, InputStream signClearText, InputStream clearText,
            OutputStream clearTextCalculated, boolean getClearText) throws SCGenericException;

    /**
     * Returns whatever setClearText stored. The PDF and S/MIME verifiers never fill it.
     */
    public byte[] getClearText();

    /**
     * Used to get the sign, be it encryption or other.
     * 
     * @return Byte array with the sign.
     */
    public byte[] getSign();

    /**
     * Get a hashTable with the attribute names and values used for verify. The
     * possible attribute values vary according to the verify that is carried
     * out.
     * 
     * @return Map with the names of the possible attributes and their values.
     */
    public Hashtable<String, String> getVerifyAttibutes();

    /**
     * Get the logger associated to sign.
     * 
     * @return the logger in use.
     */
    public SCLogger getSignLogger();

    /**
     * Signer certificates from the last verify call, in signature order. Empty before any call.
     */
    public ArrayList<ICertificateManagement> getAssociatedCertificates();

    /**
     * Used to set the clear text. Used for some components.
     * 
     * @param clearText
     *            to set.
     */
    public void setClearText(byte[] clearText);

    /**
     * Set the set attribute values according to its implementation.
     * 
     * @param verifyAttributes
     *            to set.
     */
    public void setVerifyAttributes(Hashtable<String, String> verifyAttributes);

    /**
     * This method allows you to configure the logger from the components
     * implementation.
     * 
     * @param signLogger
     *            logger to use.
     */
    public void setSignLogger(SCLogger signLogger);

    /**
     * Used to set the sign to verify.
     * 
     * @param sign
     *            to set.
     */
    public void setSign(byte[] sign);

}
