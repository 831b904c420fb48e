/*
 * Tests CMS signing with PKCS7SignComponent and checking with CMSVerifyComponent, using two
 * signers, Ana and Luis, generated once for the class. The helpers set the attached and cosign
 * flags, pass clear text, its copy and an optional previous signature as streams, and verify with
 * or without clear text. The tests cover the signed file name and time, tampered bytes, an expired
 * signer, cosignatures and external digests. A failed check must raise PKCS7Exception whose
 * message names the signer's subject.
 */
package co.com.sc.pki.sign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import co.com.sc.pki.TestPki;
import co.com.sc.pki.keystore.common.implementations.keys.core.KEYPAIRKeyStoreComponent;
import co.com.sc.pki.sign.common.implementations.cms.core.PKCS7SignComponent;
import co.com.sc.pki.verify.common.implementations.cms.core.CMSVerifyComponent;
import co.com.sc.pki.verify.common.implementations.cms.exception.PKCS7Exception;

class CmsSignatureTest {

    private static final byte[] TEXT = "Contrato de prueba".getBytes(StandardCharsets.UTF_8);
    private static KEYPAIRKeyStoreComponent ana;
    private static KEYPAIRKeyStoreComponent luis;

    @BeforeAll
    static void keyStores() throws Exception {
        ana = TestPki.keyStore("Ana");
        luis = TestPki.keyStore("Luis");
    }

    private static PKCS7SignComponent signer(KEYPAIRKeyStoreComponent keyStore, boolean attached, boolean cosign) {
        PKCS7SignComponent signer = new PKCS7SignComponent(TestPki.LOGGER);
        signer.setSignKeyStore(keyStore);
        // The attached choice travels as the string true or false in the component's attribute
        // map.
        signer.getSignAttibutes().put(PKCS7SignComponent._ATTACHED_SIGN, String.valueOf(attached));
        signer.setCosignFlag(cosign);
        return signer;
    }

    /**
     * The streaming sign takes the clear text and a separate copy of it, plus a previous signature
     * only for detached cosigning; a null previousSign becomes a null stream.
     */
    private static byte[] sign(PKCS7SignComponent signer, byte[] clearText, byte[] clearTextCopy, byte[] previousSign) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        signer.sign(new ByteArrayInputStream(clearText), new ByteArrayInputStream(clearTextCopy),
                previousSign == null ? null : new ByteArrayInputStream(previousSign), out);
        return out.toByteArray();
    }

    /**
     * clearText is null for attached signatures, where the text comes from the signature itself,
     * and holds the original bytes for detached ones.
     */
    private static CMSVerifyComponent verify(byte[] sign, byte[] clearText) throws Exception {
        CMSVerifyComponent verifier = new CMSVerifyComponent(TestPki.LOGGER);
        verifier.setSign(sign);
        verifier.setClearText(clearText);
        verifier.verify();
        return verifier;
    }

    @Test
    void attachedSignatureGivesBackTextSignerFileNameAndDate() throws Exception {
        PKCS7SignComponent signer = signer(ana, true, false);
        signer.getSignAttibutes().put(PKCS7SignComponent._ATTRIBUTE_FLAG_ORIGINAL_FILE_NAME, "true");
        // A full Windows path goes in, and the verifier must give back only its last segment,
        // contrato.txt.
        signer.getSignAttibutes().put(PKCS7SignComponent._ATTRIBUTE_VALUE_ORIGINAL_FILE_NAME, "C:\\docs\\contrato.txt");
        signer.setClearText(TEXT);
        // Two seconds of slack, because a signing time kept in whole seconds can fall before the
        // raw millisecond reading; for example a reading of 12500 ms may be stored as 12000.
        long before = System.currentTimeMillis() - 2000;
        signer.sign();

        // The same checks run on the raw signature and on its Base64 encoding, so the verifier
        // must accept both forms.
        for (byte[] sign : new byte[][] { signer.getSign(), Base64.getEncoder().encode(signer.getSign()) }) {
            CMSVerifyComponent verifier = verify(sign, null);
            assertArrayEquals(TEXT, verifier.getClearText());
            assertEquals(1, verifier.getAssociatedCertificates().size());
            assertEquals(ana.getDigitalCertificate(), verifier.getAssociatedCertificates().get(0).getCertificate());
            assertEquals("contrato.txt", verifier.getAssociatedCertificates().get(0).getCertificateOriginalFileName());
            long signed = verifier.getAssociatedCertificates().get(0).getCertificateUseDate().getTime();
            assertTrue(signed >= before && signed <= System.currentTimeMillis());
        }
    }

    @Test
    void detachedSignatureVerifiesOnlyAgainstItsText() throws Exception {
        byte[] sign = sign(signer(ana, false, false), TEXT, TEXT, null);
        assertEquals(ana.getDigitalCertificate(), verify(sign, TEXT).getAssociatedCertificates().get(0).getCertificate());
        PKCS7Exception altered = assertThrows(PKCS7Exception.class, () -> verify(sign, "Contrato alterado".getBytes(StandardCharsets.UTF_8)));
        assertTrue(altered.getMessage().matches("La firma digital del certificado .*CN=Ana.* no es valida\\."), altered.getMessage());
    }

    @Test
    void signerSignatureThatDoesNotMatchOrCertificateNotValidWhenSigningIsRefused() throws Exception {
        // DER re-encoding gives a definite byte layout. Flipping the low bit of its last byte
        // leaves a structure that still parses, so the verifier must report the signer's signature
        // as not valid.
        byte[] damaged = new CMSSignedData(sign(signer(ana, true, false), TEXT, TEXT, null)).getEncoded(ASN1Encoding.DER);
        damaged[damaged.length - 1] ^= 1;
        PKCS7Exception wrongSignature = assertThrows(PKCS7Exception.class, () -> verify(damaged, null));
        assertTrue(wrongSignature.getMessage().matches("La firma digital del certificado .*CN=Ana.* no es valida\\."), wrongSignature.getMessage());

        KeyPair keys = TestPki.keyPair();
        // This signature is built directly with Bouncy Castle around a certificate from
        // TestPki.expired, so the refusal below comes from the certificate rather than from the
        // signing component.
        X509Certificate expired = TestPki.expired("CN=Vencido,O=SC", keys);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC")
                .build("SHA256withRSA", keys.getPrivate(), expired));
        generator.addCertificates(new JcaCertStore(List.of(expired)));
        byte[] sign = generator.generate(new CMSProcessableByteArray(TEXT), true).getEncoded();
        PKCS7Exception notValid = assertThrows(PKCS7Exception.class, () -> verify(sign, null));
        assertTrue(notValid.getMessage().matches("La firma digital del certificado .*CN=Vencido.* no es valida\\."), notValid.getMessage());
    }

    @Test
    void cosignatureAddsASecondSigner() throws Exception {
        byte[] attached = sign(signer(ana, true, false), TEXT, TEXT, null);
        // Attached: the previous signature comes as the clear text and its copy
        byte[] attachedCosign = sign(signer(luis, true, true), attached, attached, null);
        CMSVerifyComponent verifier = verify(attachedCosign, null);
        // Two associated certificates, Ana's and Luis's, while the clear text is still the
        // original TEXT rather than the first signature.
        assertEquals(2, verifier.getAssociatedCertificates().size());
        assertArrayEquals(TEXT, verifier.getClearText());

        byte[] detached = sign(signer(ana, false, false), TEXT, TEXT, null);
        // Detached: the clear text, its copy and the previous signature
        byte[] detachedCosign = sign(signer(luis, false, true), TEXT, TEXT, detached);
        assertEquals(2, verify(detachedCosign, TEXT).getAssociatedCertificates().size());
    }

    @Test
    void externalSignatureCarriesTheGivenDigest() throws Exception {
        // The SHA-256 digest of TEXT is passed in place of the clear text; under the external
        // signature flag the component must sign that digest as given.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(TEXT);
        PKCS7SignComponent signer = signer(ana, false, false);
        signer.setSignAttributes(Map.of(PKCS7SignComponent._ATTRIBUTE_FLAG_EXTERNAL_SIGNATURE, "true"));
        byte[] sign = sign(signer, digest, digest, null);

        // The first signer read from the CMS structure must name SHA-256, and its signed
        // messageDigest attribute must equal the given digest bytes.
        SignerInformation info = new CMSSignedData(sign).getSignerInfos().getSigners().iterator().next();
        assertEquals(NISTObjectIdentifiers.id_sha256.getId(), info.getDigestAlgOID());
        assertArrayEquals(digest, ASN1OctetString.getInstance(
                info.getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets());
        // Verifying against the original TEXT then succeeds, because TEXT hashes to the digest
        // that was signed.
        assertEquals(ana.getDigitalCertificate(), verify(sign, TEXT).getAssociatedCertificates().get(0).getCertificate());
    }
}
