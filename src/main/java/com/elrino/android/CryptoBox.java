package com.elrino.android;

import android.net.Uri;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public final class CryptoBox {
    public static final Companion Companion = new Companion();
    /**
     * Written as the first envelope byte and also prefixed to the associated data, so it is
     * checked on both paths.
     */
    public static final byte VERSION = 1;
    private final byte[] key;
    private final SecureRandom rng;

    public static final class Companion {
        public final byte[] parseKey(String text) {
            text.getClass();
            String encoded = StringsKt.trim(text).toString();
            // For a link, only its k query parameter is decoded, and a link without k yields null.
            if (StringsKt.startsWith(encoded, "androidconnect://", true)) {
                encoded = Uri.parse(encoded).getQueryParameter("k");
                if (encoded == null) {
                    return null;
                }
            }
            // URL-safe base64 back to the standard alphabet
            String standard = encoded.replace('-', '+').replace('_', '/');
            StringBuilder sb = new StringBuilder();
            // Whitespace is dropped so a key pasted with line breaks or spaces still decodes.
            for (int i = 0; i < standard.length(); i++) {
                char ch = standard.charAt(i);
                if (!CharsKt.isWhitespace(ch)) {
                    sb.append(ch);
                }
            }
            String padded = sb.toString();
            // Restores stripped padding. A 32-byte key is 43 unpadded characters, which become 44
            // with one '='.
            while (padded.length() % 4 != 0) {
                padded = padded.concat("=");
            }
            try {
                // Malformed text throws IllegalArgumentException, which falls through to null, as
                // does any length other than 32.
                byte[] decoded = Base64.decode(padded, Base64.DEFAULT);
                if (decoded.length == 32) {
                    return decoded;
                }
            } catch (IllegalArgumentException e) {
            }
            return null;
        }

        private Companion() {
        }
    }

    public CryptoBox(byte[] key) {
        key.getClass();
        this.key = key;
        // Only 32-byte keys get past here, so the cipher always uses AES-256.
        if (key.length != 32) {
            throw new IllegalArgumentException("Key must be 32 bytes");
        }
        this.rng = new SecureRandom();
    }

    /**
     * Associated data is the version byte followed by the string's bytes, so "abc" gives 4 bytes.
     * open and seal must be given the same string.
     */
    private final byte[] aad(String direction) {
        byte[] bytes = direction.getBytes(Charsets.UTF_8);
        bytes.getClass();
        return ArraysKt.plus(new byte[]{VERSION}, bytes);
    }

    public final byte[] open(byte[] envelope, String direction) throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        envelope.getClass();
        direction.getClass();
        // Envelope layout: version byte, 12-byte nonce, ciphertext with 16-byte tag
        if (envelope.length < 29 || envelope[0] != VERSION) {
            throw new IllegalArgumentException("Bad envelope");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The nonce is read in place from bytes 1 to 12, with a 128-bit tag.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(this.key, "AES"), new GCMParameterSpec(128, envelope, 1, 12));
        cipher.updateAAD(aad(direction));
        // doFinal checks the tag over ciphertext and associated data. It throws a
        // BadPaddingException subtype on any mismatch, so no unverified plaintext is returned.
        byte[] plaintext = cipher.doFinal(envelope, 13, envelope.length - 13);
        plaintext.getClass();
        return plaintext;
    }

    public final byte[] seal(byte[] plaintext, String direction) {
        try {
            plaintext.getClass();
            direction.getClass();
            byte[] nonce = new byte[12];
            // A fresh random nonce for every call keeps nonces from repeating under the same key,
            // which GCM requires.
            this.rng.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(this.key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(aad(direction));
            byte[] header = ArraysKt.plus(new byte[]{VERSION}, nonce);
            byte[] ciphertext = cipher.doFinal(plaintext);
            ciphertext.getClass();
            // Output is 13 header bytes plus plaintext plus the 16-byte tag, so a 5-byte plaintext
            // gives a 34-byte envelope.
            return ArraysKt.plus(header, ciphertext);
        } catch (Throwable th) {
            // Lets the cipher's checked exceptions leave seal unchanged without a throws clause.
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring checked exceptions
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
