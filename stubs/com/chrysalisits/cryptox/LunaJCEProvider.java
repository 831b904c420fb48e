/*
 * Stand-in for the Luna HSM client's JCE provider (com.chrysalisits.cryptox.LunaJCEProvider, Luna client jar).
 * There is no HSM here, and the library's ciphers name the "BC" provider, so it serves no algorithm of its own.
 * A deployment uses the real Luna client jars.
 */
package com.chrysalisits.cryptox;

import java.security.Provider;

public class LunaJCEProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public LunaJCEProvider() {
        super("LunaJCEProvider", "7.3", "Stand-in for the Luna HSM JCE provider");
    }
}
