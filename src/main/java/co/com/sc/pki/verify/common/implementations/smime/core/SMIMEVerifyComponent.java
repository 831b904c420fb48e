/*
 * Verifies S/MIME signed mail read from a stream and records the certificate of every signer; it
 * accepts both the detached multipart/signed form and the encapsulated pkcs7-mime form. verify()
 * feeds the stored sign bytes into the five-argument verify. That method parses the message with
 * JavaMail, checks each SignerInformation with Bouncy Castle using the BC provider, and closes the
 * caller's input streams when done. Failures map to SMIMEException codes: 1 for an unsupported
 * MIME type, 2 for a signer that does not verify, and 0 for anything else.
 */
package co.com.sc.pki.verify.common.implementations.smime.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.certificatemanagement.common.implementations.x509.core.X509CertificateManagement;
import co.com.sc.pki.certificatemanagement.core.ICertificateManagement;
import co.com.sc.pki.verify.common.implementations.smime.exception.SMIMEException;
import co.com.sc.pki.verify.core.GenericAbstractVerifyComponent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.util.Store;

public class SMIMEVerifyComponent extends GenericAbstractVerifyComponent {
    /**
     * The logger is also used in the finally block of the five-argument verify to warn when a
     * stream cannot be closed.
     */
    public SMIMEVerifyComponent(SCLogger verifyLogger) {
        super(verifyLogger);
    }

    @Override
    public void verify() throws SCGenericException {
        try (InputStream fis = new ByteArrayInputStream(this.sign);) {
            // First case, used when sign and clear text are in same file.
            this.verify(fis, null, null, null, false);
        } catch (SCGenericException e) {
            throw e;
        } catch (Exception e) {
            throw new SMIMEException("0", e, null, this.verifyLogger);
        }
    }

    @Override
    public void verify(InputStream sign, InputStream signClearText, InputStream clearText,
            OutputStream clearTextCalculated, boolean getClearText) throws SCGenericException {

        try {
            this.associatedCertificates = new ArrayList<ICertificateManagement>();

            Properties properties = new Properties();
            // Non-strict parsing lets address headers that break the RFC syntax still be read
            // instead of making the message parse fail.
            properties.setProperty("mail.mime.address.strict", "false");
            Session session = Session.getDefaultInstance(properties);
            MimeMessage msg = new MimeMessage(session, sign);
            SMIMESigned signedMessage;

            // multipart/signed carries the content and a detached signature as two body parts, so
            // the multipart is passed; the pkcs7-mime types wrap the content inside the signature,
            // so the whole message is passed.
            if (msg.isMimeType("multipart/signed") == true) {
                signedMessage = new SMIMESigned((MimeMultipart) msg.getContent());
            } else if (msg.isMimeType("application/pkcs7-mime") == true
                    || msg.isMimeType("application/x-pkcs7-mime") == true) {
                signedMessage = new SMIMESigned(msg);
            } else {
                throw new SMIMEException("1",
                        new Exception(
                                "The file must have one of follows mime types: multipart/signed, application/pkcs7-mime or application/x-pkcs7-mime"),
                        null, this.verifyLogger);
            }

            Store certificates = signedMessage.getCertificates();
            // Each signer is checked in turn, and the first one that fails stops the loop, leaving
            // associatedCertificates with only the signers checked before it.
            Iterator<SignerInformation> signerInformations = signedMessage.getSignerInfos().getSigners().iterator();

            while (signerInformations.hasNext()) {
                SignerInformation signerInformation = signerInformations.next();
                // Takes the first certificate whose issuer and serial number or key identifier
                // matches the signer ID; with no match, next() throws NoSuchElementException,
                // which ends up as code 0.
                X509CertificateHolder certificateHolder = (X509CertificateHolder) certificates
                        .getMatches(signerInformation.getSID()).iterator().next();
                JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();
                certificateConverter.setProvider("BC");
                X509Certificate certificate = certificateConverter.getCertificate(certificateHolder);
                JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder();
                builder.setProvider("BC");
                SignerInformationVerifier verifier = builder.build(certificate);
                // Holds the cause so that error 2 can carry the library's reason; it stays null
                // when verify simply returns false.
                Exception currentException = null;
                boolean signerVerify;
                try {
                    signerVerify = signerInformation.verify(verifier);
                } catch (CMSVerifierCertificateNotValidException e) {
                    // The certificate was not valid at signing time: the signature is refused.
                    currentException = e;
                    signerVerify = false;
                } catch (Exception e) {
                    currentException = e;
                    signerVerify = false;
                }

                if (signerVerify == false) {
                    // The subject DN is passed as a custom parameter, for the message text of code
                    // 2 in the resource bundle.
                    throw new SMIMEException("2", currentException == null ? new Exception("Error verificando firma digital.") : currentException,
                            new String[] { certificate.getSubjectDN().toString() }, this.verifyLogger);
                }

                ICertificateManagement currentCertificate = new X509CertificateManagement(certificate,
                        this.verifyLogger);
                this.associatedCertificates.add(currentCertificate);
            }

        } catch (SCGenericException e) {
            // Exceptions that are already SCGenericException are rethrown as they are; only other
            // exceptions become code 0.
            throw e;
        } catch (Exception e) {
            throw new SMIMEException("0", e, null, this.verifyLogger);
        } finally {
            // Closes all three input streams whether or not verification succeeded, so callers
            // must not reuse them; a failure to close is only logged as a warning.
            try {
                if (sign != null) {
                    sign.close();
                }
                if (signClearText != null) {
                    signClearText.close();
                }
                if (clearText != null) {
                    clearText.close();
                }
            } catch (Exception e) {
                this.verifyLogger.warn("Could not close resources input streams");
            }
        }
    }
}
