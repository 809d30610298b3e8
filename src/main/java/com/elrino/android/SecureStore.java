/*
 * masterKey fetches or creates one keystore AES key on every call, and encrypt and decrypt both go
 * through it. encrypt puts the IV that the cipher generated in front of the sealed bytes, and
 * decrypt splits it off again. The shared key is saved as Base64 of such a blob. The enabled flag
 * is saved as a plain boolean. Outbox uses encrypt and decrypt directly for its file.
 */
package com.elrino.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.collections.ArraysKt;

/**
 * Stores secrets in preferences, encrypted with AES-256-GCM under a key kept
 * in the Android keystore. Encrypted blobs are the 12-byte IV followed by the
 * ciphertext.
 */
public final class SecureStore {

    private static final String ALIAS = "androidconnect_master";

    private final SharedPreferences prefs;

    public SecureStore(Context context) {
        this.prefs = context.getSharedPreferences("androidconnect", Context.MODE_PRIVATE);
    }

    /**
     * The first call creates the key under ALIAS; later calls find that key and return it.
     */
    private final SecretKey masterKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before entries can be looked up.
        ks.load(null);
        Key existing = ks.getKey(ALIAS, null);
        SecretKey s = existing instanceof SecretKey ? (SecretKey) existing : null;
        if (s != null) return s;
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        // The key is limited to GCM without padding, which matches the cipher transformation used
        // by encrypt and decrypt.
        gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        SecretKey key = gen.generateKey();
        key.getClass();
        return key;
    }

    public final byte[] decrypt(byte[] blob)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        blob.getClass();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag with the IV taken from blob bytes 0 to 11. A blob shorter than 12
        // bytes makes GCMParameterSpec throw.
        cipher.init(Cipher.DECRYPT_MODE, masterKey(), new GCMParameterSpec(128, blob, 0, 12));
        // For example, a 60-byte blob gives 48 bytes of ciphertext with tag, which yields 32 bytes
        // of plaintext. A changed blob, or one sealed under another key, fails the tag check and
        // throws.
        byte[] plain = cipher.doFinal(blob, 12, blob.length - 12);
        plain.getClass();
        return plain;
    }

    public final byte[] encrypt(byte[] plain) {
        try {
            plain.getClass();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the provider generates one, which is read back through getIV.
            cipher.init(Cipher.ENCRYPT_MODE, masterKey());
            byte[] iv = cipher.getIV();
            iv.getClass();
            byte[] sealed = cipher.doFinal(plain);
            sealed.getClass();
            // The output is 12 + n + 16 bytes for n plaintext bytes; for example, a 32-byte key
            // becomes 60 bytes.
            return ArraysKt.plus(iv, sealed);
        } catch (Throwable th) {
            // Checked keystore and cipher exceptions reach the caller unwrapped.
            throw sneakyThrow(th);
        }
    }

    public final boolean getEnabled() {
        // Kept unencrypted, unlike the shared key.
        return this.prefs.getBoolean("enabled", false);
    }

    public final byte[] getSharedKey() {
        String raw = this.prefs.getString("sharedKey", null);
        // An unset value returns null. A Base64 or decrypt failure also returns null, so callers
        // cannot tell an unreadable value from an absent one.
        if (raw == null) return null;
        try {
            return this.decrypt(Base64.decode(raw, Base64.NO_WRAP));
        } catch (Exception e) {
            return null;
        }
    }

    public final void setEnabled(boolean value) {
        this.prefs.edit().putBoolean("enabled", value).apply();
    }

    public final void setSharedKey(byte[] key) {
        // A null key stores null, which SharedPreferences treats as a removal, so getSharedKey
        // then returns null.
        String raw = key != null
                ? Base64.encodeToString(encrypt(key), Base64.NO_WRAP)
                : null;
        this.prefs.edit().putString("sharedKey", raw).apply();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
