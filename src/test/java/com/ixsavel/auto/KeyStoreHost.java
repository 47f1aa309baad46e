/*
 * Registers a security provider named AndroidKeyStore for JVM tests, so code that asks for that
 * keystore type, or for AES key generation from that provider, gets working objects. Gen makes a
 * real 256-bit AES key with the JDK's own generator and files it under the alias from the
 * KeyGenParameterSpec, and Keys answers every lookup from the same map. KEYS is static, so keys
 * stay for the life of the JVM across tests. A generator must be initialised with a spec before
 * generateKey, or the alias is null.
 */
package com.ixsavel.auto;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/** Host: the device's "AndroidKeyStore" (AES keys kept in memory), which the JVM has not. */
public class KeyStoreHost extends Provider {
    static final Map<String, SecretKey> KEYS = new HashMap<>();

    static void install() {
        // Checking by name keeps repeated calls from each test's setup from adding the provider
        // twice. addProvider puts it at the lowest priority.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeyStoreHost());
    }

    KeyStoreHost() {
        super("AndroidKeyStore", "1", "device key store");
        // The security framework creates these classes by name through reflection, so Gen and Keys
        // must stay public with public no-argument constructors.
        put("KeyStore.AndroidKeyStore", Keys.class.getName());
        put("KeyGenerator.AES", Gen.class.getName());
    }

    public static class Gen extends KeyGeneratorSpi {
        String alias;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            // Any other spec type fails here with a ClassCastException.
            alias = ((android.security.keystore.KeyGenParameterSpec) spec).getKeystoreAlias();
        }
        /**
         * The other init forms leave alias as it was.
         */
        @Override protected void engineInit(SecureRandom r) {}
        @Override protected void engineInit(int size, SecureRandom r) {}
        @Override protected SecretKey engineGenerateKey() {
            try {
                // The key is an ordinary in-memory software key from the JDK provider. Generating
                // again under the same alias replaces the earlier key.
                KeyGenerator g = KeyGenerator.getInstance("AES", "SunJCE");
                g.init(256);
                SecretKey k = g.generateKey();
                KEYS.put(alias, k);
                return k;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    public static class Keys extends KeyStoreSpi {
        @Override public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) {
            // A missing alias gives null, which KeyStore.getEntry passes on to the caller.
            return KEYS.containsKey(a) ? new KeyStore.SecretKeyEntry(KEYS.get(a)) : null;
        }
        @Override public Key engineGetKey(String a, char[] p) { return KEYS.get(a); }
        @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
        @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
        @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        /**
         * Loading and storing do nothing, because the contents live only in KEYS.
         */
        @Override public void engineLoad(InputStream in, char[] p) {}
        @Override public void engineStore(OutputStream out, char[] p) {}
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public Date engineGetCreationDate(String a) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) {}
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) {}
        @Override public void engineSetCertificateEntry(String a, Certificate c) {}
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
    }
}
