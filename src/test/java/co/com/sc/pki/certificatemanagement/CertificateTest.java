/*
 * Tests the certificate and CRL components against a small PKI built once per class: a self-signed
 * root, an intermediate signed by the root, three end-entity certificates issued by the
 * intermediate (current, listed as revoked, expired), and a current and a stale CRL signed with
 * the intermediate's key. Every test reads these static fixtures and the one class-wide temp
 * directory, so none may change them, and each test writes files under its own names. The checks
 * cover loading from DER bytes, PEM text and a file path, reading fields and extensions, validity
 * windows, issuer and self-signature checks, chain building, CRL revocation, and a live OCSP
 * exchange with an openssl responder process.
 */
package co.com.sc.pki.certificatemanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import co.com.sc.pki.TestPki;
import co.com.sc.pki.certificatemanagement.common.implementations.x509.core.X509CertificateManagement;
import co.com.sc.pki.certificatemanagement.common.implementations.x509.exception.X509CertificateManagementException;
import co.com.sc.pki.certificatemanagement.core.ICertificateManagement;
import co.com.sc.pki.certificatemanagement.exception.BaseCertificateManagementException;
import co.com.sc.pki.crlmanagement.common.implementations.x509.core.X509CRLManagement;
import co.com.sc.pki.crlmanagement.common.implementations.x509.exception.X509CRLManagementException;

class CertificateTest {

    /**
     * CRL distribution point put into the user certificate; the tests only compare it as text with
     * what getCertificateCDPs returns.
     */
    private static final String CDP = "http://crl.sc.co/intermedia.crl";
    /**
     * OCSP entry of the user certificate's authority info access; the OCSP test queries a local
     * responder URL instead, so this value is only read back.
     */
    private static final String OCSP = "http://validacion.sc.co/";

    /**
     * Key pairs are kept after setup because the crl helper needs a private key, and the root key
     * signs the forged CRL.
     */
    private static KeyPair rootKeys;
    private static KeyPair caKeys;
    private static X509Certificate root;
    private static X509Certificate ca;
    private static X509Certificate user;
    /**
     * Serial 101 is the one serial listed in both CRLs, which is what makes this certificate
     * revoked.
     */
    private static X509Certificate revoked;
    private static X509Certificate expired;
    /**
     * The two CRLs differ only in nextUpdate: a week ahead for this one, twelve hours in the past
     * for the stale one.
     */
    private static X509CRL crl;
    private static X509CRL staleCrl;

    /**
     * Static so the class-wide setup and every test share one directory, created before the tests
     * and removed after.
     */
    @TempDir
    static Path dir;

    /**
     * Issuer name strings must match the issuer's subject text exactly, and each certificate is
     * signed with its issuer's private key: root with its own key (serial 1), intermediate with
     * the root key (serial 2), end entities with the intermediate key.
     */
    @BeforeAll
    static void pki() throws Exception {
        rootKeys = TestPki.keyPair();
        caKeys = TestPki.keyPair();
        KeyPair userKeys = TestPki.keyPair();
        root = TestPki.ca("CN=Raiz,O=SC", rootKeys.getPublic(), "CN=Raiz,O=SC", rootKeys.getPrivate(), 1);
        ca = TestPki.ca("CN=Intermedia,O=SC", caKeys.getPublic(), "CN=Raiz,O=SC", rootKeys.getPrivate(), 2);
        Date now = new Date();
        // Valid from one day back to thirty days ahead, with a subject key identifier, one CRL
        // distribution point and authority info access holding an OCSP entry and a CA issuers
        // entry, of which only the OCSP entry is asserted.
        user = TestPki.certificate("CN=Ana,O=SC,C=CO", userKeys.getPublic(), "CN=Intermedia,O=SC", caKeys.getPrivate(), 100,
                new Date(now.getTime() - TestPki.DAY), new Date(now.getTime() + 30 * TestPki.DAY),
                Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new byte[] { 1, 2, 3, 4 }),
                Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
                        new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, CDP))), null, null) }),
                Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
                        new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, OCSP)),
                        new AccessDescription(AccessDescription.id_ad_caIssuers,
                                new GeneralName(GeneralName.uniformResourceIdentifier, "http://certificados.sc.co/intermedia.cer")) }));
        // Shares the user's key pair; its authority key identifier bytes 5, 6, 7, 8 must come back
        // as the hex text 05060708.
        revoked = TestPki.certificate("CN=Luis,O=SC", userKeys.getPublic(), "CN=Intermedia,O=SC", caKeys.getPrivate(), 101,
                new Date(now.getTime() - TestPki.DAY), new Date(now.getTime() + 30 * TestPki.DAY),
                Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(new byte[] { 5, 6, 7, 8 }));
        // Its window ended one day before setup, so the no-argument validity check fails at any
        // later time.
        expired = TestPki.certificate("CN=Vencido,O=SC", userKeys.getPublic(), "CN=Intermedia,O=SC", caKeys.getPrivate(), 102,
                new Date(now.getTime() - 30 * TestPki.DAY), new Date(now.getTime() - TestPki.DAY));
        // The stale CRL has thisUpdate one day back and nextUpdate half a day back, so now lies
        // past its window.
        crl = crl(new Date(now.getTime() + 7 * TestPki.DAY), caKeys);
        staleCrl = crl(new Date(now.getTime() - TestPki.DAY / 2), caKeys);
    }

    /**
     * Builds a signed v2 CRL naming the intermediate as issuer, with thisUpdate one day before the
     * call, one entry for serial 101 revoked an hour before for key compromise, and CRL number 7,
     * which getCRLSerial returns as the text 7. Signing with a key other than the intermediate's
     * gives a CRL whose issuer name fits the intermediate but whose signature does not, which the
     * forged-CRL case uses.
     */
    private static X509CRL crl(Date nextUpdate, KeyPair signer) throws Exception {
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Intermedia,O=SC"), new Date(System.currentTimeMillis() - TestPki.DAY));
        builder.setNextUpdate(nextUpdate);
        builder.addCRLEntry(BigInteger.valueOf(101), new Date(System.currentTimeMillis() - 3600000L), CRLReason.keyCompromise);
        builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(7)));
        return new JcaX509CRLConverter().getCRL(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
    }

    /**
     * The three constructors are told apart by their arguments: byte array for DER, four arguments
     * with a charset for PEM text, and three string arguments for a file path.
     */
    @Test
    void certificateLoadsAndTellsWhatItHolds() throws Exception {
        File file = dir.resolve("ana.pem").toFile();
        Files.writeString(file.toPath(), TestPki.pem(user));
        for (ICertificateManagement loaded : List.of(new X509CertificateManagement(user.getEncoded(), "X.509", TestPki.LOGGER),
                new X509CertificateManagement(TestPki.pem(user), "X.509", "UTF-8", TestPki.LOGGER),
                new X509CertificateManagement(file.getPath(), "X.509", TestPki.LOGGER))) {
            assertEquals(user, loaded.getCertificate());
        }
        X509CertificateManagement ana = new X509CertificateManagement(user, TestPki.LOGGER);
        // The expected text lists the name parts in reverse of the order given when the
        // certificate was built, joined by a comma and a space.
        assertEquals("C=CO, O=SC, CN=Ana", ana.getCertificateSubject());
        assertEquals("O=SC, CN=Intermedia", ana.getCertificateIssuer());
        // The hash maps are keyed by attribute name, so the common name is read under CN.
        assertEquals("Ana", ana.getCertificateSubjectHash().get("CN"));
        assertEquals("Intermedia", ana.getCertificateIssuerHash().get("CN"));
        assertEquals(BigInteger.valueOf(100), ana.getCertificateSerialNumber());
        assertEquals(user.getNotBefore(), ana.getCertificateNotBefore());
        assertEquals(user.getNotAfter(), ana.getCertificateNotAfter());
        assertTrue(ana.getCertificatePEM().startsWith("-----BEGIN CERTIFICATE-----"));
        // Writing PEM and loading it back must give a certificate equal to the original.
        assertEquals(user, new X509CertificateManagement(ana.getCertificatePEM(), "X.509", "UTF-8", TestPki.LOGGER).getCertificate());
        // The thumbprint must be the lowercase hex SHA-1 of the DER encoding; for a 20-byte digest
        // that is 40 characters.
        assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(user.getEncoded())), ana.getCertificateThumbprint());
        assertEquals(user.getPublicKey(), ana.getCertificatePublicKey());
        assertEquals("05060708", new X509CertificateManagement(revoked, TestPki.LOGGER).getCertificateAuthorityKeyIdentifier());
        assertEquals(List.of(CDP), ana.getCertificateCDPs());
        assertEquals(OCSP, ana.getCertificateOcspUrl());

        // The path constructor fails at once for a missing file, and the message carries the full
        // path and ends with a period.
        BaseCertificateManagementException missing = assertThrows(BaseCertificateManagementException.class,
                () -> new X509CertificateManagement(dir.resolve("no.pem").toString(), "X.509", TestPki.LOGGER));
        assertEquals("No se encuentra el certificado digital en la ruta " + dir.resolve("no.pem") + ".", missing.getMessage());
    }

    @Test
    void validityIssuerAndSelfSignature() throws Exception {
        X509CertificateManagement ana = new X509CertificateManagement(user, TestPki.LOGGER);
        // With no argument the check uses the current time, which lies inside the one-day-back to
        // thirty-days-ahead window.
        ana.verificarVigencia();
        X509CertificateManagementException old = assertThrows(X509CertificateManagementException.class,
                () -> new X509CertificateManagement(expired, TestPki.LOGGER).verificarVigencia());
        assertTrue(old.getMessage().startsWith("El certificado digital O=SC, CN=Vencido se encuentra vencido."));
        // One day before notBefore must give the not-yet-valid message, which is not the expired
        // one.
        X509CertificateManagementException early = assertThrows(X509CertificateManagementException.class,
                () -> ana.verificarVigencia(new Date(user.getNotBefore().getTime() - TestPki.DAY)));
        assertTrue(early.getMessage().startsWith("El certificado digital C=CO, O=SC, CN=Ana aun no es vigente."));
        Date later = new Date(user.getNotAfter().getTime() + TestPki.DAY);
        // The message must end with the window and the checked date, each written by
        // Date.toString.
        X509CertificateManagementException late = assertThrows(X509CertificateManagementException.class, () -> ana.verificarVigencia(later));
        assertTrue(late.getMessage().endsWith("se encuentra vencido. Vigente desde " + user.getNotBefore() + " hasta " + user.getNotAfter()
                + ". Fecha de verificacion: " + later + "."), late.getMessage());

        // Only the root is signed by its own key; the intermediate is signed by the root, so it is
        // not self-signed.
        assertTrue(new X509CertificateManagement(root, TestPki.LOGGER).esCertificadoAutofirmado());
        assertFalse(new X509CertificateManagement(ca, TestPki.LOGGER).esCertificadoAutofirmado());
        // The user certificate verifies under the intermediate that signed it, and the root's key
        // does not verify it.
        assertTrue(ana.verificarEmisor(ca));
        assertFalse(ana.verificarEmisor(root));
    }

    @Test
    void trustChainGoesFromRootDownToTheCertificate() throws Exception {
        // The candidates come in an unordered Set, yet the chain must list root first and the
        // checked certificate last, three entries in all.
        List<ICertificateManagement> chain = new X509CertificateManagement(user, TestPki.LOGGER).verificarConfianza(Set.of(root, ca));
        assertEquals(3, chain.size());
        assertEquals(root, chain.get(0).getCertificate());
        assertEquals(ca, chain.get(1).getCertificate());
        assertEquals(user, chain.get(2).getCertificate());
    }

    @Test
    void certificateRevocationAgainstCrl() throws Exception {
        // Serial 100 is not in the CRL, so both forms pass; the two-argument form also checks the
        // CRL against the given issuer.
        new X509CertificateManagement(user, TestPki.LOGGER).verificarRevocacion(crl);
        new X509CertificateManagement(user, TestPki.LOGGER).verificarRevocacion(crl, ca);

        X509CertificateManagementException error = assertThrows(X509CertificateManagementException.class,
                () -> new X509CertificateManagement(revoked, TestPki.LOGGER).verificarRevocacion(crl));
        // The message names the CRL issuer and the revocation date read from the CRL entry, and
        // gives the serial in decimal.
        assertEquals("El certificado digital emitido por O=SC, CN=Intermedia se encuentra revocado desde "
                + crl.getRevokedCertificate(BigInteger.valueOf(101)).getRevocationDate() + ". Serial: 101.", error.getMessage());
        assertThrows(X509CertificateManagementException.class,
                () -> new X509CertificateManagement(revoked, TestPki.LOGGER).verificarRevocacion(crl, ca));

        // This CRL is signed with the root key under the intermediate's name, so the two-argument
        // check fails to verify it even though serial 100 is not listed.
        X509CertificateManagementException forged = assertThrows(X509CertificateManagementException.class,
                () -> new X509CertificateManagement(user, TestPki.LOGGER).verificarRevocacion(crl(crl.getNextUpdate(), rootKeys), ca));
        assertTrue(forged.getMessage().startsWith("No fue posible verificar la CRL emitida por"));
    }

    /**
     * The file holds DER bytes while the PEM text uses the X509 CRL label, and all three loads
     * must give an equal CRL.
     */
    @Test
    void crlLoadsAndChecksRevocationIssuerAndValidity() throws Exception {
        File file = dir.resolve("ca.crl").toFile();
        Files.write(file.toPath(), crl.getEncoded());
        String pem = TestPki.pem("X509 CRL", crl.getEncoded());
        for (X509CRLManagement loaded : List.of(new X509CRLManagement(crl.getEncoded(), "X.509", TestPki.LOGGER),
                new X509CRLManagement(pem, "X.509", "UTF-8", TestPki.LOGGER), new X509CRLManagement(file.getPath(), "X.509", TestPki.LOGGER))) {
            assertEquals(crl, loaded.getCRL());
        }
        X509CRLManagement management = new X509CRLManagement(crl, TestPki.LOGGER);
        assertEquals("O=SC, CN=Intermedia", management.getCRLIssuer());
        assertEquals(crl.getThisUpdate(), management.getCRLNotBefore());
        assertEquals(crl.getNextUpdate(), management.getCRLNotAfter());
        assertEquals("7", management.getCRLSerial());
        assertTrue(management.getCRLPEM().startsWith("-----BEGIN X509 CRL-----"));
        assertEquals(crl, new X509CRLManagement(management.getCRLPEM(), "X.509", "UTF-8", TestPki.LOGGER).getCRL());

        management.verificarVigencia();
        management.verificarEmisor(ca);
        // The CRL is signed with the intermediate's key, so naming the root as issuer must fail.
        assertThrows(X509CRLManagementException.class, () -> management.verificarEmisor(root));
        management.verificarRevocacion(user);
        management.verificarRevocacion(user, ca);
        // The CRL component gives the same result as the certificate component: serial 101 fails,
        // with or without the issuer.
        X509CRLManagementException error = assertThrows(X509CRLManagementException.class, () -> management.verificarRevocacion(revoked));
        assertTrue(error.getMessage().endsWith(". Serial: 101."));
        assertTrue(assertThrows(X509CRLManagementException.class, () -> management.verificarRevocacion(revoked, ca))
                .getMessage().endsWith(". Serial: 101."));

        X509CRLManagementException stale = assertThrows(X509CRLManagementException.class,
                () -> new X509CRLManagement(staleCrl, TestPki.LOGGER).verificarVigencia());
        assertTrue(stale.getMessage().startsWith("La CRL no se encuentra vigente."));
    }

    /**
     * Builds one tab-separated line of an openssl CA index: status letter (V valid, R revoked),
     * expiry as UTC YYMMDDHHMMSSZ, revocation time (empty when valid), serial as upper-case hex
     * padded to four digits, file name unknown, then a subject. Serial 100 gives 0064 and serial
     * 101 gives 0065.
     */
    private static String indexLine(char status, X509Certificate certificate, String revocation) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return status + "\t" + format.format(certificate.getNotAfter()) + "\t" + revocation + "\t"
                + String.format("%04X", certificate.getSerialNumber()) + "\tunknown\t/CN=x\n";
    }

    /**
     * Needs the openssl command on the PATH. The intermediate is both CA and response signer, and
     * its key is written as PKCS#8 PEM.
     */
    @Test
    void ocspResponderAnswersGoodAndRevoked() throws Exception {
        Files.writeString(dir.resolve("ca.pem"), TestPki.pem(ca));
        Files.writeString(dir.resolve("ca.key"), TestPki.pem("PRIVATE KEY", caKeys.getPrivate().getEncoded()));
        // The user line is valid and the revoked line carries a fixed past revocation time;
        // openssl reads the file from the temp directory, which is the process's working
        // directory.
        Files.writeString(dir.resolve("index.txt"), indexLine('V', user, "") + indexLine('R', revoked, "250101000000Z"));
        int port;
        // Binding port 0 lets the system pick a free port; the socket closes before the responder
        // starts so the port can be taken again.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // With nrequest 2 the responder exits after two requests, one for each query below; all
        // output goes to a log file that the loop polls.
        Process responder = new ProcessBuilder("openssl", "ocsp", "-port", String.valueOf(port), "-index", "index.txt",
                "-CA", "ca.pem", "-rsigner", "ca.pem", "-rkey", "ca.key", "-nrequest", "2")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("ocsp.log").toFile()).start();
        try {
            // The responder says when it listens; a probe connection would make it spin
            for (int tries = 0; !Files.readString(dir.resolve("ocsp.log")).contains("waiting for OCSP client"); tries++) {
                assertTrue(tries < 100 && responder.isAlive(), Files.readString(dir.resolve("ocsp.log")));
                Thread.sleep(100);
            }
            String url = "http://127.0.0.1:" + port + "/";
            OCSPResp good = new X509CertificateManagement(user, TestPki.LOGGER).verificarEstadoOCSP(ca, url);
            assertEquals(OCSPResp.SUCCESSFUL, good.getStatus());
            // BouncyCastle represents the good status as null, so a null certificate status means
            // good.
            assertNull(((BasicOCSPResp) good.getResponseObject()).getResponses()[0].getCertStatus());
            OCSPResp bad = new X509CertificateManagement(revoked, TestPki.LOGGER).verificarEstadoOCSP(ca, url);
            assertInstanceOf(RevokedStatus.class, ((BasicOCSPResp) bad.getResponseObject()).getResponses()[0].getCertStatus());
        } finally {
            // Kills the responder if it did not already exit after its two requests, for example
            // when an assertion failed.
            responder.destroy();
        }
    }
}
