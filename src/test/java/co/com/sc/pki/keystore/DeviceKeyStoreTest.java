/*
 * Exercises key store components that reach keys on devices: a PKCS#11 token under SoftHSM2, a
 * Luna partition and the Windows user store. Each device test copies a generated key and
 * certificate into the device through the JDK KeyStore API, opens the device with the component
 * under test and runs signsAndVerifies. Each test also checks the exception type and message for a
 * wrong PIN, a missing library or an unknown store type. softHsmTokenWith must run before token(),
 * because it creates the slot that token() points at.
 */
package co.com.sc.pki.keystore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

import org.junit.jupiter.api.Test;

import com.safenetinc.luna.provider.LunaProvider;

import co.com.sc.pki.TestPki;
import co.com.sc.pki.cipher.common.implementations.asymmetric.core.AsymmetricCipherManagement;
import co.com.sc.pki.cipher.common.implementations.asymmetric.core.AsymmetricCipherManagementLunaHSM;
import co.com.sc.pki.keystore.common.implementations.hsm.luna.core.HSMLuna7_3KeyStoreComponent;
import co.com.sc.pki.keystore.common.implementations.hsm.luna.core.HSMLunaJKSKeyStoreComponent;
import co.com.sc.pki.keystore.common.implementations.hsm.luna.exception.HSMLunaJKSKeyStoreException;
import co.com.sc.pki.keystore.common.implementations.keys.core.KEYPAIRKeyStoreComponent;
import co.com.sc.pki.keystore.common.implementations.microsoftks.core.MicrosoftKSKeyStoreComponent;
import co.com.sc.pki.keystore.common.implementations.microsoftks.exception.MicrosoftKSKeyStoreException;
import co.com.sc.pki.keystore.common.implementations.pkcs11jks.core.PKCS11JKSKeyStoreComponent;
import co.com.sc.pki.keystore.common.implementations.pkcs11jks.core.PKCS11JKSKeyStoreComponentContingency;
import co.com.sc.pki.keystore.common.implementations.pkcs11jks.exception.PKCS11JKSKeyStoreLibraryNotFoundException;
import co.com.sc.pki.keystore.core.GenericAbstractKeyStoreComponent;
import co.com.sc.pki.keystore.exception.BadPasswordException;
import co.com.sc.pki.sign.common.implementations.cms.core.PKCS7SignComponent;
import co.com.sc.pki.verify.common.implementations.cms.core.CMSVerifyComponent;
import sun.security.mscapi.SunMSCAPI;

class DeviceKeyStoreTest {

    private static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";
    private static final String PIN = "1234";
    private static final byte[] TEXT = "Firmado en el dispositivo".getBytes(StandardCharsets.UTF_8);

    /**
     * Answers the first callback as a PasswordCallback carrying the given PIN; any other callback
     * type at index zero fails with a ClassCastException, and an empty array fails with an index
     * error.
     */
    private static CallbackHandler pin(String pin) {
        return callbacks -> ((PasswordCallback) callbacks[0]).setPassword(pin.toCharArray());
    }

    /**
     * Shared check for every device: the store must report the expected certificate, and a default
     * signature over TEXT must verify. The verifier gets no clear text, so getClearText can only
     * equal TEXT if the signature carries the text itself.
     */
    private static void signsAndVerifies(GenericAbstractKeyStoreComponent keyStore, Certificate certificate) throws Exception {
        assertEquals(certificate, keyStore.getDigitalCertificate());
        PKCS7SignComponent signer = new PKCS7SignComponent(TestPki.LOGGER);
        signer.setSignKeyStore(keyStore);
        signer.setClearText(TEXT);
        signer.sign();
        CMSVerifyComponent verifier = new CMSVerifyComponent(TestPki.LOGGER);
        verifier.setSign(signer.getSign());
        verifier.verify();
        assertArrayEquals(TEXT, verifier.getClearText());
        assertEquals(certificate, verifier.getAssociatedCertificates().get(0).getCertificate());
    }

    /** A fresh SoftHSM2 token under target/, at the SOFTHSM2_CONF the build sets, holding the key store's key and certificate. */
    private static String softHsmTokenWith(KEYPAIRKeyStoreComponent source) throws Exception {
        Path tokens = Paths.get("target", "softhsm", "tokens").toAbsolutePath();
        if (Files.exists(tokens)) {
            try (Stream<Path> old = Files.walk(tokens)) {
                // Reverse order puts each file before the folder that holds it, so every folder is
                // empty when File.delete reaches it; a non-empty folder would fail to delete and
                // old tokens would remain.
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(tokens);
        // Points SoftHSM at the fresh folder through the file named by SOFTHSM2_CONF; if that
        // variable is unset, Paths.get receives null and throws before any token exists.
        Files.writeString(Paths.get(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
        // Initializes a token in the first free slot with label prueba and both PINs; error output
        // is merged into standard output so one stream holds all of the tool's messages.
        Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "prueba", "--pin", PIN, "--so-pin", "5678")
                .redirectErrorStream(true).start();
        // A nonzero exit code fails the test, and the tool's output becomes the message that shows
        // why.
        assertEquals(0, init.waitFor(), new String(init.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        PKCS11JKSKeyStoreComponent info = new PKCS11JKSKeyStoreComponent(TestPki.LOGGER);
        // The first path does not exist, so this call also shows that getKeyStoreInfo moves past a
        // library it cannot load and still lists the next one's tokens, each as a table keyed by
        // label, library, serialNumber and slot.
        Vector<Hashtable<String, String>> slots = info.getKeyStoreInfo(new Vector<>(List.of("/no/existe/libpkcs11.so", SOFTHSM)), null);
        // SoftHSM2 lists the new token and a free slot for the next one
        Hashtable<String, String> prueba = slots.stream().filter(token -> "prueba".equals(token.get("label"))).findFirst().orElseThrow();
        assertEquals(SOFTHSM, prueba.get("library"));
        assertEquals(16, prueba.get("serialNumber").length());
        String slot = prueba.get("slot");

        // SunPKCS11 reads a configuration string that starts with two dashes as inline settings
        // rather than as a file name; this separate instance is used only to write the key.
        Provider setup = Security.getProvider("SunPKCS11").configure("--name=preparacion\nlibrary=" + SOFTHSM + "\nslot=" + slot + "\n");
        KeyStore token = KeyStore.getInstance("PKCS11", setup);
        token.load(null, PIN.toCharArray());
        // No per-entry password is passed, because access comes from the PIN login made by load;
        // the alias is the one the component must later report first.
        token.setKeyEntry(TestPki.ALIAS, source.getKeyStorePrivateKey(), null, source.getKeyStoreCertificateChain());
        ((AuthProvider) setup).logout();
        return slot;
    }

    /**
     * Aims a component at the SoftHSM slot. The attributes give a provider name, the library and
     * the slot, and the PIN comes through the callback rather than a password setter. Returning
     * the same instance as T lets one helper serve both the regular and the contingency component.
     */
    private static <T extends GenericAbstractKeyStoreComponent> T token(T keyStore, String slot, String pin) {
        Hashtable<String, String> attributes = new Hashtable<>();
        attributes.put("name", "token");
        attributes.put("library", SOFTHSM);
        attributes.put("slot", slot);
        keyStore.setKeyStoreAttributes(attributes);
        keyStore.setKeyStoreType("PKCS11");
        keyStore.setCallbackHandler(pin(pin));
        return keyStore;
    }

    @Test
    void pkcs11TokenOpensWithItsPinSignsAndLogsOut() throws Exception {
        KEYPAIRKeyStoreComponent source = TestPki.keyStore("Token");
        String slot = softHsmTokenWith(source);

        PKCS11JKSKeyStoreComponent keyStore = token(new PKCS11JKSKeyStoreComponent(TestPki.LOGGER), slot, PIN);
        keyStore.load();
        assertEquals(TestPki.ALIAS, keyStore.getFirstKeyStoreAlias());
        signsAndVerifies(keyStore, source.getDigitalCertificate());
        keyStore.logout();

        // A PIN the token refuses must reach the caller as BadPasswordException with the fixed
        // message.
        BadPasswordException error = assertThrows(BadPasswordException.class,
                () -> token(new PKCS11JKSKeyStoreComponent(TestPki.LOGGER), slot, "9999").load());
        assertEquals("Contrasena incorrecta para el key store PKCS11.", error.getMessage());

        // The contingency component must pass the same sign, verify and wrong-PIN checks on the
        // same slot.
        PKCS11JKSKeyStoreComponentContingency contingency = token(new PKCS11JKSKeyStoreComponentContingency(TestPki.LOGGER), slot, PIN);
        contingency.load();
        signsAndVerifies(contingency, source.getDigitalCertificate());
        contingency.logout();
        assertThrows(BadPasswordException.class, () -> token(new PKCS11JKSKeyStoreComponentContingency(TestPki.LOGGER), slot, "9999").load());
    }

    @Test
    void pkcs11WithoutAnyLibraryIsReported() {
        // With only a missing library in the list, getKeyStoreInfo must throw the
        // library-not-found exception, and its message must list the paths it tried.
        PKCS11JKSKeyStoreLibraryNotFoundException error = assertThrows(PKCS11JKSKeyStoreLibraryNotFoundException.class,
                () -> new PKCS11JKSKeyStoreComponent(TestPki.LOGGER).getKeyStoreInfo(new Vector<>(List.of("/no/existe/libpkcs11.so")), null));
        assertEquals("Ninguna libreria PKCS11 es valida. Librerias probadas: /no/existe/libpkcs11.so -  Errores: ", error.getMessage());
    }

    @Test
    void lunaPartitionServesBothComponentsAndTheCipher() throws Exception {
        KEYPAIRKeyStoreComponent source = TestPki.keyStore("HSM");
        KeyStore partition = KeyStore.getInstance("Luna", new LunaProvider());
        // The stream carries the slot selector, which matches the slot number 1 given to
        // HSMLuna7_3KeyStoreComponent below; the password is the partition login.
        partition.load(new ByteArrayInputStream("slot:1".getBytes(StandardCharsets.US_ASCII)), TestPki.PASSWORD.toCharArray());
        partition.setKeyEntry(TestPki.ALIAS, source.getKeyStorePrivateKey(), TestPki.PASSWORD.toCharArray(), source.getKeyStoreCertificateChain());

        HSMLuna7_3KeyStoreComponent bySlot = new HSMLuna7_3KeyStoreComponent(TestPki.LOGGER, 1);
        bySlot.setKeyStorePassword(TestPki.PASSWORD);
        bySlot.load();
        assertEquals(source.getKeyStorePrivateKey(), bySlot.getKeyStorePrivateKey());
        signsAndVerifies(bySlot, source.getDigitalCertificate());

        HSMLunaJKSKeyStoreComponent byLogin = new HSMLunaJKSKeyStoreComponent(TestPki.LOGGER);
        byLogin.setKeyStoreType("Luna");
        byLogin.setKeyStorePassword(TestPki.PASSWORD);
        byLogin.load();
        assertEquals(source.getKeyStorePrivateKey(), byLogin.getKeyStorePrivateKey());
        assertEquals(source.getDigitalCertificate(), byLogin.getDigitalCertificate());

        // The cipher gets the certificate as PEM and the logged-in key store. The test expects
        // encrypt then decrypt to return TEXT unchanged, so decrypt must reach the partition's
        // private key while byLogin is still logged in.
        AsymmetricCipherManagementLunaHSM cipher = new AsymmetricCipherManagementLunaHSM(TestPki.LOGGER, AsymmetricCipherManagement._ALGORITHM_AES128_CBC);
        cipher.setKeys(List.of(TestPki.pem(source.getDigitalCertificate())));
        cipher.setKeyStore(byLogin);
        assertArrayEquals(TEXT, cipher.decrypt(cipher.encrypt(TEXT)));
        byLogin.logout();

        HSMLunaJKSKeyStoreComponent unknown = new HSMLunaJKSKeyStoreComponent(TestPki.LOGGER);
        // A type the provider does not know must make load throw HSMLunaJKSKeyStoreException
        // naming that type.
        unknown.setKeyStoreType("NoExiste");
        unknown.setKeyStorePassword(TestPki.PASSWORD);
        HSMLunaJKSKeyStoreException error = assertThrows(HSMLunaJKSKeyStoreException.class, unknown::load);
        assertEquals("No fue posible cargar el key store NoExiste del HSM Luna.", error.getMessage());
    }

    @Test
    void windowsStoreGivesBackTheEntryPutInIt() throws Exception {
        // The host's part: Windows' JDK registers SunMSCAPI and the user's store holds the entry
        Security.addProvider(new SunMSCAPI());
        KEYPAIRKeyStoreComponent source = TestPki.keyStore("Windows");
        KeyStore store = KeyStore.getInstance("Windows-MY");
        store.load(null, null);
        // The user's store can hold other entries, so after load the component is told this alias
        // with setCurrentAlias.
        store.setKeyEntry("windows", source.getKeyStorePrivateKey(), null, source.getKeyStoreCertificateChain());

        MicrosoftKSKeyStoreComponent keyStore = new MicrosoftKSKeyStoreComponent(TestPki.LOGGER);
        keyStore.setKeyStoreType("Windows-MY");
        keyStore.load();
        keyStore.setCurrentAlias("windows");
        assertEquals(source.getKeyStorePrivateKey(), keyStore.getKeyStorePrivateKey());
        signsAndVerifies(keyStore, source.getDigitalCertificate());

        MicrosoftKSKeyStoreComponent unknown = new MicrosoftKSKeyStoreComponent(TestPki.LOGGER);
        unknown.setKeyStoreType("Windows-NADA");
        MicrosoftKSKeyStoreException error = assertThrows(MicrosoftKSKeyStoreException.class, unknown::load);
        assertEquals("Tipo de key store de Microsoft no disponible.", error.getMessage());
    }
}
