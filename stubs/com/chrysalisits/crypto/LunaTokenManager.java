/*
 * Stand-in for the Luna HSM client's token manager (com.chrysalisits.crypto.LunaTokenManager, Luna client jar).
 * There is no HSM here: the slots are the in-memory partitions of the stand-in "Luna" key store, and Login
 * opens the session that a later KeyStore.load(null, null) uses. A deployment uses the real Luna client jars.
 */
package com.chrysalisits.crypto;

import com.safenetinc.luna.provider.LunaKeyStore;

public class LunaTokenManager {

    private static final int DEFAULT_SLOT = 1;
    private static final int MAX_OBJECT_COUNT = 1000;
    private static final LunaTokenManager INSTANCE = new LunaTokenManager();

    private boolean loggedIn;

    public static LunaTokenManager getInstance() {
        return INSTANCE;
    }

    public int GetNumberOfSlots() {
        return LunaKeyStore.getNumberOfSlots();
    }

    public boolean IsTokenPresent(final int slot) {
        return LunaKeyStore.isSlotPresent(slot);
    }

    public String GetTokenLabel(final int slot) {
        return "partition-" + slot;
    }

    /**
     * Any password logs in here; a real token rejects a wrong one.
     */
    public void Login(final String password) {
        loggedIn = true;
    }

    public void Logout() {
        loggedIn = false;
    }

    public int getCurrentObjectCount() {
        return LunaKeyStore.getObjectCount();
    }

    public int getMaxObjectCount() {
        return MAX_OBJECT_COUNT;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public int getSlot() {
        return DEFAULT_SLOT;
    }
}
