/*
 * Stand-in for the Luna HSM client's JCA provider (com.chrysalisits.crypto.LunaJCAProvider, Luna client jar).
 * There is no HSM here: it serves the same in-memory "Luna" key store as LunaProvider, opened with
 * load(null, null) after LunaTokenManager.Login. A deployment uses the real Luna client jars.
 */
package com.chrysalisits.crypto;

import java.security.Provider;

import com.safenetinc.luna.provider.LunaKeyStore;

public class LunaJCAProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public LunaJCAProvider() {
        super("LunaJCAProvider", "7.3", "Stand-in for the Luna HSM JCA provider: in-memory partitions");
        put("KeyStore.Luna", LunaKeyStore.class.getName());
    }
}
