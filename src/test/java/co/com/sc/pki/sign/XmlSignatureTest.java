/*
 * Tests enveloped XML-DSig and XAdES-BES signing with Ana's generated key store, checking each
 * result with the JDK's XML-DSig validation. parse reads the signed bytes namespace-aware;
 * validates requires exactly one ds:Signature, registers the Id of any SignedProperties and checks
 * against the given public key. A further test covers a missing provider class.
 */
package co.com.sc.pki.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import co.com.sc.pki.TestPki;
import co.com.sc.pki.keystore.common.implementations.keys.core.KEYPAIRKeyStoreComponent;
import co.com.sc.pki.sign.common.implementations.xades.core.XadesSignComponent;
import co.com.sc.pki.sign.common.implementations.xml.enveloped.core.XMLEnvelopedSignComponent;
import co.com.sc.pki.sign.common.implementations.xml.enveloped.exception.XMLEnvelopedException;

class XmlSignatureTest {

    private static final byte[] XML = "<factura><item>uno</item><total>10</total></factura>".getBytes(StandardCharsets.UTF_8);
    private static KEYPAIRKeyStoreComponent ana;

    @BeforeAll
    static void keyStore() throws Exception {
        ana = TestPki.keyStore("Ana");
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The namespace-aware lookups below only match elements when the parser keeps namespaces.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** Validates the only ds:Signature of the document with the key, as the JDK's XML-DSig does. */
    private static boolean validates(Document document, PublicKey key) throws Exception {
        NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        assertEquals(1, signatures.getLength());
        DOMValidateContext context = new DOMValidateContext(KeySelector.singletonKeySelector(key), signatures.item(0));
        // A DOM parsed without a schema marks no attribute as an ID, so each SignedProperties Id
        // is registered here; otherwise a XAdES reference to it would not resolve. The wildcard
        // namespace accepts whichever XAdES namespace was used.
        NodeList signedProperties = document.getElementsByTagNameNS("*", "SignedProperties");
        for (int i = 0; i < signedProperties.getLength(); i++) {
            context.setIdAttributeNS((Element) signedProperties.item(i), null, "Id");
        }
        // singletonKeySelector ignores the signature's KeyInfo and checks only against the given
        // key.
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }

    private static XMLEnvelopedSignComponent xmlSigner(String uri) {
        XMLEnvelopedSignComponent signer = new XMLEnvelopedSignComponent(TestPki.LOGGER);
        signer.setSignKeyStore(ana);
        signer.getSignAttibutes().put(XMLEnvelopedSignComponent._URI_TO_SIGN, uri);
        signer.setClearText(XML);
        return signer;
    }

    @Test
    void envelopedSignatureValidatesWithTheCertificateKey() throws Exception {
        // Once with an empty value and once with an XPath naming item; both signatures must
        // validate with Ana's certificate key.
        for (String uri : new String[] { "", "ancestor-or-self::item" }) {
            XMLEnvelopedSignComponent signer = xmlSigner(uri);
            signer.sign();
            Document signed = parse(signer.getSign());
            assertEquals("factura", signed.getDocumentElement().getLocalName());
            assertTrue(validates(signed, ana.getDigitalCertificate().getPublicKey()), uri);
        }
    }

    @Test
    void missingXmlDsigProviderClassIsReported() throws Exception {
        // Names a class that does not exist; signing must then fail with XMLEnvelopedException
        // whose cause carries the message shown.
        System.setProperty("jsr105Provider", "no.existe.Proveedor");
        try {
            XMLEnvelopedException error = assertThrows(XMLEnvelopedException.class, () -> xmlSigner("").sign());
            assertEquals("No se encuentra la clase del proveedor XML-DSig jsr105Provider=org.jcp.xml.dsig.internal.dom.XMLDSigRI.",
                    error.getCause().getMessage());
        } finally {
            // Clearing in finally keeps the bad value from reaching tests that run later in the
            // same JVM.
            System.clearProperty("jsr105Provider");
        }
    }

    @Test
    void xadesBesSignatureHoldsSigningCertificateAndValidates() throws Exception {
        XadesSignComponent signer = new XadesSignComponent(TestPki.LOGGER);
        signer.setSignKeyStore(ana);
        signer.setClearText("<acta xmlns=\"urn:ejemplo:acta\"><punto>1</punto></acta>".getBytes(StandardCharsets.UTF_8));
        signer.sign();

        Document signed = parse(signer.getSign());
        // Exactly one QualifyingProperties element must exist, and the output must contain
        // SigningCertificate, the property tying the signature to the certificate.
        assertEquals(1, signed.getElementsByTagNameNS("*", "QualifyingProperties").getLength());
        String xades = new String(signer.getSign(), StandardCharsets.UTF_8);
        assertTrue(xades.contains("SigningCertificate"), xades);
        assertTrue(validates(signed, ana.getDigitalCertificate().getPublicKey()));
    }
}
