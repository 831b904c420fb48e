/*
 * Runs one sign-and-verify round trip: a key store is set up and loaded, the signer uses it on the
 * bytes of a file, and only the resulting signature is handed to the verifier. The calls follow
 * that order: load, then sign, then getSign, then verify, then reading the signers and clear text.
 */
package co.com.sc.pki.examples;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Hashtable;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.certificatemanagement.core.ICertificateManagement;
import co.com.sc.pki.keystore.common.implementations.keys.core.KEYPAIRKeyStoreComponent;
import co.com.sc.pki.sign.common.implementations.cms.core.PKCS7SignComponent;
import co.com.sc.pki.verify.common.implementations.cms.core.CMSVerifyComponent;

/** Signs the file named on the command line with a new key store, verifies the signature and prints what it holds. */
public class SignExample {

    public static void main(String[] args) throws Exception {
        // Registers the Bouncy Castle provider with the JCA before any component is created.
        Security.addProvider(new BouncyCastleProvider());
        SCLogger logger = new SCLogger("example");

        KEYPAIRKeyStoreComponent keyStore = new KEYPAIRKeyStoreComponent(logger, 2048);
        Hashtable<String, String> attributes = new Hashtable<>();
        attributes.put("CN", "Ejemplo");
        attributes.put("O", "SC");
        keyStore.setKeyStoreAttributes(attributes);
        keyStore.setKeyStoreType("PKCS12");
        keyStore.setKeyStorePassword("changeit");
        keyStore.setCurrentAlias("firma");
        keyStore.load();

        PKCS7SignComponent signer = new PKCS7SignComponent(logger);
        signer.setSignKeyStore(keyStore);
        // Needs a file path as args[0], or this throws ArrayIndexOutOfBoundsException; the whole
        // file is read into memory.
        signer.setClearText(Files.readAllBytes(Paths.get(args[0])));
        signer.sign();

        CMSVerifyComponent verifier = new CMSVerifyComponent(logger);
        // The verifier gets no clear text, so the text printed at the end comes from the signature
        // alone.
        verifier.setSign(signer.getSign());
        verifier.verify();
        for (ICertificateManagement certificate : verifier.getAssociatedCertificates()) {
            System.out.println("Firmante: " + certificate.getCertificateSubject());
        }
        // The bytes are decoded as UTF-8, so any malformed sequences print as replacement
        // characters.
        System.out.println("Texto: " + new String(verifier.getClearText(), "UTF-8"));
    }
}
