package se.syvolor.ledger.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Central klass för filvägshantering.
 * Skapar nödvändiga mappar vid behov.
 * 
 * Läget måste väljas uttryckligen:
 * <pre>
 *   -Ddev.mode=true        testdata -> RBS_DEV
 *   -Drbs.production=true  skarp data -> RBS
 *   (ingen av flaggorna)   -> STOPP. Inte skarpt lage.
 * </pre>
 * En uttrycklig sökväg via -Dapp.data.path går före läget.
 */
public class PathManager {
    
    // Applikationsnamn
    private static final String APP_SHORT_NAME_DEV = "RBS_DEV";
    private static final String APP_SHORT_NAME     = "RBS";
    
    /**
     * Kontrollerar om applikationen körs i utvecklingsläge
     * Används för att separera dev och prod miljöer
     */
    public static boolean isDevMode() {
        return "true".equals(System.getProperty("dev.mode", "false"));
    }

    /** Kastas när varken DEV-läge eller skarpt läge har valts ({@link #getAppDataDir}). */
    public static final class LageEjValtException extends IllegalStateException {
        LageEjValtException(String meddelande) { super(meddelande); }
    }

    /** Systemegenskapen som väljer skarpt läge. */
    public static final String PROD_FLAGGA = "rbs.production";

    private static void kravValtLage() {
        // dev.mode is checked first, so when both flags are set, development mode wins.
        if (isDevMode()) return;
        // Only the exact string "true" selects production.
        if ("true".equals(System.getProperty(PROD_FLAGGA, "false"))) return;
        // Without a flag the program stops instead of falling back to production data, so a test
        // run cannot touch the live folder.
        throw new LageEjValtException(
            "PathManager: varken DEV-lage eller skarpt lage har valts.\n\n"
            + "  Ingen flagga betyder INTE langre 'skarpt lage'.\n"
            + "  Den 2026-08-19 raderade ett devtest hela %APPDATA%\\RBS just for att\n"
            + "  frivaron av en flagga tyst gav produktionsmappen.\n\n"
            + "  Valj ett lage:\n"
            + "    -Ddev.mode=true         testdata i %APPDATA%\\RBS_DEV\n"
            + "    -Drbs.production=true   skarp data i %APPDATA%\\RBS\n\n"
            + "  Kor du ett devtest: anvand .\\devtests\\run-devtest.ps1, som satter dev.mode.");
    }

    /**
     * Hämtar applikationens data-katalog
     */
    public static String getAppDataDir() {
        // En uttrycklig sökväg via -Dapp.data.path går före läget.
        String fran = System.getProperty("app.data.path");
        // An explicit path bypasses the mode check entirely and is used as given, and it is not
        // created here.
        if (fran != null && !fran.isEmpty()) {
            return fran;
        }
        // Runs before any path is built, so every directory getter throws LageEjValtException when
        // no mode is chosen and no path is given.
        kravValtLage();
        String userDir = getAppRoamingBase();
        return userDir + File.separator + 
                          (isDevMode() ? APP_SHORT_NAME_DEV : APP_SHORT_NAME);
    }

    /** Roaming-katalogen som datakatalogen ligger under: %APPDATA%, annars user.home\AppData\Roaming. */
    private static String getAppRoamingBase() {
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isEmpty()) {
            return appData;
        }
        // Fallback om APPDATA saknas
        String userHome = System.getProperty("user.home");
        // Windows layout is assumed even on other systems when APPDATA is unset.
        return userHome + File.separator + "AppData" + File.separator + "Roaming";
    }
    
    /**
     * Hämtar sökvägen till databas-katalogen
     * Skapar katalogen om den inte finns
     */
    public static String getDatabaseDir() {
        String path = getAppDataDir() + File.separator + "data";
        
        Path dirPath = Path.of(path);
        // createDirectories also creates the data folder's missing parents and does nothing if it
        // already exists.
        if (!Files.exists(dirPath)) {
            try {
                Files.createDirectories(dirPath);
            } catch (IOException e) {
                // Mappen kunde inte skapas - fel här hellre än senare vid databasanslutningen.
                throw new java.io.UncheckedIOException(
                    "Kunde inte skapa databasmappen: " + path, e);
            }
        }
        
        return path;
    }
    
    /**
     * Hämtar full sökväg till databas-filen
     * 
     * Dev-läge: rbs_DEV.db
     * Prod-läge: rbs.db
     */
    public static String getDatabasePath() {
        // The database file name follows the mode, while an explicit app.data.path does not change
        // it.
        String dbName = isDevMode() ? "rbs_DEV.db" : "rbs.db";
        return getDatabaseDir() + File.separator + dbName;
    }
    
    /**
     * Hämtar JDBC-URL för SQLite-databasen
     */
    public static String getDatabaseUrl() {
        return "jdbc:sqlite:" + getDatabasePath();
    }
    
    /**
     * Hämtar sökvägen till attachment-katalogen
     */
    public static String getAttachmentsDir() {
        // Unlike the database folder, this one is not created here; writers must create it.
        return getAppDataDir() + File.separator + "accounting";
    }
    
    /**
     * Hämtar full sökväg för en attachment
     * 
     * @param voucherNumber Verifikationsnummer (t.ex. "1")
     * @param fileName Filnamn (t.ex. "1_kvitto.pdf")
     * @return Full path till attachment-filen
     */
    public static String getAttachmentPath(String voucherNumber, String fileName) {
        // Names are joined without checks, e.g. voucher "1" and "kvitto.pdf" give
        // "V_1_kvitto.pdf".
        return getAttachmentsDir() + File.separator + "V_" + voucherNumber + "_" + fileName;
    }
    
    /**
     * Hämtar sökvägen till fakturamappen (invoices)
     * Här sparas alla genererade PDF-fakturor
     *
     * @return Path till fakturamappen
     */
    public static Path getInvoicePDFDirectory() {
        Path invoicesDir = Paths.get(getAppDataDir(), "invoices");
        
        // Skapa mappen om den inte finns
        if (!Files.exists(invoicesDir)) {
            try {
                Files.createDirectories(invoicesDir);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(
                    "Kunde inte skapa fakturamappen: " + invoicesDir, e);
            }
        }
        
        return invoicesDir;
    }

    /**
     * Hämtar sökvägen till rapportmappen (rapporter under datakatalogen).
     * Här sparas alla genererade PDF-rapporter.
     *
     * @return Path till rapportmappen
     */
    public static Path getReportPDFDirectory() {
        Path rapporterDir = Paths.get(getAppDataDir(), "rapporter");

        // Skapa mappen om den inte finns
        if (!Files.exists(rapporterDir)) {
            try {
                Files.createDirectories(rapporterDir);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(
                    "Kunde inte skapa rapportmappen: " + rapporterDir, e);
            }
        }

        return rapporterDir;
    }
    
    /**
     * Hämtar sökvägen till log-katalogen
     */
    public static String getLogsDir() {
        // Not created here, the same as the attachments folder.
        return getAppDataDir() + File.separator + "logs";
    }
    
    /**
     * Hämtar den gemensamma datakatalogen under %PROGRAMDATA%
     * (C:\ProgramData om variabeln saknas).
     */
    public static String getProgramDataDir() {
        String programData = System.getenv("PROGRAMDATA");
        if (programData == null || programData.isEmpty()) {
            programData = "C:\\ProgramData";
        }
        // Always uses the production name, whatever the mode.
        return programData + File.separator + APP_SHORT_NAME;
    }

    /**
     * Hämtar sökvägen till den äldre datakatalogen under Documents.
     * Denna funktion behålls för bakåtkompatibilitet.
     */
    public static String getLegacyAppDataDir() {
        // Först <user.home>\OneDrive\Documents\Roberts Ledger,
        // annars <user.home>\Documents\Roberts Ledger
        String userHome = System.getProperty("user.home");
        String legacyDir = userHome + File.separator + "OneDrive" + File.separator + 
                          "Documents" + File.separator + "Roberts Ledger";
        
        // Om legacy-mappen inte finns, använd standard Documents
        if (!new File(legacyDir).exists()) {
            legacyDir = userHome + File.separator + "Documents" + File.separator + 
                       "Roberts Ledger";
        }
        
        return legacyDir;
    }
}
