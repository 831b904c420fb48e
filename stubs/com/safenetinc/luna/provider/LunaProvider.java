/*
 * Stand-in for the Luna HSM client's JCA provider (com.safenetinc.luna.provider.LunaProvider, Luna client jar 7.x).
 * There is no HSM here: it serves the "Luna" key store from the in-memory partitions of LunaKeyStore.
 * A deployment uses the real Luna client jars instead; this folder is not packaged.
 */
package com.safenetinc.luna.provider;

import java.security.Provider;

public class LunaProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public LunaProvider() {
        super("LunaProvider", "7.3", "Stand-in for the Luna HSM provider: in-memory partitions");
        put("KeyStore.Luna", LunaKeyStore.class.getName());
    }
}
