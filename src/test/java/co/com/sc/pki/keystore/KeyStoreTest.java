/*
 * Tests the software key store components. It generates a key pair with a self-signed certificate
 * and a CSR, reopens the generated PKCS12 bytes, and puts a CA reply chain on an alias. Each test
 * starts from TestPki.keyStore, whose certificate, private key, CSR and store bytes feed the other
 * components. Type, password and bytes are set before load, and a wrong password must end in
 * BadPasswordException.
 */
package co.com.sc.pki.keystore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

import co.com.sc.pki.TestPki;
import co.com.sc.pki.keystore.common.implementations.keys.core.KEYPAIRKeyStoreComponent;
import co.com.sc.pki.keystore.common.implementations.pkcs12jks.core.PKCS12JKSKeyStoreComponent;
import co.com.sc.pki.keystore.common.implementations.pkcs7jks.core.PKCS7JKSKeyStoreComponent;
import co.com.sc.pki.keystore.exception.BadPasswordException;

class KeyStoreTest {

    @Test
    void generatedKeyStoreHoldsNamedCertificateAndCsr() throws Exception {
        File temporary = new File(System.getProperty("java.io.tmpdir"));
        FilenameFilter keyStoreFiles = (folder, name) -> name.startsWith("keys") && name.endsWith(".jks");
        int before = temporary.list(keyStoreFiles).length;
        KEYPAIRKeyStoreComponent keyStore = TestPki.keyStore("Ana");
        // An unchanged count means generation left no new matching keys*.jks file in the temporary
        // folder.
        assertEquals(before, temporary.list(keyStoreFiles).length, "temporary key store files");

        X509Certificate certificate = keyStore.getDigitalCertificate();
        // The RFC 1779 form joins attributes with a comma and a space; splitting and comparing as
        // a set accepts either order, for example CN=Ana, O=SC or O=SC, CN=Ana.
        assertEquals(Set.of("CN=Ana", "O=SC"), Set.of(certificate.getSubjectX500Principal().getName("RFC1779").split(", ")));
        // Verifying with its own public key shows the certificate is self-signed by the generated
        // key.
        certificate.verify(certificate.getPublicKey());
        // Equal RSA moduli show that the private key matches the certificate's public key.
        assertEquals(((RSAPublicKey) certificate.getPublicKey()).getModulus(), ((RSAPrivateKey) keyStore.getKeyStorePrivateKey()).getModulus());

        // getCsrBytes is read as PEM text; the request must carry the certificate's subject and
        // exactly its encoded public key.
        try (PEMParser parser = new PEMParser(new StringReader(keyStore.getCsrBytes()))) {
            PKCS10CertificationRequest csr = (PKCS10CertificationRequest) parser.readObject();
            assertEquals(certificate.getSubjectX500Principal(), new X500Principal(csr.getSubject().getEncoded()));
            assertArrayEquals(certificate.getPublicKey().getEncoded(), csr.getSubjectPublicKeyInfo().getEncoded());
        }
    }

    @Test
    void storeBytesOpenWithTheirPasswordOnly() throws Exception {
        KEYPAIRKeyStoreComponent generated = TestPki.keyStore("Ana");

        PKCS12JKSKeyStoreComponent opened = new PKCS12JKSKeyStoreComponent(TestPki.LOGGER);
        opened.setKeyStoreType("PKCS12");
        opened.setKeyStorePassword(TestPki.PASSWORD);
        opened.setKeyStoreBytesInputStream(new ByteArrayInputStream(generated.getKeyStoreBytes()));
        opened.load();
        assertEquals(TestPki.ALIAS, opened.getFirstKeyStoreAlias());
        assertEquals(generated.getDigitalCertificate(), opened.getDigitalCertificate());
        assertEquals(generated.getKeyStorePrivateKey(), opened.getKeyStorePrivateKey());

        PKCS12JKSKeyStoreComponent wrong = new PKCS12JKSKeyStoreComponent(TestPki.LOGGER);
        wrong.setKeyStoreType("PKCS12");
        wrong.setKeyStorePassword("otra");
        wrong.setKeyStoreBytes(generated.getKeyStoreBytes());
        // The same bytes under another password must fail as BadPasswordException naming PKCS12,
        // not as a generic load error.
        BadPasswordException error = assertThrows(BadPasswordException.class, wrong::load);
        assertEquals("Contrasena incorrecta para el key store PKCS12.", error.getMessage());
    }

    @Test
    void caReplyChainIsPutOnTheAlias() throws Exception {
        KEYPAIRKeyStoreComponent generated = TestPki.keyStore("Ana");
        KeyPair caKeys = TestPki.keyPair();
        X509Certificate ca = TestPki.ca("CN=CA", caKeys.getPublic(), "CN=CA", caKeys.getPrivate(), 1);
        X509Certificate issued = TestPki.certificate("CN=Ana,O=SC", generated.getDigitalCertificate().getPublicKey(), "CN=CA",
                caKeys.getPrivate(), 2, new Date(), new Date(System.currentTimeMillis() + TestPki.DAY));
        // The reply is two DER certificates back to back, issued first and CA second, the order
        // expected back as the chain.
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(issued.getEncoded());
        reply.write(ca.getEncoded());

        // The reply goes in through the constructor, and the current alias names which entry of
        // the PKCS12 bytes receives the chain.
        PKCS7JKSKeyStoreComponent keyStore = new PKCS7JKSKeyStoreComponent(TestPki.LOGGER, new ByteArrayInputStream(reply.toByteArray()));
        keyStore.setKeyStoreType("PKCS12");
        keyStore.setKeyStorePassword(TestPki.PASSWORD);
        keyStore.setCurrentAlias(TestPki.ALIAS);
        keyStore.setKeyStoreBytes(generated.getKeyStoreBytes());
        keyStore.load();

        // After load the alias holds the issued certificate and then the CA, in place of the
        // self-signed one.
        assertArrayEquals(new Certificate[] { issued, ca }, keyStore.getKeyStoreCertificateChain());
        // A fresh component over getKeyStoreBytes shows that the new chain is written into the
        // store bytes, not only held in memory.
        PKCS12JKSKeyStoreComponent reopened = new PKCS12JKSKeyStoreComponent(TestPki.LOGGER);
        reopened.setKeyStoreType("PKCS12");
        reopened.setKeyStorePassword(TestPki.PASSWORD);
        reopened.setKeyStoreBytes(keyStore.getKeyStoreBytes());
        reopened.load();
        assertEquals(issued, reopened.getDigitalCertificate());
    }
}
