/*
 * Loads a PKCS#11 token keystore the same way as the main component, through a SunPKCS11 provider
 * built from keyStoreAttributes, but with no retry: each failure maps straight to a typed
 * exception. logout only logs out of the provider, leaves it registered, and rethrows any failure.
 * getKeyStoreInfo lists no slots.
 */
package co.com.sc.pki.keystore.common.implementations.pkcs11jks.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.keystore.common.implementations.pkcs11jks.exception.PKCS11JKSKeyStoreException;
import co.com.sc.pki.keystore.core.GenericAbstractKeyStoreComponent;
import co.com.sc.pki.keystore.exception.ActionCanceledByUserException;
import co.com.sc.pki.keystore.exception.BadPKCS11LibraryPathException;
import co.com.sc.pki.keystore.exception.BadPasswordException;
import co.com.sc.pki.keystore.exception.PinBlockedException;
import co.com.sc.pki.keystore.exception.TokenNotFoundException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import sun.security.pkcs11.SunPKCS11;

public class PKCS11JKSKeyStoreComponentContingency extends GenericAbstractKeyStoreComponent {

    /**
     * Searched for in a login failure's stack trace text; if found, the failure becomes
     * PinBlockedException.
     */
    private final String _PIN_BLOCKED = "CKR_PIN_LOCKED";

    private final String _SLOT_ID_INVALID = "CKR_SLOT_ID_INVALID";

    /**
     * A PIN length outside the allowed range is reported as BadPasswordException, the same as a
     * failed login.
     */
    private final String _PIN_LEN_RANGE = "CKR_PIN_LEN_RANGE";

    public PKCS11JKSKeyStoreComponentContingency(SCLogger keyStoreLogger) {
        super(keyStoreLogger);
    }

    @Override
    public void load()
            throws SCGenericException {
        String currentKey = null;
        String currentValue = null;
        // Config text with one key=value line per attribute, in Hashtable enumeration order,
        // passed after "--" as inline text.
        String pkcs11Config = "";
        try {
            Enumeration<String> keys = keyStoreAttributes.keys();
            while (keys.hasMoreElements()) {
                // Obtiene las llaves y sus valores
                currentKey = keys.nextElement();
                currentValue = keyStoreAttributes.get(currentKey);
                pkcs11Config += currentKey + "=" + currentValue
                        + System.getProperty("line.separator");
            }
            Provider provider = new SunPKCS11().configure(
                    "--" + pkcs11Config);
            // A provider of the same name is replaced and placed first.
            if (Security.getProvider(provider.getName()) == null) {
                Security.addProvider(provider);
            } else {
                Security.removeProvider(provider.getName());
                Security.insertProviderAt(provider, 1);
            }
            KeyStore.Builder ksBuilder = KeyStore.Builder.newInstance(keyStoreType, provider,
                    new KeyStore.CallbackHandlerProtection(callbackHandler));
            keyStore = ksBuilder.getKeyStore();
        } catch (KeyStoreException e) {
            // The builder wraps the load's error, which may carry no cause of its own
            Class<?> causeClass = (e.getCause() == null || e.getCause().getCause() == null) ? null
                    : e.getCause().getCause().getClass();
            // Causes are matched by exact class, so only a plain LoginException reaches the next
            // branch.
            if (FailedLoginException.class.equals(causeClass)) {
                throw new BadPasswordException("4", e,
                        new String[] { keyStoreType }, keyStoreLogger);
            } else if (LoginException.class.equals(causeClass)) {
                // Built only so its stack trace text can be searched for markers; it is not
                // thrown.
                SCGenericException currentException = new PKCS11JKSKeyStoreException(
                        "0", e, null, keyStoreLogger);
                if (currentException.getFullStackTrace().indexOf(_PIN_BLOCKED) != -1) {
                    throw new PinBlockedException("10", e,
                            new String[] { keyStoreType }, keyStoreLogger);
                } else if (currentException.getFullStackTrace().indexOf(
                        _PIN_LEN_RANGE) != -1) {
                    throw new BadPasswordException("4", e,
                            new String[] { keyStoreType }, keyStoreLogger);
                } else {
                    // There is no general-error case here, so any other login failure, including
                    // one carrying CKR_GENERAL_ERROR, is reported as canceled by the user.
                    throw new ActionCanceledByUserException("9", e,
                            new String[] { keyStoreType }, keyStoreLogger);
                }
            } else {
                // Every other cause, including a null cause or NoSuchAlgorithmException, is
                // reported as a missing token.
                throw new TokenNotFoundException("8", e,
                        new String[] { pkcs11Config }, keyStoreLogger);
            }
        } catch (ProviderException e) {
            SCGenericException currentException = new PKCS11JKSKeyStoreException(
                    "0", e, null, keyStoreLogger);
            if (currentException.getFullStackTrace().indexOf(_SLOT_ID_INVALID) != -1) {
                throw new TokenNotFoundException("8", e,
                        new String[] { pkcs11Config }, keyStoreLogger);
            } else {
                throw new BadPKCS11LibraryPathException("11", e,
                        new String[] { pkcs11Config }, keyStoreLogger);
            }
        } catch (Exception e) {
            // Any other exception is rethrown at once as code "0", with no logout or retry.
            throw new PKCS11JKSKeyStoreException("0", e, null, keyStoreLogger);
        }
    }

    @Override
    public void logout()
            throws SCGenericException {
        // A null keyStore or a provider that is not SunPKCS11 raises a runtime exception here,
        // which is rethrown as code "0".
        try {
            ((SunPKCS11) keyStore.getProvider()).logout();
        } catch (LoginException e) {
            throw new PKCS11JKSKeyStoreException("1", e, null, keyStoreLogger);
        } catch (Exception e) {
            throw new PKCS11JKSKeyStoreException("0", e, null, keyStoreLogger);
        }
    }

    @Override
    public Vector<Hashtable<String, String>> getKeyStoreInfo(
            Vector<String> keyStoreAccessLibrary,
            Vector<String> keyStoreAccessLibrariesToIgnore)
            throws SCGenericException {
        // Returns null rather than an empty vector, whatever the arguments.
        return null;
    }

}
