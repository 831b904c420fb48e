/*
 * Stand-in for the Windows "MY" certificate store behind SunMSCAPI's "Windows-MY" key store: one store in memory
 * for the life of the JVM. As on Windows, the store keeps its keys itself: no password opens or guards an entry.
 */
package sun.security.mscapi;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WindowsMyKeyStore extends KeyStoreSpi {

    private static final class Entry {
        private final Key key;
        private final Certificate[] chain;
        private final Date created = new Date();

        private Entry(final Key key, final Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    private static final Map<String, Entry> STORE = new ConcurrentHashMap<>();

    @Override
    public Key engineGetKey(final String alias, final char[] password) {
        final Entry entry = STORE.get(alias);
        return entry == null ? null : entry.key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(final String alias) {
        final Entry entry = STORE.get(alias);
        return entry == null || entry.key == null ? null : entry.chain.clone();
    }

    @Override
    public Certificate engineGetCertificate(final String alias) {
        final Entry entry = STORE.get(alias);
        return entry == null ? null : entry.chain[0];
    }

    @Override
    public Date engineGetCreationDate(final String alias) {
        final Entry entry = STORE.get(alias);
        return entry == null ? null : entry.created;
    }

    @Override
    public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain) {
        // This stub stores any key object as given, whereas SunMSCAPI writes only RSA private keys
        // into the Windows store and refuses others with an UnsupportedOperationException.
        STORE.put(alias, new Entry(key, chain.clone()));
    }

    @Override
    public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) throws KeyStoreException {
        // Here an encoded key gives a KeyStoreException. SunMSCAPI refuses encoded keys too, but
        // with an UnsupportedOperationException.
        throw new KeyStoreException("Encoded keys are not supported by the Windows store");
    }

    @Override
    public void engineSetCertificateEntry(final String alias, final Certificate cert) {
        STORE.put(alias, new Entry(null, new Certificate[] { cert }));
    }

    @Override
    public void engineDeleteEntry(final String alias) {
        STORE.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(STORE.keySet());
    }

    @Override
    public boolean engineContainsAlias(final String alias) {
        return STORE.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return STORE.size();
    }

    @Override
    public boolean engineIsKeyEntry(final String alias) {
        final Entry entry = STORE.get(alias);
        return entry != null && entry.key != null;
    }

    @Override
    public boolean engineIsCertificateEntry(final String alias) {
        final Entry entry = STORE.get(alias);
        return entry != null && entry.key == null;
    }

    @Override
    public String engineGetCertificateAlias(final Certificate cert) {
        for (Map.Entry<String, Entry> entry : STORE.entrySet()) {
            if (entry.getValue().chain[0].equals(cert)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void engineStore(final OutputStream stream, final char[] password) {
        // The Windows store keeps its entries itself
    }

    @Override
    public void engineLoad(final InputStream stream, final char[] password) {
        // The Windows store is open for the current user
    }
}
