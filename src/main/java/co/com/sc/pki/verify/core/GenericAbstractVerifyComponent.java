/*
 * Holds the state shared by the verify components: the signed bytes and optional clear text given
 * through setters, the verification attributes, the logger, and the list of signer certificates
 * that a subclass's verify fills in. Callers set the sign bytes, call verify(), then read
 * getAssociatedCertificates().
 */
package co.com.sc.pki.verify.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.certificatemanagement.core.ICertificateManagement;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public abstract class GenericAbstractVerifyComponent implements IGenericVerifyComponent {
    protected byte[] clearText;
    /**
     * Read by the no-argument verify of the subclasses, so it must be set before that call; a null
     * array makes the ByteArrayInputStream constructor throw NullPointerException, which the
     * subclasses wrap as error code 0.
     */
    protected byte[] sign;
    protected Hashtable<String, String> verifyAttributes;
    protected ArrayList<ICertificateManagement> associatedCertificates;
    protected SCLogger verifyLogger;

    public GenericAbstractVerifyComponent(SCLogger verifyLogger) {
        this.verifyLogger = verifyLogger;
        this.verifyAttributes = new Hashtable<String, String>();
        // Starts empty so that the getter never returns null before any verify call.
        this.associatedCertificates = new ArrayList<ICertificateManagement>();
    }

    @Override
    public abstract void verify() throws SCGenericException;

    @Override
    public abstract void verify(InputStream sign, InputStream signClearText, InputStream clearText,
            OutputStream clearTextCalculated, boolean getClearText) throws SCGenericException;

    @Override
    public byte[] getClearText() {
        return this.clearText;
    }

    @Override
    public byte[] getSign() {
        return this.sign;
    }

    @Override
    public Hashtable<String, String> getVerifyAttibutes() {
        return this.verifyAttributes;
    }

    @Override
    public SCLogger getSignLogger() {
        return this.verifyLogger;
    }

    @Override
    public ArrayList<ICertificateManagement> getAssociatedCertificates() {
        // Returns the list itself, not a copy; the next verify call replaces it with a new list
        // rather than clearing it.
        return this.associatedCertificates;
    }

    @Override
    public void setClearText(byte[] clearText) {
        this.clearText = clearText;
    }

    @Override
    public void setSignLogger(SCLogger signLogger) {
        this.verifyLogger = signLogger;
    }

    @Override
    public void setVerifyAttributes(Hashtable<String, String> verifyAttributes) {
        this.verifyAttributes = verifyAttributes;
    }

    @Override
    public void setSign(byte[] sign) {
        this.sign = sign;
    }

}
