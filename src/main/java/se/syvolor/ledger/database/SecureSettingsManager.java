/*
 * Stores named settings encrypted with AES-GCM in the database through DatabaseManager, under the
 * setting name "encrypted_" plus the caller's key. Writes go from saveSecure to
 * saveEncryptedToDatabase, which draws a fresh IV, encrypts with the key from getOrCreateKey and
 * stores "AES:" plus Base64 of the IV followed by ciphertext and tag. Reads reverse this; a stored
 * value without that prefix is tried as Base64 XOR data under two key sources, and a printable
 * result is rewritten in AES form. The key is derived once per process by PBKDF2 from the user
 * name and a salt persisted in the database, and both are cached in static volatile fields.
 */
package se.syvolor.ledger.database;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureSettingsManager {

    private static final String AES_ALGORITHM   = "AES/GCM/NoPadding";
    private static final int    GCM_IV_LENGTH   = 12;
    private static final int    GCM_TAG_LENGTH  = 128;
    private static final int    AES_KEY_LENGTH  = 256;
    private static final int    PBKDF2_ITERATIONS = 65536;
    private static final int    SALT_LENGTH     = 16;
    private static final String AES_PREFIX      = "AES:";

    /**
     * Derived key shared by every encrypt and decrypt call; it is filled once under the class lock
     * by getOrCreateKey and read without locking afterwards, which volatile makes visible across
     * threads.
     */
    private static volatile SecretKey cachedKey  = null;
    /**
     * Salt bytes decoded from or written to the encryption_salt setting; the key depends on them,
     * so a different salt gives a different key and earlier AES values no longer decrypt.
     */
    private static volatile byte[] cachedSalt = null;

    //  PUBLIC API

    public static boolean saveSecure(String key, String value) {
        return saveEncryptedToDatabase(key, value);
    }

    public static String getSecure(String key, String defaultValue) {
        return getDecryptedFromDatabase(key, defaultValue);
    }

    public static void deleteSecure(String key) {
        DatabaseManager.deleteSetting("encrypted_" + key);
    }

    /**
     * The plaintext setting is blanked only after saveSecure reports success, so a failed
     * encryption leaves the original value in place; an empty or absent setting does nothing.
     */
    public static void migrateFromPlaintext(String key) {
        String plaintext = DatabaseManager.getSetting(key, "");
        if (!plaintext.isEmpty()) {
            System.out.println("🔒 Migrating '" + key + "' to AES secure storage...");
            boolean success  = saveSecure(key, plaintext);
            if (success) {
                DatabaseManager.saveSetting(key, "");
                System.out.println("✔ Migration complete for '" + key + "'");
            } else {
                System.err.println("⚠ Migration FAILED for '" + key + "' — plaintext kept to prevent data loss");
            }
        }
    }

    //  INTERNAL — AES-GCM encrypt / decrypt / migrate

    private static boolean saveEncryptedToDatabase(String key, String plainValue) {
        try {
            // A new random IV for each save, since GCM needs a distinct IV per encryption under
            // one key; it is stored beside the ciphertext so reads can recover it.
            byte[] iv = new byte[GCM_IV_LENGTH];
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(),
                        new GCMParameterSpec(GCM_TAG_LENGTH, iv));
            // doFinal returns the ciphertext with the 128-bit (16-byte) tag appended, so a 5-byte
            // value yields 21 bytes.
            byte[] cipherBytes = cipher.doFinal(plainValue.getBytes(StandardCharsets.UTF_8));

            // Layout is IV then ciphertext-plus-tag, and getDecryptedFromDatabase splits at
            // GCM_IV_LENGTH, so both must agree; for the 5-byte example, 12 + 21 = 33 bytes, which
            // Base64 turns into 44 characters after the prefix.
            byte[] combined = new byte[iv.length + cipherBytes.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(cipherBytes, 0, combined, iv.length, cipherBytes.length);

            String stored = AES_PREFIX + Base64.getEncoder().encodeToString(combined);
            DatabaseManager.saveSetting("encrypted_" + key, stored);
            return true;

        } catch (Exception e) {
            System.err.println("⚠ AES encryption failed for '" + key + "': " + e.getMessage());
            return false;
        }
    }

    private static String getDecryptedFromDatabase(String key, String defaultValue) {
        String stored = DatabaseManager.getSetting("encrypted_" + key, "");
        // An absent or empty stored value returns the default without touching the key or salt.
        if (stored.isEmpty()) return defaultValue;

        if (stored.startsWith(AES_PREFIX)) {
            // AES-GCM decrypt
            try {
                String b64         = stored.substring(AES_PREFIX.length());
                byte[] combined    = Base64.getDecoder().decode(b64);

                byte[] iv          = new byte[GCM_IV_LENGTH];
                // A decoded value shorter than 12 bytes gives a negative array size; that
                // exception is caught below and the default returned.
                byte[] cipherBytes = new byte[combined.length - GCM_IV_LENGTH];
                System.arraycopy(combined, 0, iv, 0, GCM_IV_LENGTH);
                System.arraycopy(combined, GCM_IV_LENGTH, cipherBytes, 0, cipherBytes.length);

                Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(),
                            new GCMParameterSpec(GCM_TAG_LENGTH, iv));
                // doFinal checks the tag, so a different key (changed salt or user name) or
                // altered bytes throw, and the default is returned.
                byte[] plain = cipher.doFinal(cipherBytes);
                return new String(plain, StandardCharsets.UTF_8);

            } catch (Exception e) {
                System.err.println("⚠ AES decryption failed for '" + key + "': " + e.getMessage());
                return defaultValue;
            }
        }

        // — XOR → AES (current key)
        try {
            // Values without the AES prefix are read as Base64 of XOR data; undecodable Base64
            // throws here and control falls through to the legacy attempt.
            byte[] xorBytes  = Base64.getDecoder().decode(stored);
            String xorResult = xorDecrypt(xorBytes, buildKeySource());
            // isPrintable is the only test that the XOR key was right; any result without control
            // characters other than tab, CR and LF is accepted, re-saved in AES form and returned.
            if (isPrintable(xorResult)) {
                System.out.println("🔄 Migrating '" + key + "' from XOR to AES...");
                // The save result is ignored, so the value is returned even if re-encryption
                // failed, and the stored XOR form then stays as it was.
                saveEncryptedToDatabase(key, xorResult);
                System.out.println("✔ AES migration complete for '" + key + "'");
                return xorResult;
            }
        } catch (Exception ignored) {}

        // — LEGACY XOR → AES (old key)
        try {
            byte[] xorBytes  = Base64.getDecoder().decode(stored);
            String xorResult = xorDecrypt(xorBytes, buildLegacyKeySource());
            // If the legacy key also yields control characters the default is returned without a
            // log line; only an exception reaches the message below.
            if (!isPrintable(xorResult)) return defaultValue;
            System.out.println("🔄 Migrating '" + key + "' from legacy XOR to AES...");
            saveEncryptedToDatabase(key, xorResult);
            System.out.println("✔ AES migration complete for '" + key + "'");
            return xorResult;
        } catch (Exception e) {
            System.err.println("⚠ All decryption methods failed for '" + key + "'");
            return defaultValue;
        }
    }

    // AES key — PBKDF2WithHmacSHA256, cached

    private static SecretKey getOrCreateKey() throws Exception {
        // Double-checked locking: the unlocked read covers the usual case, and the second check
        // inside the lock stops two threads from both deriving the key.
        SecretKey local = cachedKey;
        if (local != null) return local;
        synchronized (SecureSettingsManager.class) {
            if (cachedKey != null) return cachedKey;
            // getOrCreateSalt takes the same class lock; Java monitors are reentrant, so calling
            // it while holding the lock does not block.
            byte[] salt = getOrCreateSalt();
            // The password depends on the OS user name, so stored AES values decrypt only under
            // the same user name and salt.
            String password  = System.getProperty("user.name") + "RBS_AES_2026_STABLE";
            // PBKDF2 with HMAC-SHA256 and 65536 iterations produces 256 bits, used directly as the
            // AES-256 key.
            PBEKeySpec spec  = new PBEKeySpec(password.toCharArray(), salt,
                                              PBKDF2_ITERATIONS, AES_KEY_LENGTH);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] keyBytes  = factory.generateSecret(spec).getEncoded();
            cachedKey = new SecretKeySpec(keyBytes, "AES");
            return cachedKey;
        }
    }

    // Salt — persisted so PBKDF2 output is reproducible after restart

    private static byte[] getOrCreateSalt() {
        byte[] local = cachedSalt;
        if (local != null) return local;
        synchronized (SecureSettingsManager.class) {
            if (cachedSalt != null) return cachedSalt;
            String stored = DatabaseManager.getSetting("encryption_salt", "");
            // A stored salt is reused so the key matches the one from earlier runs; otherwise a
            // new 16-byte salt is generated and saved before any key is derived from it.
            if (!stored.isEmpty()) {
                cachedSalt = Base64.getDecoder().decode(stored);
            } else {
                cachedSalt = new byte[SALT_LENGTH];
                new SecureRandom().nextBytes(cachedSalt);
                DatabaseManager.saveSetting("encryption_salt",
                    Base64.getEncoder().encodeToString(cachedSalt));
                System.out.println("✔ Encryption salt generated and stored");
            }
            return cachedSalt;
        }
    }

    // Key source — current (for migration XOR → AES)

    private static String buildKeySource() {
        String username = System.getProperty("user.name");
        return username + "RBS_PLATFORM_STABLERBS_SECRET_2026";
    }

    // Key source — legacy (for migration old XOR → AES)

    private static String buildLegacyKeySource() {
        String username = System.getProperty("user.name");
        String osName   = System.getProperty("os.name");
        return username + osName + "RBS_SECRET_2026";
    }

    //  LEGACY DECRYPTION — read-only, used for migration only

    private static String xorDecrypt(byte[] data, String keySource) {
        // Key bytes repeat cyclically: with a 10-byte key, data byte 23 is XORed with key byte 3.
        byte[] key    = keySource.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        // Decoding as UTF-8 replaces invalid sequences instead of throwing, so a wrong key is
        // noticed only if isPrintable finds control characters.
        return new String(result, StandardCharsets.UTF_8);
    }

    private static boolean isPrintable(String s) {
        if (s == null || s.isEmpty()) return false;
        for (char c : s.toCharArray()) {
            // Rejects chars below 32 except tab, LF and CR; anything from 32 up, including
            // non-ASCII and replacement characters, passes.
            if (c < 32 && c != '\n' && c != '\r' && c != '\t') return false;
        }
        return true;
    }
}
