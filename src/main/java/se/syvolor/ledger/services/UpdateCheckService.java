/*
 * Asks a remote server whether a newer release exists and reports it. checkForUpdate sends a GET
 * request to a URL, either a system property or the built-in default, and reads the whole response
 * body as UTF-8 text. extractJsonValue pulls string fields out of that text. isNewer compares the
 * "latest" field with the running version. When the release is newer, isFiscalUpdate compares a
 * server date with the local fiscal constant to set the critical flag. Failures, non-200 replies
 * and non-newer versions all return null, and each outcome prints one status line.
 */
package se.syvolor.ledger.services;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import se.syvolor.ledger.RBS;
import se.syvolor.ledger.models.fiscal.FiscalConstants;

/**
 * Checks if a newer version is available by fetching a version.json from the update server.
 * Never prevents normal app usage - all errors are swallowed.
 */
public class UpdateCheckService {

    /**
     * Default endpoint, used only when the update.check.url system property is unset.
     */
    private static final String UPDATE_CHECK_URL = "https://updates.example/version.json";
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * Immutable result built only when the server reports a newer version; downloadUrl and message
     * are null when their keys are absent from the response.
     */
    public static class UpdateInfo {
        private final String latestVersion;
        private final String downloadUrl;
        private final String message;
        private final boolean fiscalCritical;

        public UpdateInfo(String latestVersion, String downloadUrl, String message, boolean fiscalCritical) {
            this.latestVersion = latestVersion;
            this.downloadUrl = downloadUrl;
            this.message = message;
            this.fiscalCritical = fiscalCritical;
        }

        public String getLatestVersion() { return latestVersion; }
        public String getDownloadUrl() { return downloadUrl; }
        public String getMessage() { return message; }
        public boolean isFiscalCritical() { return fiscalCritical; }
    }

    /**
     * Check for updates. Returns UpdateInfo if a newer version exists, null otherwise.
     * Never throws - all errors are caught and returned as null.
     */
    public static UpdateInfo checkForUpdate() {
        HttpURLConnection conn = null;
        try {
            String currentVersion = RBS.getVersion();
            URL url = new URL(System.getProperty("update.check.url", UPDATE_CHECK_URL));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", "RBS/" + currentVersion);

            // Any status other than 200 returns null without reading the body, and the finally
            // block still disconnects.
            if (conn.getResponseCode() != 200) return null;

            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // readLine drops line terminators, so lines are joined with no separator; JSON
                // strings cannot hold raw newlines, so string values come through intact.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }

            String json = response.toString();
            String latestVersion = extractJsonValue(json, "latest");
            String downloadUrl = extractJsonValue(json, "downloadUrl");
            String message = extractJsonValue(json, "message");

            // Only "latest" is required; the other fields may be null in the returned UpdateInfo.
            if (latestVersion == null || latestVersion.isEmpty()) return null;

            if (isNewer(latestVersion, currentVersion)) {
                // The fiscal field is read only once a newer version is confirmed, so a fiscal
                // date alone never produces an UpdateInfo.
                String fiscalConfirmedThrough = extractJsonValue(json, "fiscalRulesConfirmedThrough");
                boolean fiscalCritical = isFiscalUpdate(fiscalConfirmedThrough);
                System.out.println("✓ Update available: " + currentVersion + " → " + latestVersion
                        + (fiscalCritical ? " (KRITISK: nyare skatteregler)" : ""));
                return new UpdateInfo(latestVersion, downloadUrl, message, fiscalCritical);
            }
            System.out.println("✓ Version check: up to date (" + currentVersion + ")");
            return null;

        } catch (Exception e) {
            System.out.println("⚠ Update check skipped: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Semantic versioning compare: returns true if latest > current.
     * Compares MAJOR.MINOR.PATCH numerically.
     */
    static boolean isNewer(String latest, String current) {
        // Compares the three parts in order and stops at the first difference. For example,
        // "1.10.0" against "1.9.3" gives equal majors, then 10 > 9, so true. Equal versions fall
        // through and return false, and a null or unparseable part ends up in the catch and also
        // returns false.
        try {
            int[] latestParts = parseVersion(latest);
            int[] currentParts = parseVersion(current);
            for (int i = 0; i < 3; i++) {
                if (latestParts[i] > currentParts[i]) return true;
                if (latestParts[i] < currentParts[i]) return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only if fiscalRulesConfirmedThrough is a valid ISO date strictly after FiscalConstants.CONFIRMED_THROUGH.
     * Returns false (safe default) on null, blank, or unparseable values.
     * Compares dates, never version strings.
     */
    static boolean isFiscalUpdate(String fiscalRulesConfirmedThrough) {
        if (fiscalRulesConfirmedThrough == null || fiscalRulesConfirmedThrough.isBlank()) {
            return false;
        }
        try {
            // The input is trimmed before ISO yyyy-MM-dd parsing, and isAfter is strict, so a date
            // equal to CONFIRMED_THROUGH gives false.
            LocalDate serverDate = LocalDate.parse(fiscalRulesConfirmedThrough.trim());
            return serverDate.isAfter(FiscalConstants.CONFIRMED_THROUGH);
        } catch (Exception e) {
            return false;
        }
    }

    private static int[] parseVersion(String version) {
        String[] parts = version.split("\\.");
        int[] result = new int[3];
        for (int i = 0; i < Math.min(parts.length, 3); i++) {
            // Keeps only the leading digits of each part, so "2.1.0-beta" becomes [2,1,0] and "v2"
            // becomes 0. Missing parts stay 0, making "2.1" equal to "2.1.0", and any parts after
            // the third are ignored.
            String numericPart = parts[i].trim().replaceAll("[^0-9].*$", "");
            result[i] = numericPart.isEmpty() ? 0 : Integer.parseInt(numericPart);
        }
        return result;
    }

    /**
     * Minimal JSON string value extractor - no external library needed.
     * Returns null if the key is missing or the value is not a terminated string.
     */
    static String extractJsonValue(String json, String key) {
        // Trace for {"latest":"1.2.0"}: the quoted key is found, then the colon after it, then the
        // next quote; the scan then collects 1.2.0 until the closing quote.
        String searchKey = "\"" + key + "\"";
        int keyIndex = json.indexOf(searchKey);
        if (keyIndex < 0) return null;

        int colonIndex = json.indexOf(":", keyIndex + searchKey.length());
        if (colonIndex < 0) return null;

        int startQuote = json.indexOf("\"", colonIndex + 1);
        if (startQuote < 0) return null;

        StringBuilder value = new StringBuilder();
        for (int i = startQuote + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            // A backslash that is the last character fails this bounds check, so it is appended as
            // plain text and the loop then ends without a closing quote.
            if (c == '\\' && i + 1 < json.length()) {
                char next = json.charAt(i + 1);
                switch (next) {
                    case 'n' -> value.append('\n');
                    case 'r' -> value.append('\r');
                    case 't' -> value.append('\t');
                    case '"' -> value.append('"');
                    case '\\' -> value.append('\\');
                    case '/' -> value.append('/');
                    // Any other escaped character, including u, is appended without its backslash.
                    default -> value.append(next);
                }
                // Skipping the escaped character stops an escaped quote from being taken as the
                // end of the value.
                i++; // skip the escaped character
            } else if (c == '"') {
                return value.toString(); // unescaped end quote
            } else {
                value.append(c);
            }
        }
        return null;
    }
}
