/*
 * Round-trips one fixed text through the symmetric, CMS envelope, raw RSA and OpenPGP cipher
 * components, as byte arrays and through streams, and checks the error messages for a wrong key,
 * an unknown recipient, a bad passphrase, streaming that RSA lacks and a PGP message without
 * integrity protection. Each test builds its own components, so keys, key stores and IVs set on
 * one never reach another test. Encryption needs keys set through setKeys or setRawPublicKeys
 * first, and decryption needs a key set or a key store loaded through setKeyStore. PGP key rings
 * and key stores are built by local helpers, the other keys by TestPki.
 */
package co.com.sc.pki.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.junit.jupiter.api.Test;

import co.com.sc.pki.TestPki;
import co.com.sc.pki.cipher.core.IGenericCipherComponent;
import co.com.sc.pki.cipher.common.implementations.asymmetric.core.AsymmetricCipherManagement;
import co.com.sc.pki.cipher.common.implementations.asymmetric.core.AsymmetricCipherManagementBouncy;
import co.com.sc.pki.cipher.common.implementations.asymmetric.core.AsymmetricCipherManagementPGP;
import co.com.sc.pki.cipher.common.implementations.asymmetric.core.AsymmetricCipherManagementRSA;
import co.com.sc.pki.cipher.common.implementations.asymmetric.exception.AsymmetricCipherManagementException;
import co.com.sc.pki.cipher.common.implementations.symmetric.core.BasicCipherManagement;
import co.com.sc.pki.cipher.common.implementations.symmetric.exception.BasicCipherManagementException;
import co.com.sc.pki.keystore.common.implementations.keys.core.KEYPAIRKeyStoreComponent;
import co.com.sc.pki.keystore.common.implementations.pgp.core.PGPKeyStoreComponent;
import co.com.sc.pki.keystore.exception.BaseKeyStoreException;

class CipherTest {

    /**
     * Forty ASCII bytes, so UTF-8 and US-ASCII give the same bytes, and the length is not a
     * multiple of the 16-byte AES block.
     */
    private static final byte[] TEXT = "Texto para cifrar: 1234567890 abcdefghij".getBytes(StandardCharsets.UTF_8);

    /**
     * Drives the stream form of decrypt through in-memory streams and returns everything written
     * to the output.
     */
    private static byte[] decryptStream(IGenericCipherComponent cipher, byte[] encrypted) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cipher.decrypt(new ByteArrayInputStream(encrypted), out);
        return out.toByteArray();
    }

    private static byte[] encryptStream(IGenericCipherComponent cipher, byte[] clear) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cipher.encrypt(new ByteArrayInputStream(clear), out);
        return out.toByteArray();
    }

    @Test
    void symmetricKeysEncryptAndDecryptBytesAndStreams() throws Exception {
        // No mode or padding is given here, and setKeys takes a list, which here holds one
        // generated key.
        BasicCipherManagement aes = new BasicCipherManagement(TestPki.LOGGER, BasicCipherManagement._ALGORITHM_AES);
        aes.setKeys(List.of(BasicCipherManagement.generateKey(TestPki.LOGGER, BasicCipherManagement._ALGORITHM_AES)));
        assertArrayEquals(TEXT, aes.decrypt(aes.encrypt(TEXT)));
        assertArrayEquals(TEXT, decryptStream(aes, encryptStream(aes, TEXT)));

        BasicCipherManagement cbc = new BasicCipherManagement(TestPki.LOGGER, BasicCipherManagement._ALGORITHM_AES,
                BasicCipherManagement._MODE_CBC, BasicCipherManagement._PADDING_PKCS5Padding);
        cbc.setKeys(List.of(BasicCipherManagement.generateKey(TestPki.LOGGER, BasicCipherManagement._ALGORITHM_AES)));
        // A 16-byte IV, passed as base64 text like the keys, and the same IV on both sides.
        cbc.setInitializationVector(Base64.getEncoder().encodeToString(new byte[16]));
        byte[] encrypted = encryptStream(cbc, TEXT);
        // PKCS5 padding rounds 40 bytes up to three 16-byte blocks, 48 bytes, so the IV is not
        // written into the output.
        assertEquals(48, encrypted.length);
        assertArrayEquals(TEXT, cbc.decrypt(encrypted));

        // PKCS7Padding is served by BouncyCastle, whose update gives nothing for a read shorter than a block
        BasicCipherManagement bc = new BasicCipherManagement(TestPki.LOGGER, BasicCipherManagement._ALGORITHM_AES,
                BasicCipherManagement._MODE_CBC, BasicCipherManagement._PADDING_PKCS7Padding);
        // The same key and IV as the PKCS5 component, because for AES the two paddings give the
        // same bytes, so this ciphertext can be read here.
        bc.setKeys(cbc.getKeys());
        bc.setInitializationVector(Base64.getEncoder().encodeToString(new byte[16]));
        ByteArrayOutputStream clear = new ByteArrayOutputStream();
        // SequenceInputStream serves a read only from its current source, so the first read gets
        // at most 5 bytes and the rest come in later reads, 5 + 43 = 48 in all.
        bc.decrypt(new SequenceInputStream(new ByteArrayInputStream(encrypted, 0, 5), new ByteArrayInputStream(encrypted, 5, 43)), clear);
        assertArrayEquals(TEXT, clear.toByteArray());
    }

    @Test
    void symmetricWrongOrBadKeysFailWithTheComponentsErrors() throws Exception {
        BasicCipherManagement aes = new BasicCipherManagement(TestPki.LOGGER, BasicCipherManagement._ALGORITHM_AES);
        // Keys are base64 text; the ciphertext made with this key is later decrypted with a
        // different 16-byte key.
        aes.setKeys(List.of(Base64.getEncoder().encodeToString(new byte[16])));
        byte[] encrypted = aes.encrypt(TEXT);
        aes.setKeys(List.of(Base64.getEncoder().encodeToString("0123456789abcdef".getBytes(StandardCharsets.US_ASCII))));
        // A wrong key must fail with the component's own exception on both the byte and the stream
        // path, not with an exception from the Java cipher classes.
        assertThrows(BasicCipherManagementException.class, () -> aes.decrypt(encrypted));
        assertThrows(BasicCipherManagementException.class, () -> decryptStream(aes, encrypted));

        // setKeys checks the base64 at once, so the bad key fails before any encrypt or decrypt.
        BasicCipherManagementException error = assertThrows(BasicCipherManagementException.class,
                () -> aes.setKeys(List.of("esto no es base64!")));
        assertEquals("La llave no esta codificada en base64.", error.getMessage());
    }

    @Test
    void cmsEnvelopeOpensForEachRecipientOnly() throws Exception {
        KEYPAIRKeyStoreComponent ana = TestPki.keyStore("Ana");
        KEYPAIRKeyStoreComponent luis = TestPki.keyStore("Luis");
        AsymmetricCipherManagementBouncy cipher = new AsymmetricCipherManagementBouncy(TestPki.LOGGER,
                AsymmetricCipherManagement._ALGORITHM_AES256_CBC);
        // Two recipients given in two forms, one certificate as PEM and one as base64 DER, both
        // accepted by setKeys.
        cipher.setKeys(List.of(TestPki.pem(ana.getDigitalCertificate()),
                Base64.getEncoder().encodeToString(luis.getDigitalCertificate().getEncoded())));
        byte[] encrypted = cipher.encrypt(TEXT);
        byte[] streamed = encryptStream(cipher, TEXT);

        // Byte and stream output can each be opened by either recipient's key store, only the one
        // key store being set at a time.
        cipher.setKeyStore(ana);
        assertArrayEquals(TEXT, cipher.decrypt(encrypted));
        cipher.setKeyStore(luis);
        assertArrayEquals(TEXT, decryptStream(cipher, streamed));

        // A key store that is not a recipient of the envelope must give the message below.
        cipher.setKeyStore(TestPki.keyStore("Otro"));
        AsymmetricCipherManagementException error = assertThrows(AsymmetricCipherManagementException.class,
                () -> cipher.decrypt(encrypted));
        assertEquals("El key store no corresponde a ningun destinatario del sobre digital.", error.getMessage());
    }

    @Test
    void cmsEnvelopeForKeyTransportAgreementOrWrapEnginesUsesAContentCipher() throws Exception {
        KEYPAIRKeyStoreComponent ana = TestPki.keyStore("Ana");
        // Each of the four engine names must round-trip with the same certificate and key store;
        // the engine name is the assertion message, so a failure names it.
        for (String engine : new String[] { AsymmetricCipherManagement._ALGORITHM_RSA, AsymmetricCipherManagement._ALGORITHM_ECDH_SHA1KDF,
                AsymmetricCipherManagement._ALGORITHM_ECMQV_SHA1KDF, AsymmetricCipherManagement._ALGORITHM_AES256_WRAP }) {
            AsymmetricCipherManagementBouncy cipher = new AsymmetricCipherManagementBouncy(TestPki.LOGGER, engine);
            cipher.setKeys(List.of(TestPki.pem(ana.getDigitalCertificate())));
            cipher.setKeyStore(ana);
            assertArrayEquals(TEXT, cipher.decrypt(cipher.encrypt(TEXT)), engine);
        }
    }

    @Test
    void rsaEncryptsWithCertificateOrRawKeyAndDecryptsWithKeyStore() throws Exception {
        KEYPAIRKeyStoreComponent ana = TestPki.keyStore("Ana");
        AsymmetricCipherManagementRSA cipher = new AsymmetricCipherManagementRSA(TestPki.LOGGER, "RSA");
        cipher.setKeys(List.of(TestPki.pem(ana.getDigitalCertificate())));
        // The raw key is the public key's standard encoding in base64, used by encryptRawPublicKey
        // apart from the certificate keys.
        cipher.setRawPublicKeys(List.of(Base64.getEncoder().encodeToString(ana.getDigitalCertificate().getPublicKey().getEncoded())));
        cipher.setKeyStore(ana);

        assertArrayEquals(TEXT, cipher.decrypt(cipher.encrypt(TEXT)));
        assertArrayEquals(TEXT, cipher.decrypt(cipher.encryptRawPublicKey(TEXT)));
        // RSA has no stream form, and the stream call must fail with the message below.
        AsymmetricCipherManagementException error = assertThrows(AsymmetricCipherManagementException.class,
                () -> encryptStream(cipher, TEXT));
        assertEquals("El cifrado de streams no esta implementado para RSA.", error.getMessage());

        AsymmetricCipherManagementRSA rawOnly = new AsymmetricCipherManagementRSA(TestPki.LOGGER, "RSA");
        rawOnly.setRawPublicKeys(List.of(Base64.getEncoder().encodeToString(ana.getDigitalCertificate().getPublicKey().getEncoded())));
        // This component has only the raw key; the test expects 300 bytes not to fit in one RSA
        // block, giving the block-size message.
        AsymmetricCipherManagementException tooLong = assertThrows(AsymmetricCipherManagementException.class,
                () -> rawOnly.encryptRawPublicKey(new byte[300]));
        assertEquals("Tamano de bloque invalido cifrando con RSA.", tooLong.getMessage());
    }

    /**
     * Wraps a new RSA pair as a general RSA PGP key with a positive certification of the user id,
     * signed with SHA-256, and encrypts the secret key with AES-256 under the passphrase. The
     * SHA-1 calculator is the checksum digest that PGPKeyRingGenerator needs, and setProvider
     * requires a provider registered under the name BC.
     */
    private static PGPKeyRingGenerator pgpKeyRing(String user, char[] passPhrase) throws Exception {
        KeyPair rsa = TestPki.keyPair();
        JcaPGPKeyPair keyPair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa, new Date());
        return new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, keyPair, user,
                new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1), null, null,
                new JcaPGPContentSignerBuilder(keyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
                new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256).setProvider("BC").build(passPhrase));
    }

    /**
     * Closing the armored stream writes the armor footer, so the buffer is read only after the try
     * block.
     */
    private static String armored(byte[] encoded) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ArmoredOutputStream armor = new ArmoredOutputStream(out)) {
            armor.write(encoded);
        }
        return out.toString(StandardCharsets.US_ASCII);
    }

    /**
     * Loads the secret key ring with a passphrase that need not match the ring's; a wrong one does
     * not fail here, only at decrypt.
     */
    private static PGPKeyStoreComponent pgpKeyStore(PGPKeyRingGenerator ring, String passPhrase) throws Exception {
        PGPKeyStoreComponent keyStore = new PGPKeyStoreComponent(TestPki.LOGGER);
        keyStore.setKeyStoreBytes(ring.generateSecretKeyRing().getEncoded());
        keyStore.setKeyStorePassword(passPhrase);
        keyStore.load();
        return keyStore;
    }

    @Test
    void pgpMessageOpensWithItsSecretKeyRingAndPassPhrase() throws Exception {
        PGPKeyRingGenerator ana = pgpKeyRing("Ana <ana@sc.co>", "frase".toCharArray());
        AsymmetricCipherManagementPGP cipher = new AsymmetricCipherManagementPGP(TestPki.LOGGER,
                AsymmetricCipherManagementPGP._ALGORITHM_AES256_CBC);
        // The public key ring is given in ASCII armor, as a key in the list.
        cipher.setKeys(List.of(armored(ana.generatePublicKeyRing().getEncoded())));
        byte[] encrypted = cipher.encrypt(TEXT);
        // The output is armored, so its first 27 characters are the message header.
        assertEquals("-----BEGIN PGP MESSAGE-----", new String(encrypted, StandardCharsets.US_ASCII).substring(0, 27));

        cipher.setKeyStore(pgpKeyStore(ana, "frase"));
        assertArrayEquals(TEXT, cipher.decrypt(encrypted));

        // A wrong passphrase fails when the private key is used at decrypt, with a key-store
        // exception, not a cipher one.
        cipher.setKeyStore(pgpKeyStore(ana, "otra"));
        assertThrows(BaseKeyStoreException.class, () -> cipher.decrypt(encrypted));

        // A ring with no key for this message must give the no-private-key message.
        cipher.setKeyStore(pgpKeyStore(pgpKeyRing("Luis <luis@sc.co>", "frase".toCharArray()), "frase"));
        BaseKeyStoreException error = assertThrows(BaseKeyStoreException.class, () -> cipher.decrypt(encrypted));
        assertEquals("No existe una llave privada PGP para el mensaje.", error.getMessage());
    }

    @Test
    void pgpMessageWithoutIntegrityProtectionIsRefused() throws Exception {
        PGPKeyRingGenerator ana = pgpKeyRing("Ana <ana@sc.co>", "frase".toCharArray());
        // Builds by hand a PGP message without an integrity packet, which the component under test
        // never writes itself.
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
                new BcPGPDataEncryptorBuilder(PGPEncryptedData.AES_256).setWithIntegrityPacket(false).setSecureRandom(new SecureRandom()));
        generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(ana.generatePublicKeyRing().getPublicKey()));
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // Both streams use 64 KiB buffers (1 << 16 = 65536 bytes); the literal stream closes
        // first, so its data is complete before the encrypted stream finishes the message.
        try (OutputStream encrypted = generator.open(message, new byte[1 << 16]);
                OutputStream literal = new PGPLiteralDataGenerator().open(encrypted, PGPLiteralData.BINARY, PGPLiteralData.CONSOLE,
                        new Date(), new byte[1 << 16])) {
            literal.write(TEXT);
        }

        AsymmetricCipherManagementPGP cipher = new AsymmetricCipherManagementPGP(TestPki.LOGGER,
                AsymmetricCipherManagementPGP._ALGORITHM_AES256_CBC);
        // Only a key store is set, since decrypt needs no public keys.
        cipher.setKeyStore(pgpKeyStore(ana, "frase"));
        AsymmetricCipherManagementException error = assertThrows(AsymmetricCipherManagementException.class,
                () -> cipher.decrypt(message.toByteArray()));
        assertEquals("El mensaje PGP no supero la verificacion de integridad.", error.getMessage());
    }
}
