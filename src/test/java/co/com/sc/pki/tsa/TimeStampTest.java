/*
 * Tests an RFC 3161 time stamp authority made of RFC3161TimeStampComponent and
 * RFC3161StampVerifyComponent. A CA and a TSA certificate with the time stamping purpose are made
 * once, stored as PKCS12 bytes and loaded into a key store component shared by all tests. Each
 * stamper gets a SHA-256 query over a fixed text, that key store and a policy OID, and
 * makeTimeStamp must run before the reply is read. The tests check the reply's status, policy,
 * time and serial, verification against right and wrong text, and refusal without a policy.
 */
package co.com.sc.pki.tsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import co.com.sc.pki.TestPki;
import co.com.sc.pki.certificatemanagement.common.implementations.x509.core.X509CertificateManagement;
import co.com.sc.pki.keystore.common.implementations.pkcs12jks.core.PKCS12JKSKeyStoreComponent;
import co.com.sc.pki.tsa.timestamping.common.implementations.rfc3161.core.RFC3161TimeStampComponent;
import co.com.sc.pki.tsa.verify.common.implementations.rfc3161.core.RFC3161StampVerifyComponent;
import co.com.sc.pki.tsa.verify.common.implementations.rfc3161.exception.RFC3161StampVerifyException;

class TimeStampTest {

    private static final byte[] TEXT = "Documento estampado".getBytes(StandardCharsets.UTF_8);
    /**
     * Policy OID placed in each token and read back from the reply.
     */
    private static final String POLICY = "1.3.6.1.4.1.99999.1";
    private static X509Certificate tsaCertificate;
    private static PKCS12JKSKeyStoreComponent tsaKeyStore;

    @BeforeAll
    static void tsa() throws Exception {
        KeyPair keys = TestPki.keyPair();
        KeyPair caKeys = TestPki.keyPair();
        X509Certificate ca = TestPki.ca("CN=CA TSA,O=SC", caKeys.getPublic(), "CN=CA TSA,O=SC", caKeys.getPrivate(), 1);
        // Signed by the CA with serial 9 and valid from one day before now to one day after. Its
        // extendedKeyUsage is critical and names only time stamping, as RFC 3161 requires of a TSA
        // certificate.
        tsaCertificate = TestPki.certificate("CN=TSA,O=SC", keys.getPublic(), "CN=CA TSA,O=SC", caKeys.getPrivate(), 9,
                new Date(System.currentTimeMillis() - TestPki.DAY), new Date(System.currentTimeMillis() + TestPki.DAY),
                Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("tsa", keys.getPrivate(), TestPki.PASSWORD.toCharArray(), new Certificate[] { tsaCertificate, ca });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        store.store(bytes, TestPki.PASSWORD.toCharArray());

        tsaKeyStore = new PKCS12JKSKeyStoreComponent(TestPki.LOGGER);
        tsaKeyStore.setKeyStoreType("PKCS12");
        tsaKeyStore.setKeyStorePassword(TestPki.PASSWORD);
        tsaKeyStore.setKeyStoreBytes(bytes.toByteArray());
        tsaKeyStore.load();
    }

    /**
     * A new SHA-256 query over TEXT; setCertReq(true) asks, as RFC 3161 defines, for the TSA
     * certificate in the reply, which the verifier assertions read back.
     */
    private static RFC3161TimeStampComponent stamper(String policy) throws Exception {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        RFC3161TimeStampComponent stamper = new RFC3161TimeStampComponent(TestPki.LOGGER);
        stamper.setTimeStampQuery(generator.generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(TEXT)).getEncoded());
        stamper.setStampKeyStore(tsaKeyStore);
        stamper.setOidPolicy(policy);
        return stamper;
    }

    @Test
    void tsaGrantsAStampThatVerifiesAgainstItsText() throws Exception {
        // genTime is compared exactly, so the date is cut to whole seconds first; for example
        // 12345 ms becomes 12345 / 1000 * 1000 = 12000.
        Date date = new Date(System.currentTimeMillis() / 1000 * 1000);
        RFC3161TimeStampComponent stamper = stamper(POLICY);
        stamper.setStampingDate(date);
        stamper.setSerialNumber(BigInteger.TEN);
        stamper.makeTimeStamp();
        stamper.verifyToken();

        TimeStampResponse reply = new TimeStampResponse(stamper.getTimeStampReply());
        // Status 0 is the RFC 3161 value for granted.
        assertEquals(0, reply.getStatus());
        assertEquals(POLICY, reply.getTimeStampToken().getTimeStampInfo().getPolicy().getId());
        assertEquals(date, reply.getTimeStampToken().getTimeStampInfo().getGenTime());

        RFC3161StampVerifyComponent verifier = new RFC3161StampVerifyComponent(TestPki.LOGGER);
        verifier.setTimeStamp(stamper.getTimeStampReply());
        verifier.setClearText(TEXT);
        verifier.verify();
        assertEquals(tsaCertificate, verifier.getTsaAssociatedCertificateJavaCertificateObjectFormat());
        // The verifier gives the TSA certificate both as an object and as PEM text, and the PEM
        // must parse back to the same certificate.
        assertTrue(verifier.getTsaAssociatedCertificatePEMFormat().startsWith("-----BEGIN CERTIFICATE-----"));
        assertEquals(tsaCertificate, new X509CertificateManagement(verifier.getTsaAssociatedCertificatePEMFormat(), "X.509", "UTF-8",
                TestPki.LOGGER).getCertificate());

        // The reply is cloned so that flipping the low bit of the last byte leaves the original
        // intact for the check that follows.
        byte[] damaged = stamper.getTimeStampReply().clone();
        damaged[damaged.length - 1] ^= 1;
        verifier.setTimeStamp(damaged);
        RFC3161StampVerifyException badSignature = assertThrows(RFC3161StampVerifyException.class, verifier::verify);
        assertEquals("La estampa de tiempo no corresponde al texto o no es valida.", badSignature.getMessage());

        // An intact reply against other text fails with the same message as a damaged reply, so
        // the message does not tell the two cases apart.
        verifier.setTimeStamp(stamper.getTimeStampReply());
        verifier.setClearText("Otro documento".getBytes(StandardCharsets.UTF_8));
        RFC3161StampVerifyException error = assertThrows(RFC3161StampVerifyException.class, verifier::verify);
        assertEquals("La estampa de tiempo no corresponde al texto o no es valida.", error.getMessage());
    }

    @Test
    void eachStampWithoutAGivenSerialGetsItsOwn() throws Exception {
        RFC3161TimeStampComponent stamper = stamper(POLICY);
        stamper.setStampingDate(new Date());
        stamper.makeTimeStamp();
        BigInteger first = new TimeStampResponse(stamper.getTimeStampReply()).getTimeStampToken().getTimeStampInfo().getSerialNumber();
        stamper.makeTimeStamp();
        assertNotEquals(first, new TimeStampResponse(stamper.getTimeStampReply()).getTimeStampToken().getTimeStampInfo().getSerialNumber());
    }

    @Test
    void tsaWithoutPolicyRefuses() throws Exception {
        // With a null policy, makeTimeStamp must throw with a message containing No OID policy;
        // only the general Exception type is asserted.
        Exception error = assertThrows(Exception.class, () -> stamper(null).makeTimeStamp());
        assertTrue(error.getMessage().contains("No OID policy"));
    }
}
