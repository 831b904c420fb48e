/*
 * Stand-in for the Luna HSM partitions behind the "Luna" key store type. Each slot is a key store kept in memory
 * for the life of the JVM, as a partition keeps its objects. load("slot:N") opens slot N; load(null) opens the
 * slot that LunaTokenManager logged in to.
 */
package com.safenetinc.luna.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.chrysalisits.crypto.LunaTokenManager;

public class LunaKeyStore extends KeyStoreSpi {

    static final Map<Integer, KeyStore> SLOTS = new ConcurrentHashMap<>();

    private KeyStore partition;

    static KeyStore slot(final int slot) {
        // Any slot number opens here: the first call creates an empty in-memory PKCS12 store for
        // it, and later calls share that store. A real HSM's partitions exist before any client
        // touches them.
        return SLOTS.computeIfAbsent(slot, n -> {
            try {
                final KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(null, null);
                return keyStore;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static int getNumberOfSlots() {
        // Counts only the slots touched so far in this JVM, so it is zero before the first load,
        // unlike an HSM, which reports its configured slots.
        return SLOTS.size();
    }

    public static boolean isSlotPresent(final int slot) {
        return SLOTS.containsKey(slot);
    }

    public static int getObjectCount() {
        int count = 0;
        for (KeyStore keyStore : SLOTS.values()) {
            count += call(keyStore::size);
        }
        return count;
    }

    @Override
    public void engineLoad(final InputStream stream, final char[] password) throws IOException {
        if (stream == null) {
            final LunaTokenManager tokenManager = LunaTokenManager.getInstance();
            if (!tokenManager.isLoggedIn()) {
                throw new IOException("Not logged in to the HSM partition");
            }
            partition = slot(tokenManager.getSlot());
            return;
        }
        final String slot = new String(stream.readAllBytes(), StandardCharsets.US_ASCII).trim();
        if (!slot.startsWith("slot:")) {
            throw new IOException("Expected slot:N, got " + slot);
        }
        partition = slot(Integer.parseInt(slot.substring(5).trim()));
    }

    @Override
    public void engineStore(final OutputStream stream, final char[] password) {
        // A partition keeps its objects itself
    }

    @Override
    public Key engineGetKey(final String alias, final char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return partition.getKey(alias, password);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(final String alias) {
        return call(() -> partition.getCertificateChain(alias));
    }

    @Override
    public Certificate engineGetCertificate(final String alias) {
        return call(() -> partition.getCertificate(alias));
    }

    @Override
    public Date engineGetCreationDate(final String alias) {
        return call(() -> partition.getCreationDate(alias));
    }

    @Override
    public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain)
            throws KeyStoreException {
        partition.setKeyEntry(alias, key, password, chain);
    }

    @Override
    public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) throws KeyStoreException {
        partition.setKeyEntry(alias, key, chain);
    }

    @Override
    public void engineSetCertificateEntry(final String alias, final Certificate cert) throws KeyStoreException {
        partition.setCertificateEntry(alias, cert);
    }

    @Override
    public void engineDeleteEntry(final String alias) throws KeyStoreException {
        partition.deleteEntry(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return call(() -> partition.aliases());
    }

    @Override
    public boolean engineContainsAlias(final String alias) {
        return call(() -> partition.containsAlias(alias));
    }

    @Override
    public int engineSize() {
        return call(() -> partition.size());
    }

    @Override
    public boolean engineIsKeyEntry(final String alias) {
        return call(() -> partition.isKeyEntry(alias));
    }

    @Override
    public boolean engineIsCertificateEntry(final String alias) {
        return call(() -> partition.isCertificateEntry(alias));
    }

    @Override
    public String engineGetCertificateAlias(final Certificate cert) {
        return call(() -> partition.getCertificateAlias(cert));
    }

    private interface PartitionCall<T> {
        T run() throws KeyStoreException;
    }

    private static <T> T call(final PartitionCall<T> call) {
        try {
            return call.run();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }
}
