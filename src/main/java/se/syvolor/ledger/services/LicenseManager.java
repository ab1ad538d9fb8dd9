package se.syvolor.ledger.services;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import se.syvolor.ledger.database.SecureSettingsManager;

/**
 * Hanterar licensvalidering.
 *
 * Två lägen:
 *   - Testperiod:  TRIAL_DAYS dagar från första uppstart
 *   - Licensierad: HMAC-baserad nyckel bunden till kundnamnet
 *
 * Nyckelformat: RBS-XXXXX-XXXXX-XXXXX-XXXXX
 *   Ett giltigt namn ger alltid samma nyckel (deterministisk).
 *   Olika namn → olika nycklar.
 *
 * All lagring via SecureSettingsManager.
 *
 * Utvecklingsläge: VM-flag -Ddev.mode=true gör att -Ddev.trial.remaining
 * kan åsidosätta antalet återstående testdagar.
 */
public class LicenseManager {

    /**
     * Changing TRIAL_DAYS also moves the end of trials already running, because only the start
     * date is stored and the end is recomputed on each call.
     */
    private static final int    TRIAL_DAYS = 60;
    private static final String TRIAL_START_KEY = "license_trial_start";
    private static final String LICENSE_NAME_KEY = "license_name";
    private static final String LICENSE_KEY_KEY  = "license_key";

    // Teckenuppsättning för nyckeln: A–Z utan I, L, O samt 2–9 (31 tecken)
    private static final String KEY_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";


    public enum LicenseStatus { TRIAL_ACTIVE, TRIAL_EXPIRED, LICENSED }

    // ── Publikt API ────────────────────────────────────────────────────────

    public static LicenseStatus getStatus() {
        // The licence is checked first, so a valid licence wins even after the trial has run out.
        if (isLicensed())       return LicenseStatus.LICENSED;
        if (isTrialExpired())   return LicenseStatus.TRIAL_EXPIRED;
        return LicenseStatus.TRIAL_ACTIVE;
    }

    public static int getTrialDaysRemaining() {
        // Dev mode: check for trial days override property
        String devOverride = System.getProperty("dev.trial.remaining");
        // The override needs both properties. Without dev.mode=true it is ignored, and a
        // non-numeric value falls through to the stored start date.
        if (devOverride != null && isDevMode()) {
            try {
                int days = Integer.parseInt(devOverride);
                System.out.println("⚠ DEV: Trial days remaining overridden to " + days);
                return days;
            } catch (NumberFormatException e) {
                System.err.println("⚠ DEV: Invalid dev.trial.remaining value: " + devOverride);
            }
        }

        // Reading the start date stores today on first use, so this getter also starts the trial.
        LocalDate start = getTrialStartDate();
        LocalDate end   = start.plusDays(TRIAL_DAYS);
        // Days from today to the start date plus TRIAL_DAYS. On the start day this gives 60, on
        // the day start plus 60 it gives 0, and the day after gives -1.
        return (int) ChronoUnit.DAYS.between(LocalDate.now(), end);
    }

    public static boolean isTrialExpired() {
        // Zero remaining days still counts as active. Expiry begins at -1.
        return getTrialDaysRemaining() < 0;
    }

    /** Returnerar true om applikationen har en giltig licens */
    public static boolean isLicensed() {
        String name = SecureSettingsManager.getSecure(LICENSE_NAME_KEY, "");
        String key  = SecureSettingsManager.getSecure(LICENSE_KEY_KEY,  "");
        // The stored pair is re-validated on every call, so changing the seed or the key algorithm
        // revokes licences already stored.
        if (name.isEmpty() || key.isEmpty()) return false;
        return validateKey(name, key);
    }

    /** Returnerar licensierat namn, eller tom sträng */
    public static String getLicenseName() {
        return SecureSettingsManager.getSecure(LICENSE_NAME_KEY, "");
    }

    // ── Testperiod ─────────────────────────────────────────────────────────

    private static LocalDate getTrialStartDate() {
        String stored = SecureSettingsManager.getSecure(TRIAL_START_KEY, "");
        // A stored value that is not an ISO date is overwritten with today below, which restarts
        // the count.
        if (!stored.isEmpty()) {
            try {
                return LocalDate.parse(stored);
            } catch (Exception e) {
                System.err.println("⚠ Invalid trial start date, resetting: " + stored);
            }
        }
        // Första uppstart — spara dagens datum
        LocalDate today = LocalDate.now();
        SecureSettingsManager.saveSecure(TRIAL_START_KEY, today.toString());
        System.out.println("✓ Trial started: " + today + " (expires " + today.plusDays(TRIAL_DAYS) + ")");
        return today;
    }

    // ── Licensnyckelvalidering ──────────────────────────────────────────────

    /**
     * Validerar nyckeln mot namnet.
     * En nyckel är giltig endast för det namn den genererades för.
     */
    public static boolean validateKey(String name, String key) {
        if (name == null || name.trim().isEmpty()) return false;
        if (key  == null || key.trim().isEmpty())  return false;
        // The name is trimmed and lower-cased before hashing, so case and surrounding spaces in
        // the name do not matter. The key is compared ignoring case, so a key typed in lower case
        // is accepted.
        String expected = generateKeyFromName(name.trim());
        // If generation failed, the expected key is empty and can never equal a non-blank key, so
        // failure rejects.
        return expected.equalsIgnoreCase(key.trim());
    }

    /**
     * Lagrar licensen efter korrekt validering.
     * @return true om licensen accepterades
     */
    public static boolean activateLicense(String name, String key) {
        if (!validateKey(name, key)) return false;
        // Stored trimmed, matching what validateKey compared.
        SecureSettingsManager.saveSecure(LICENSE_NAME_KEY, name.trim());
        SecureSettingsManager.saveSecure(LICENSE_KEY_KEY,  key.trim());
        System.out.println("✓ License activated for: " + name);
        return true;
    }

    /**
     * Genererar en licensnyckel deterministisk från kundnamnet.
     * Formatet: RBS-XXXXX-XXXXX-XXXXX-XXXXX (tecken ur KEY_CHARS)
     */
    static String generateKeyFromName(String name) {
        try {
            // Lower-casing here gives names that differ only in letter case the same key.
            byte[] hash = computeHMAC(name.trim().toLowerCase());

            StringBuilder sb = new StringBuilder("RBS-");
            // Only the first 20 of the 32 HMAC-SHA256 bytes are used. Each byte maps to KEY_CHARS
            // by its unsigned value mod 31: byte 0xC8 is 200, and 200 % 31 = 14, which gives 'R'.
            for (int i = 0; i < 20; i++) {
                int idx = (hash[i] & 0xFF) % KEY_CHARS.length();
                sb.append(KEY_CHARS.charAt(idx));
                // A dash follows characters 5, 10 and 15 but not 20. The key is therefore 27
                // characters: RBS- plus four groups of five.
                if ((i + 1) % 5 == 0 && i < 19) sb.append('-');
            }
            return sb.toString();
        } catch (Exception e) {
            System.err.println("License key generation failed: " + e.getMessage());
            return "";
        }
    }

    private static byte[] computeHMAC(String input) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec key = new SecretKeySpec(getValidationSeed().getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        mac.init(key);
        return mac.doFinal(input.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Validation seed, assembled at runtime from parts.
     * WARNING: changing any character orphans every existing license key.
     */
    private static String getValidationSeed() {
        // The parts are joined in array order below, so reordering arr changes the seed just as
        // changing a character does.
        char[] p1 = {'C','H','A','N','G','E'};
        char[] p2 = {'_','M','E'};
        char[] p3 = {'_','L','I','C'};
        char[] p4 = {'E','N','S','E'};
        char[] p5 = {'_','S','E','E','D'};
        char[] p6 = {'_','P','L','A'};
        char[] p7 = {'C','E','H','O','L','D'};
        char[] p8 = {'E','R'};
        StringBuilder sb = new StringBuilder(48);
        char[][] arr = {p1,p2,p3,p4,p5,p6,p7,p8};
        for (char[] p : arr) sb.append(p);
        return sb.toString();
    }

    // ── Status för UI ──────────────────────────────────────────────────────

    public static String getStatusDescription() {
        switch (getStatus()) {
            case TRIAL_ACTIVE -> {
                int days = getTrialDaysRemaining();
                return "Testperiod — " + days + " " + (days == 1 ? "dag" : "dagar") + " kvar";
            }
            case TRIAL_EXPIRED -> {
                return "Testperioden har gått ut";
            }
            case LICENSED -> {
                return "Licensierad till: " + getLicenseName();
            }
        }
        // Reached only if a status has no case above. A switch statement over an enum does not
        // force every value to be handled.
        return "";
    }

    /**
     * Developer mode — sätts via -Ddev.mode=true
     */
    private static boolean isDevMode() {
        // Only the exact lower-case string true enables dev mode.
        return "true".equals(System.getProperty("dev.mode", "false"));
    }
}
