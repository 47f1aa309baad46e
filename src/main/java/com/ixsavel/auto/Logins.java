/*
 * Keeps saved site logins in private SharedPreferences, keyed by the address after normalize, with
 * each password encrypted by an AES-GCM key held in Android Keystore. put and get run passwords
 * through lock and open, and both of those fetch or create that key through key(). Entries
 * prefixed "never|" are boolean flags for sites whose password must not be saved, and they share
 * the same file as the logins.
 */
package com.ixsavel.auto;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Сохранённые логины сайтов. Пароли шифруются ключом Android Keystore (AES-GCM):
 *  открытым текстом они не лежат. */
final class Logins {
    private static final String PREFS = "mtg_logins";
    private static final String KEY = "mtg_logins";

    private Logins() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** @return [логин, пароль] или null */
    static String[] get(Context c, String host) {
        try {
            // Any failure returns null, the same as when no login is saved: a missing entry, bad
            // JSON, a missing "p" field or a failed decryption.
            String enc = prefs(c).getString(normalize(host), null);
            if (enc == null) return null;
            JSONObject o = new JSONObject(enc);
            return new String[] { o.optString("u"), open(o.getString("p")) };
        } catch (Exception e) {
            return null;
        }
    }

    static void put(Context c, String host, String user, String pass) {
        try {
            // A null user is stored as "", but a null pass makes lock throw, so nothing is stored.
            String enc = new JSONObject()
                    .put("u", user == null ? "" : user)
                    .put("p", lock(pass)).toString();
            prefs(c).edit().putString(normalize(host), enc).apply();
        } catch (Exception e) {
            /* без шифрования не храним */
        }
    }

    /** Сайт в чёрном списке "не сохранять пароль". */
    static boolean never(Context c, String host) {
        return prefs(c).getBoolean("never|" + normalize(host), false);
    }

    static void setNever(Context c, String host) {
        prefs(c).edit().putBoolean("never|" + normalize(host), true).apply();
    }

    static int count(Context c) {
        int n = 0;
        // Every key without the "never|" prefix is counted as one saved login.
        for (String k : prefs(c).getAll().keySet()) if (!k.startsWith("never|")) n++;
        return n;
    }

    static void clear(Context c) {
        // Removes logins and never-flags alike, while the Keystore key itself remains.
        prefs(c).edit().clear().apply();
    }

    /** Ключ для адреса: без пробелов по краям и хвостовых слэшей, в нижнем регистре. */
    static String normalize(String host) {
        if (host == null) return "";
        String s = host.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.toLowerCase();
    }

    /** https://accounts.google.com/x → accounts.google.com/x: нормализованный адрес без схемы. */
    static String host(String url) {
        String s = normalize(url);
        int i = s.indexOf("://");
        if (i >= 0) s = s.substring(i + 3);
        return s;
    }

    // ===== хранилище ключа и шифрование =====

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The existing key is reused so that passwords encrypted earlier can still be decrypted.
        if (ks.containsAlias(KEY)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY, null)).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return kg.generateKey();
    }

    private static String lock(String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        // The IV is the one the cipher picked during init, so it must be stored alongside the
        // ciphertext.
        byte[] iv = c.getIV();
        byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // The result has the form "iv:ciphertext". ':' is not in the Base64 alphabet, so open can
        // split on the first ':'.
        return Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
                + Base64.encodeToString(ct, Base64.NO_WRAP);
    }

    private static String open(String enc) throws Exception {
        String[] parts = enc.split(":", 2);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag length is 128 bits. A changed key or altered data makes doFinal throw.
        c.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128,
                        Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(c.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }
}
