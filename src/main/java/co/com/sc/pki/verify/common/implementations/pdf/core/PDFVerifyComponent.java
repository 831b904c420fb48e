/*
 * Checks the digital signatures embedded in a PDF, held as bytes or read from a stream, using
 * iText's AcroFields and the BC provider, and records each signer's certificate. verify() wraps
 * the stored sign bytes in a stream and hands it to the five-argument verify, which reads only
 * that stream. Every failure comes out as a PKCS7Exception with code 0, and associatedCertificates
 * is rebuilt on each call.
 */
package co.com.sc.pki.verify.common.implementations.pdf.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.certificatemanagement.common.implementations.x509.core.X509CertificateManagement;
import co.com.sc.pki.certificatemanagement.core.ICertificateManagement;
import co.com.sc.pki.verify.common.implementations.cms.exception.PKCS7Exception;
import co.com.sc.pki.verify.core.GenericAbstractVerifyComponent;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class PDFVerifyComponent extends GenericAbstractVerifyComponent {
    public PDFVerifyComponent() {
        // Passes a null logger, so the exceptions built later in this class receive null as their
        // logger.
        super(null);
    }

    public PDFVerifyComponent(SCLogger verifyLogger) {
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
            throw new PKCS7Exception("0", e, null, this.verifyLogger);
        }
    }

    @SuppressWarnings("resource")
    @Override
    public void verify(InputStream sign, InputStream signClearText, InputStream clearText,
            OutputStream clearTextCalculated, boolean getClearText) throws SCGenericException {
        // Replaced at the start so that certificates from an earlier call never mix with this one;
        // if a later signature fails, the list keeps the certificates of the signatures verified
        // before it.
        this.associatedCertificates = new ArrayList<ICertificateManagement>();

        try {
            PdfReader reader = new PdfReader(sign);
            AcroFields af = reader.getAcroFields();
            ArrayList<String> names = af.getSignatureNames();

            if (names.isEmpty() == true) {
                throw new PKCS7Exception("0", new Exception("Archivo PDF no se encuentra firmado digitalmente."), null,
                        this.verifyLogger);
            }

            // The names come in revision order: content added after the last signature is not signed
            if (af.signatureCoversWholeDocument(names.get(names.size() - 1)) == false) {
                throw new PKCS7Exception("0", new Exception("Archivo PDF modificado despues de la ultima firma digital."),
                        null, this.verifyLogger);
            }

            for (String name : names) {
                // verifySignature rebuilds the PKCS#7 object for that signature field with the BC
                // provider, and pk.verify() then checks the signature value against the signed
                // content.
                PdfPKCS7 pk = af.verifySignature(name, "BC");
                X509Certificate signingCertificate = pk.getSigningCertificate();
                if (pk.verify() == false) {
                    throw new PKCS7Exception("0",
                            new Exception("Se encuentra una firma digital incorrecta: "
                                    + signingCertificate.getSubjectDN()),
                            null, this.verifyLogger);
                }

                ICertificateManagement currentCertificate = new X509CertificateManagement(signingCertificate,
                        this.verifyLogger);
                this.associatedCertificates.add(currentCertificate);
            }
        } catch (Exception e) {
            // Catches everything raised above, including the PKCS7Exceptions thrown inside this
            // block, so the caller receives them wrapped once more, still with code 0.
            throw new PKCS7Exception("0", e, null, this.verifyLogger);
        }
    }
}
