/*
 * Loads a PKCS#11 token keystore through a SunPKCS11 provider built from the keyStoreAttributes
 * table, and turns each kind of failure into a specific typed exception. A general token error, or
 * any unexpected exception, makes load log out and call itself once more; the retry field stops it
 * from going deeper. logout logs out of the provider and then removes every registered provider
 * whose name contains "PKCS11". getKeyStoreInfo lists the tokens: libraryPkcs11Verify picks a
 * library path, getPKSC11 obtains a PKCS11 wrapper by reflection, and filterSlots reads the token
 * info of each slot.
 */
package co.com.sc.pki.keystore.common.implementations.pkcs11jks.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.pki.keystore.common.implementations.pkcs11jks.exception.PKCS11JKSKeyStoreException;
import co.com.sc.pki.keystore.common.implementations.pkcs11jks.exception.PKCS11JKSKeyStoreLibraryNotFoundException;
import co.com.sc.pki.keystore.core.GenericAbstractKeyStoreComponent;
import co.com.sc.pki.keystore.exception.ActionCanceledByUserException;
import co.com.sc.pki.keystore.exception.BadPKCS11LibraryPathException;
import co.com.sc.pki.keystore.exception.BadPasswordException;
import co.com.sc.pki.keystore.exception.PinBlockedException;
import co.com.sc.pki.keystore.exception.TokenNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import org.apache.commons.io.IOUtils;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class PKCS11JKSKeyStoreComponent extends GenericAbstractKeyStoreComponent {

    /**
     * Searched for in the full stack trace text of a login failure; if it is found, the failure
     * becomes PinBlockedException.
     */
    private final String _PIN_BLOCKED = "CKR_PIN_LOCKED";

    /**
     * If this marker is in a ProviderException's trace, the error becomes TokenNotFoundException
     * instead of BadPKCS11LibraryPathException.
     */
    private final String _SLOT_ID_INVALID = "CKR_SLOT_ID_INVALID";

    /**
     * A PIN length outside the allowed range is reported like a failed login, as
     * BadPasswordException with code "4".
     */
    private final String _PIN_LEN_RANGE = "CKR_PIN_LEN_RANGE";

    /**
     * If a login failure's trace contains this marker, load logs out and retries once instead of
     * throwing at once.
     */
    private final String _CKR_GENERAL_ERROR = "CKR_GENERAL_ERROR";

    /**
     * Name of the static factory on PKCS11 that is looked up by reflection, first with four
     * parameters and then with three.
     */
    private static final String _PKCS11_INSTANTIATE_METHOD = "getInstance";

    /**
     * Second String argument passed only to the four-parameter factory.
     */
    private static final String _PKCS11_PARAM_JAVA6 = "C_GetFunctionList";

    /**
     * Compared with PKCS11Exception.getErrorCode() in filterSlots; only on this code is a slot's
     * token info read a second time.
     */
    private static final long CKR_DEVICE_ERROR_CODE = 0x30l;

    private final String _LIBRARY_PKC11_NOT_FOUND = "Libreria PKCS11 no encontrada.";

    /**
     * Reflective handles cached on first use by getPKSC11 and reused by later calls on the same
     * instance.
     */
    private Method pkcs11MethodJ6 = null;

    private Method pkcs11MethodJ5 = null;

    /**
     * True only while load is running its nested retry; a second failure in that state throws, so
     * each outer call retries at most once, and the finally blocks reset it.
     */
    private Boolean retry = false;

    public PKCS11JKSKeyStoreComponent(SCLogger keyStoreLogger) {
        super(keyStoreLogger);
    }

    @Override
    public void load()
            throws SCGenericException {
        String currentKey = null;
        String currentValue = null;
        // One key=value line per attribute, in Hashtable enumeration order; for example,
        // attributes name=T and library=/x/lib.so give "name=T" and "library=/x/lib.so" on
        // separate lines, in either order.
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
            // The leading "--" makes configure read the rest as inline configuration text rather
            // than as a file path.
            Provider provider = new SunPKCS11().configure(
                    "--" + pkcs11Config);
            // A provider of the same name is replaced and placed first, so the new configuration
            // is the one in force.
            if (Security.getProvider(provider.getName()) == null) {
                Security.addProvider(provider);
            } else {
                Security.removeProvider(provider.getName());
                Security.insertProviderAt(provider, 1);
            }
            // The builder logs in with the PIN obtained through callbackHandler, and login and
            // load errors reach this code as KeyStoreException.
            KeyStore.Builder ksBuilder = KeyStore.Builder.newInstance(keyStoreType, provider,
                    new KeyStore.CallbackHandlerProtection(callbackHandler));
            keyStore = ksBuilder.getKeyStore();
        } catch (KeyStoreException e) {
            // The builder wraps the load's error, which may carry no cause of its own
            Class<?> causeClass = (e.getCause() == null || e.getCause().getCause() == null) ? null
                    : e.getCause().getCause().getClass();
            // Causes are matched by exact class, so only a plain LoginException reaches the next
            // branch; any other subclass falls through to TokenNotFoundException.
            if (FailedLoginException.class.equals(causeClass)) {
                throw new BadPasswordException("4", e,
                        new String[] { keyStoreType }, keyStoreLogger);
            } else if (LoginException.class.equals(causeClass)) {
                // Built only so its full stack trace text can be searched for the PKCS#11 markers;
                // it is not thrown.
                SCGenericException currentException = new PKCS11JKSKeyStoreException(
                        "0", e, null, keyStoreLogger);
                if (currentException.getFullStackTrace().indexOf(_PIN_BLOCKED) != -1) {
                    throw new PinBlockedException("10", e,
                            new String[] { keyStoreType }, keyStoreLogger);
                } else if (currentException.getFullStackTrace().indexOf(
                        _PIN_LEN_RANGE) != -1) {
                    throw new BadPasswordException("4", e,
                            new String[] { keyStoreType }, keyStoreLogger);
                } else if (currentException.getFullStackTrace().indexOf(
                        _CKR_GENERAL_ERROR) != -1) {
                    // On the nested attempt, a repeated general error ends with code "0"; on the
                    // first attempt, load logs out and runs again.
                    if (retry) {
                        keyStoreLogger
                                .info("Reintento fallido de firma digital.");
                        throw new PKCS11JKSKeyStoreException("0", e,
                                new String[] { keyStoreType }, keyStoreLogger);
                    } else {
                        keyStoreLogger
                                .info("Reintendo el proceso de firma digital.");
                        retry = true;
                        // Removes the PKCS11 providers and never throws, so the nested load starts
                        // by registering a fresh provider.
                        logout();
                        try {
                            load();
                        } finally {
                            retry = false;
                        }
                    }
                } else {
                    // A login failure with none of the known markers is reported as canceled by
                    // the user.
                    throw new ActionCanceledByUserException("9", e,
                            new String[] { keyStoreType }, keyStoreLogger);
                }
            } else if (NoSuchAlgorithmException.class.equals(causeClass)) {
                String osVersionData = null;
                try {
                    // Reads the JVM's data model property (for example "32" or "64"); if the read
                    // fails, the exception message is used in its place, and either value goes
                    // into the exception arguments along with the config text.
                    osVersionData = System.getProperty("sun.arch.data.model");
                } catch (Exception e1) {
                    osVersionData = "Desconocida: " + e1.getMessage();
                }
                throw new PKCS11JKSKeyStoreException("6", e, new String[] {
                        osVersionData, pkcs11Config }, keyStoreLogger);
            } else {
                // A null cause, or any cause not matched above, is reported as a missing token
                // together with the config text.
                throw new TokenNotFoundException("8", e,
                        new String[] { pkcs11Config }, keyStoreLogger);
            }
        }
        // Error generado cuando se ingresa una ruta para la librería del
        // PKCS11 que no es válida
        catch (ProviderException e) {
            SCGenericException currentException = new PKCS11JKSKeyStoreException(
                    "0", e, null, keyStoreLogger);
            // The marker means the library loaded but the slot named in the config does not exist.
            if (currentException.getFullStackTrace().indexOf(_SLOT_ID_INVALID) != -1) {
                throw new TokenNotFoundException("8", e,
                        new String[] { pkcs11Config }, keyStoreLogger);
            } else {
                throw new BadPKCS11LibraryPathException("11", e,
                        new String[] { pkcs11Config }, keyStoreLogger);
            }
        } catch (Exception e) {
            // Any other exception gets the same single logout-and-reload retry as the
            // general-error case.
            if (retry) {
                keyStoreLogger.info("Reintento fallido de firma digital.");
                throw new PKCS11JKSKeyStoreException("0", e, null,
                        keyStoreLogger);
            } else {
                keyStoreLogger.info("Reintendo el proceso de firma digital.");
                retry = true;
                logout();
                try {
                    load();
                } finally {
                    retry = false;
                }
            }
        }
    }

    @Override
    public void logout()
            throws SCGenericException {
        try {
            // The cast assumes a SunPKCS11 provider; a ClassCastException or a failing logout is
            // caught below.
            if (keyStore != null && super.getKeyStore().getProvider() != null) {
                ((SunPKCS11) keyStore.getProvider()).logout();
                Security.removeProvider(keyStore.getProvider().getName());
            }
            // Security.getProviders() returns an array, so removing providers inside the loop does
            // not disturb the iteration; this also removes providers registered by earlier loads.
            for (Provider p : Security.getProviders()) {
                String pName = p.getName();
                if (pName.contains("PKCS11")) {
                    keyStoreLogger.info("Removiendo el provedor de seguridad "
                            + pName);
                    Security.removeProvider(pName);
                }
            }
        } catch (LoginException e) {
            // Both exceptions are only constructed, not thrown, so logout always returns normally,
            // and load depends on that before its retry.
            new PKCS11JKSKeyStoreException("1", e, null, keyStoreLogger);
        }
        // Otro tipo de excepciones
        catch (Exception e) {
            new PKCS11JKSKeyStoreException("0", e, null, keyStoreLogger);
        }
    }

    /**
     * Returns one table per readable token, taken from the first usable library in
     * keyStoreAccessLibrary.
     */
    @SuppressWarnings("unused")
    @Override
    public Vector<Hashtable<String, String>> getKeyStoreInfo(
            Vector<String> keyStoreAccessLibrary,
            Vector<String> keyStoreAccessLibrariesToIgnore)
            throws SCGenericException {
        long[] slots = null;
        Vector<Hashtable<String, String>> filteredSlots = new Vector<Hashtable<String, String>>();

        // Identifica y Retorna una libreria valida para comunicarse con los
        // datos de las ranuras.
        String validatedLibrary = libraryPkcs11Verify(keyStoreAccessLibrary,
                keyStoreAccessLibrariesToIgnore);

        CK_C_INITIALIZE_ARGS ckCInitializeArgs = new CK_C_INITIALIZE_ARGS();
        // CKF_OS_LOCKING_OK lets the native library use operating-system locking for concurrent
        // calls.
        ckCInitializeArgs.flags = PKCS11Constants.CKF_OS_LOCKING_OK;

        PKCS11 pkcs11 = getPKSC11(validatedLibrary, ckCInitializeArgs);
        // A null wrapper leaves the result as an empty vector instead of raising an error.
        if (pkcs11 != null) {
            try {
                // Passing true asks only for slots that have a token present.
                slots = pkcs11.C_GetSlotList(true);
                filteredSlots = filterSlots(pkcs11, slots, validatedLibrary);
            } catch (Exception e) {
                throw new PKCS11JKSKeyStoreException("4", e, null,
                        keyStoreLogger);
            }
        }
        return filteredSlots;
    }

    /**
     * Se verifica cada una de las librerías de acceso para el dispositivo (debe
     * estar estar configurado por el proveedor).<br>
     * 
     * @param keyStoreAccessLibrary
     * @param keyStoreAccessLibrariesToIgnore
     * @return Devuelve la ruta de una librería válida para comunicación con el
     *         dispositivo.
     * @throws SCGenericException 
     */
    private String libraryPkcs11Verify(Vector<String> keyStoreAccessLibrary,
            Vector<String> keyStoreAccessLibrariesToIgnore)
            throws SCGenericException {
        // Two error-report lists: paths that do not exist, and existing paths that were skipped
        // because they are on the ignore list.
        String currentTestedLibrarties = "";
        String foundLibrariesButErrors = "";
        String returnLibrary = null;
        File currentFileSource = null;
        File currentFileTarget = null;

        // A null ignore list is treated as empty.
        if (keyStoreAccessLibrariesToIgnore == null) {
            keyStoreAccessLibrariesToIgnore = new Vector<String>();
        }
        // The order of keyStoreAccessLibrary is the priority: the first existing path that is not
        // ignored ends the loop.
        for (String currentLibrary : keyStoreAccessLibrary) {
            // Verifica si archivo existe o no en estas rutas definidas para la
            // librería PKCS11
            if (new File(currentLibrary).exists()) {
                // Verifica si la librería no se encuentra dentro de las
                // librerías ya validadas y se debe ignorar
                if (!keyStoreAccessLibrariesToIgnore.contains(currentLibrary)) {
                    // Si se identifica dentro de la ruta de acceso a la
                    // librería un paréntesis, indica que la librería debe
                    // copiarse a la ruta principal del usuario.
                    if (currentLibrary.indexOf("(") != -1	&& currentLibrary.indexOf(")") != -1) {
                        // A path with both "(" and ")" is copied into user.home under the same
                        // file name; for example, "C:/Program Files (x86)/v/lib.dll" becomes
                        // user.home + "/lib.dll".
                        currentFileSource = new File(currentLibrary);
                        currentFileTarget = new File(System
                                .getProperty("user.home")
                                + "/"
                                + currentFileSource.getName());
                        // Se debe copiar la librería del source hacia el
                        // target
                        if (copyLibrary(currentFileSource, currentFileTarget)) {
                            // Si la librería no se encuentra en las librerías a
                            // ignorar, debe retornarse para efectos de utilizar
                            // por los métodos.
                            if (!keyStoreAccessLibrariesToIgnore
                                    .contains(currentFileTarget
                                            .getAbsolutePath())) {
                                returnLibrary = currentFileTarget
                                        .getAbsolutePath();
                                break;
                            } else {
                                // The copy is on the ignore list, so the original path is returned
                                // instead.
                                returnLibrary = currentLibrary;
                                break;
                            }
                        } else {
                            // The copy failed, so the original path is used.
                            returnLibrary = currentLibrary;
                            break;
                        }
                    } else {
                        returnLibrary = currentLibrary;
                        break;
                    }
                } else {
                    foundLibrariesButErrors += currentLibrary + " - ";
                }
            } else {
                currentTestedLibrarties += currentLibrary + " - ";
            }
        }

        // Indica que ninguna de las librerías suministradas por el consumidor
        // es válida o se encuentras dentro de las librerías a ignorar
        if (returnLibrary == null) {
            // Every entry in both lists is followed by " - ", and the two lists go in as separate
            // arguments.
            throw new PKCS11JKSKeyStoreLibraryNotFoundException(
                    "5",
                    new Exception(_LIBRARY_PKC11_NOT_FOUND),
                    new String[] { currentTestedLibrarties,
                            foundLibrariesButErrors }, keyStoreLogger);
        }
        return returnLibrary;
    }

    private boolean copyLibrary(File currentFileSource, File currentFileTarget) {
        // An existing target counts as success without comparing contents, so it is never
        // overwritten.
        boolean result = true;
        InputStream inStream = null;
        OutputStream outStream = null;
        if (!currentFileTarget.exists()) {
            try {

                inStream = new FileInputStream(currentFileSource);
                outStream = new FileOutputStream(currentFileTarget);

                // Copies in 1 KB chunks; read returns -1 at end of file, which ends the loop.
                byte[] buffer = new byte[1024];

                int length;
                // copy the file content in bytes
                while ((length = inStream.read(buffer)) > 0) {

                    outStream.write(buffer, 0, length);

                }

                // On this path the streams are closed here; any exception goes to the catch block
                // instead.
                inStream.close();
                outStream.close();
            } catch (Exception e) {
                result = false;
                IOUtils.closeQuietly(inStream);
                IOUtils.closeQuietly(outStream);
                // A partial copy would be taken for the library by the next call
                currentFileTarget.delete();
            }
        }
        return result;
    }

    /**
     * Obtiene el objeto de conexión (pkcs11) hacia el Token
     * 
     * @param libname
     * @param args
     * @return
     * @throws SCGenericException 
     */
    private PKCS11 getPKSC11(String libname, CK_C_INITIALIZE_ARGS args)
            throws SCGenericException {
        PKCS11 pkcs11 = null;
        SCGenericException processException = null;
        try {
            // Looked up only when neither handle is cached; if the four-parameter lookup failed
            // earlier, later calls skip it and go straight to the three-parameter factory.
            if (pkcs11MethodJ6 == null && pkcs11MethodJ5 == null) {
                pkcs11MethodJ6 = PKCS11.class.getMethod(
                        _PKCS11_INSTANTIATE_METHOD, String.class, String.class,
                        CK_C_INITIALIZE_ARGS.class, boolean.class);
            }

            if (pkcs11MethodJ6 != null) {
                Object res = pkcs11MethodJ6.invoke(null, libname,
                        _PKCS11_PARAM_JAVA6, args, false);
                if (res != null && res instanceof PKCS11) {
                    pkcs11 = (PKCS11) res;
                }
            }
        } catch (Exception e) {
            // Kept rather than thrown, so that the three-parameter fallback still runs.
            processException = new PKCS11JKSKeyStoreException("2", e, null,
                    keyStoreLogger);
        }

        // Also reached when the four-parameter call returned null or something that is not a
        // PKCS11.
        if (pkcs11 == null) {
            try {
                /**
                 * En este punto el sistema utiliza Java 5
                 */
                if (pkcs11MethodJ5 == null)
                    pkcs11MethodJ5 = PKCS11.class.getMethod(
                            _PKCS11_INSTANTIATE_METHOD, String.class,
                            CK_C_INITIALIZE_ARGS.class, boolean.class);
                if (pkcs11MethodJ5 != null) {
                    Object res = pkcs11MethodJ5.invoke(null, libname, args,
                            false);
                    if (res != null && res instanceof PKCS11) {
                        pkcs11 = (PKCS11) res;
                    }
                }
                // A successful fallback clears any error from the first attempt; for example, a
                // failed four-parameter lookup records code "2", then the three-parameter call
                // succeeds and the wrapper is returned.
                processException = null;
            } catch (Exception e) {
                processException = new PKCS11JKSKeyStoreException("3", e, null,
                        keyStoreLogger);
            }
        }
        if (processException == null) {
            return pkcs11;
        } else {
            // Only a failure of the fallback remains here, thrown as code "3".
            throw processException;
        }
    }

    /**
     * Luego de validada la librería PKCS11 se verifica todos los slots que
     * pueden ser accedidos.<br>
     * 
     * @param pkcs11
     * @param slots
     * @param validatedLibrary
     * @return
     */
    private Vector<Hashtable<String, String>> filterSlots(PKCS11 pkcs11,
            long[] slots, String validatedLibrary) {
        // Each table has the keys slot, label, serialNumber and library, with all values as
        // strings.
        Vector<Hashtable<String, String>> list = new Vector<Hashtable<String, String>>();
        if (slots != null) {
            for (int i = 0; i < slots.length; i++) {
                try {
                    Hashtable<String, String> hashTableTokenInfo = new Hashtable<String, String>();
                    CK_TOKEN_INFO tokenInfo = pkcs11
                            .C_GetTokenInfo(slots[i]);
                    hashTableTokenInfo.put("slot", Long.toString(slots[i]));
                    // The label and serial fields are padded with blanks, and trim removes the
                    // padding.
                    hashTableTokenInfo.put("label",
                            new String(tokenInfo.label).trim());
                    hashTableTokenInfo.put("serialNumber",
                            new String(tokenInfo.serialNumber).trim());
                    hashTableTokenInfo.put("library", validatedLibrary);
                    list.add(hashTableTokenInfo);
                } catch (PKCS11Exception ex) {
                    // Only this error code triggers a second read; if it succeeds, the entry is
                    // added with the label and serial untrimmed.
                    if(ex.getErrorCode()==CKR_DEVICE_ERROR_CODE){
                        try {
                            Hashtable<String, String> hashTableTokenInfo = new Hashtable<String, String>();
                            CK_TOKEN_INFO tokenInfo = pkcs11
                                    .C_GetTokenInfo(slots[i]);
                            hashTableTokenInfo.put("slot", Long.toString(slots[i]));
                            hashTableTokenInfo.put("label",
                                    new String(tokenInfo.label));
                            hashTableTokenInfo.put("serialNumber",
                                    new String(tokenInfo.serialNumber));
                            //Token probable no inicializado
                            list.add(hashTableTokenInfo);
                        } catch(Exception e){
                            //Omite cualquier error neto. Token Error Device.
                        }
                    }
                }catch (Exception e) {
                    //Omite cualquier error neto. Token Error otro.
                }
            }
        }
        // Empty when slots is null or when no slot could be read.
        return list;
    }

}
