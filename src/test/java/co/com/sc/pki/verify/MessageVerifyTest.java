/*
 * Checks that the S/MIME and PDF verify components accept content signed with the `ana` key
 * store's key and report its certificate as the first associated certificate. It also checks that
 * they reject tampered, expired-certificate, unsigned or later-changed input with the expected
 * exception. The key store is loaded once before any test. Each test signs its input in memory
 * with Bouncy Castle or iText, then hands the raw bytes to a helper that sets them on a new
 * component, calls verify and returns the component for inspection.
 */
package co.com.sc.pki.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.pki.TestPki;
import co.com.sc.pki.keystore.common.implementations.keys.core.KEYPAIRKeyStoreComponent;
import co.com.sc.pki.verify.common.implementations.cms.exception.PKCS7Exception;
import co.com.sc.pki.verify.common.implementations.pdf.core.PDFVerifyComponent;
import co.com.sc.pki.verify.common.implementations.smime.core.SMIMEVerifyComponent;
import co.com.sc.pki.verify.common.implementations.smime.exception.SMIMEException;

class MessageVerifyTest {

    /**
     * Shared by both tests and set once in keyStore. Its private key signs every message and PDF,
     * and its certificate is the one the verifiers must report back.
     */
    private static KEYPAIRKeyStoreComponent ana;

    /**
     * JUnit creates this directory before the tests run and removes it afterwards. Only the PDF
     * test writes a file into it.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void keyStore() throws Exception {
        ana = TestPki.keyStore("Ana");
    }

    /**
     * Serializes the message, headers included, into the raw MIME bytes that the verifier parses.
     */
    private static byte[] bytes(MimeMessage message) throws Exception {
        message.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
    }

    /**
     * setSign must come before verify. A failed check surfaces as an SMIMEException from verify,
     * so a normal return means the message verified.
     */
    private static SMIMEVerifyComponent verifySmime(byte[] message) throws Exception {
        SMIMEVerifyComponent verifier = new SMIMEVerifyComponent(TestPki.LOGGER);
        verifier.setSign(message);
        verifier.verify();
        return verifier;
    }

    /**
     * Builds a signer that uses SHA256withRSA through the provider registered as "BC", so that
     * provider must be installed in the JVM. The signer's certificate is embedded so that a
     * verifier can find it inside the message itself.
     */
    private static SMIMESignedGenerator smimeGenerator(PrivateKey key, X509Certificate certificate) throws Exception {
        SMIMESignedGenerator generator = new SMIMESignedGenerator();
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC")
                .build("SHA256withRSA", key, certificate));
        generator.addCertificates(new JcaCertStore(List.of(certificate)));
        return generator;
    }

    @Test
    void smimeMessagesVerifyAndGiveTheSigner() throws Exception {
        SMIMESignedGenerator generator = smimeGenerator(ana.getKeyStorePrivateKey(), ana.getDigitalCertificate());
        MimeBodyPart body = new MimeBodyPart();
        body.setText("Mensaje firmado");
        Session session = Session.getDefaultInstance(new Properties());

        // Two signed forms are built from the same body: multipart/signed, with the signature
        // detached beside the text, and an encapsulated pkcs7-mime part that carries the text
        // inside the signature.
        MimeMessage multipart = new MimeMessage(session);
        MimeMultipart signed = generator.generate(body);
        multipart.setContent(signed, signed.getContentType());
        MimeMessage encapsulated = new MimeMessage(session);
        MimeBodyPart pkcs7 = generator.generateEncapsulated(body);
        encapsulated.setContent(pkcs7.getContent(), pkcs7.getContentType());

        // Both forms must pass and name the same signer.
        for (byte[] message : new byte[][] { bytes(multipart), bytes(encapsulated) }) {
            assertEquals(ana.getDigitalCertificate(), verifySmime(message).getAssociatedCertificates().get(0).getCertificate());
        }

        // ISO-8859-1 maps each byte to one char and back, so the round trip keeps every other byte
        // of the message. Only the body text changes while the signature stays as it was, so the
        // digest no longer matches.
        byte[] tampered = new String(bytes(multipart), "ISO-8859-1").replace("Mensaje firmado", "Mensaje cambiado").getBytes("ISO-8859-1");
        assertTrue(assertThrows(SMIMEException.class, () -> verifySmime(tampered)).getMessage().startsWith("La firma digital del certificado"));

        // A fresh key pair signs under the certificate from TestPki.expired for CN=Vencido. The
        // expected message must name that subject and end in "no es valida.".
        KeyPair keys = TestPki.keyPair();
        MimeMultipart signedWhenExpired = smimeGenerator(keys.getPrivate(), TestPki.expired("CN=Vencido,O=SC", keys)).generate(body);
        MimeMessage expired = new MimeMessage(session);
        expired.setContent(signedWhenExpired, signedWhenExpired.getContentType());
        assertTrue(assertThrows(SMIMEException.class, () -> verifySmime(bytes(expired))).getMessage().matches("La firma digital del certificado .*CN=Vencido.* no es valida\\."));

        // A plain text message carries no signature part of either form, so the verifier reports
        // an unsupported type with this exact message.
        MimeMessage plain = new MimeMessage(session);
        plain.setText("Sin firma");
        SMIMEException error = assertThrows(SMIMEException.class, () -> verifySmime(bytes(plain)));
        assertEquals("Tipo de mensaje S/MIME no soportado.", error.getMessage());
    }

    /**
     * Builds a one-page unsigned PDF. close finishes writing into out, so the bytes are read only
     * after it.
     */
    private static byte[] pdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph("Documento de prueba"));
        document.close();
        return out.toByteArray();
    }

    /**
     * Same pattern as verifySmime, but PDF failures surface here as PKCS7Exception.
     */
    private static PDFVerifyComponent verifyPdf(byte[] pdf) throws SCGenericException {
        PDFVerifyComponent verifier = new PDFVerifyComponent(TestPki.LOGGER);
        verifier.setSign(pdf);
        verifier.verify();
        return verifier;
    }

    @Test
    void signedPdfVerifiesAndUnsignedFails() throws Exception {
        Path signed = dir.resolve("firmado.pdf");
        try (FileOutputStream out = new FileOutputStream(signed.toFile())) {
            // '\0' keeps the source PDF version. signDetached embeds a detached CMS signature with
            // SHA-256. The three nulls leave out CRLs, OCSP and a timestamp, and 0 lets iText size
            // the reserved signature space itself.
            PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf()), out, '\0');
            MakeSignature.signDetached(stamper.getSignatureAppearance(), new BouncyCastleDigest(),
                    new PrivateKeySignature(ana.getKeyStorePrivateKey(), "SHA-256", "BC"),
                    new Certificate[] { ana.getDigitalCertificate() }, null, null, null, 0, MakeSignature.CryptoStandard.CMS);
        }

        assertEquals(ana.getDigitalCertificate(), verifyPdf(Files.readAllBytes(signed)).getAssociatedCertificates().get(0).getCertificate());
        // An unsigned PDF has no signature to check and must fail.
        assertThrows(PKCS7Exception.class, () -> verifyPdf(pdf()));

        ByteArrayOutputStream changed = new ByteArrayOutputStream();
        // The final true opens the stamper in append mode. The added text becomes a new revision
        // after the signed bytes, so the old signature still covers its own range, but the
        // document now holds unsigned content that the verifier must reject.
        PdfStamper revision = new PdfStamper(new PdfReader(Files.readAllBytes(signed)), changed, '\0', true);
        ColumnText.showTextAligned(revision.getOverContent(1), Element.ALIGN_LEFT, new Phrase("Texto agregado sin firma"), 36, 36, 0);
        revision.close();
        assertThrows(PKCS7Exception.class, () -> verifyPdf(changed.toByteArray()));
    }
}
