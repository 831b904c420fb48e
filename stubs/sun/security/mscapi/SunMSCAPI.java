/*
 * Stand-in for the Windows JDK's SunMSCAPI provider, which serves the Windows certificate store as the
 * "Windows-MY" key store. There is no Windows here: the store is kept in memory for the life of the JVM
 * (WindowsMyKeyStore), and whoever plays the host registers this provider. On Windows the JDK serves the real one.
 */
package sun.security.mscapi;

import java.security.Provider;

public final class SunMSCAPI extends Provider {

    private static final long serialVersionUID = 1L;

    public SunMSCAPI() {
        super("SunMSCAPI", "17", "Stand-in for the Windows certificate store: in memory");
        // Only Windows-MY is served here; the JDK provider also serves Windows-ROOT, RSA
        // signatures and ciphers.
        put("KeyStore.Windows-MY", WindowsMyKeyStore.class.getName());
    }
}
