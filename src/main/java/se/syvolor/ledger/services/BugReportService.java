/*
 * Packs a bug report into a ZIP file in a given folder. generateReport writes four text entries in
 * fixed order: the user's description, system information, a whitelisted set of settings and
 * database statistics. It then adds up to five log files under logs/. Each collector builds its
 * text in a StringBuilder and catches its own screen, theme, database or log failures, turning
 * them into a note or a printed message. Errors while writing the text entries reach the caller as
 * IOException.
 */
package se.syvolor.ledger.services;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.utils.PathManager;
import se.syvolor.ledger.utils.ThemeManager;

/**
 * Genererar en privat felrapport som ZIP-fil.
 * Innehåller systeminfo, RBS-settings (ej känsliga), DB-statistik,
 * logfiler och användarens problembeskrivning.
 */
public class BugReportService {

    // Inställningar som ÄR säkra att inkludera
    private static final String[] SAFE_SETTINGS = {
        "company_name",
        "company_city",
        "money_migrated_to_integer",
        "ledger_tip_dismissed",
        "onboarding_completed",
        "bookkeeping_method_confirmed",
        "backup_nudge_shown"
    };

    /**
     * Genererar en ZIP-fil med felrapport.
     * @param problemDescription Användarens beskrivning av problemet
     * @param outputDir Mapp där ZIP-filen ska sparas
     * @return Sökväg till skapad ZIP-fil
     */
    public static Path generateReport(String problemDescription, Path outputDir) throws IOException {
        // The file name carries the time to the second, so two reports made in the same second get
        // the same path and the later one replaces the earlier.
        String timestamp = LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        Path zipPath = outputDir.resolve("RBS_bugreport_" + timestamp + ".zip");

        // problemDescription must not be null, since addTextEntry calls getBytes on it. Closing
        // the stream at the end of the try block finishes the archive, and the path is returned
        // only after that.
        try (ZipOutputStream zos = new ZipOutputStream(
                new FileOutputStream(zipPath.toFile()), StandardCharsets.UTF_8)) {

            // 1. Problembeskrivning
            addTextEntry(zos, "01_problem_description.txt", problemDescription);

            // 2. Systeminfo
            addTextEntry(zos, "02_system_info.txt", collectSystemInfo());

            // 3. Säkra RBS-settings
            addTextEntry(zos, "03_rbs_settings.txt", collectSafeSettings());

            // 4. DB-statistik (ej data, bara strukturinfo)
            addTextEntry(zos, "04_database_stats.txt", collectDatabaseStats());

            // 5. Logfiler (högst 5)
            addLogFiles(zos);
        }

        System.out.println("✓ Bug report generated: " + zipPath.toAbsolutePath());
        return zipPath;
    }

    // ── Systeminfo ────────────────────────────────────────────────────

    private static String collectSystemInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== RBS Bug Report — System Info ===\n");
        sb.append("Generated: ").append(LocalDateTime.now()).append("\n\n");

        sb.append("[Operating System]\n");
        sb.append("OS Name:    ").append(System.getProperty("os.name")).append("\n");
        sb.append("OS Version: ").append(System.getProperty("os.version")).append("\n");
        sb.append("OS Arch:    ").append(System.getProperty("os.arch")).append("\n\n");

        sb.append("[Java Runtime]\n");
        sb.append("Java Version:  ").append(System.getProperty("java.version")).append("\n");
        sb.append("Java Vendor:   ").append(System.getProperty("java.vendor")).append("\n");
        sb.append("JavaFX Version: ").append(System.getProperty("javafx.runtime.version", "unknown")).append("\n\n");

        Runtime rt = Runtime.getRuntime();
        sb.append("[Memory]\n");
        // Integer division by 1024 twice means 536870912 bytes prints as 512 MB and anything under
        // 1 MB prints as 0.
        sb.append("Max Memory:   ").append(rt.maxMemory() / 1024 / 1024).append(" MB\n");
        sb.append("Total Memory: ").append(rt.totalMemory() / 1024 / 1024).append(" MB\n");
        sb.append("Free Memory:  ").append(rt.freeMemory() / 1024 / 1024).append(" MB\n");
        sb.append("Used Memory:  ").append((rt.totalMemory() - rt.freeMemory()) / 1024 / 1024).append(" MB\n\n");

        // Skärmupplösning
        try {
            // Any exception from the JavaFX screen lookup is caught and replaced by a fixed line,
            // so the rest of the system info is still written. Visual bounds leave out areas such
            // as task bars.
            Screen screen = Screen.getPrimary();
            Rectangle2D bounds = screen.getVisualBounds();
            sb.append("[Screen]\n");
            sb.append("Resolution: ").append((int) bounds.getWidth())
              .append("x").append((int) bounds.getHeight()).append("\n");
            sb.append("DPI Scale:  ").append(screen.getOutputScaleX()).append("x\n\n");
        } catch (Exception e) {
            sb.append("[Screen]\nCould not detect screen info\n\n");
        }

        sb.append("[RBS Paths]\n");
        sb.append("App Data: ").append(PathManager.getAppDataDir()).append("\n");
        sb.append("Database: ").append(PathManager.getDatabasePath()).append("\n");
        sb.append("Dev Mode: ").append(System.getProperty("dev.mode", "false")).append("\n");

        return sb.toString();
    }

    // ── Säkra inställningar ───────────────────────────────────────────

    private static String collectSafeSettings() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== RBS Settings (non-sensitive only) ===\n\n");

        // Only keys listed in SAFE_SETTINGS are read, each printed as key = value, with "(not
        // set)" when absent. Adding a key to that array puts its value into every report.
        for (String key : SAFE_SETTINGS) {
            String value = DatabaseManager.getSetting(key, "(not set)");
            sb.append(key).append(" = ").append(value).append("\n");
        }

        // Tema
        sb.append("\n[Theme]\n");
        try {
            boolean isDark = ThemeManager.isDarkMode();
            sb.append("Dark Mode: ").append(isDark).append("\n");
        } catch (Exception e) {
            sb.append("Dark Mode: unknown\n");
        }

        return sb.toString();
    }

    // ── DB-statistik ──────────────────────────────────────────────────

    private static String collectDatabaseStats() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Database Statistics ===\n\n");

        // These names are concatenated straight into the COUNT query, so they must stay fixed
        // constants in this array.
        String[] tables = {
            "verifications", "transactions", "invoices", "invoice_rows",
            "customers", "reminders", "settings", "closed_years", "rut_usage"
        };

        try (Connection conn = DatabaseManager.getConnection()) {
            // DB-fil storlek
            File dbFile = new File(PathManager.getDatabasePath());
            if (dbFile.exists()) {
                // Shows the size in whole KB by integer division; the line is skipped when the
                // file does not exist.
                sb.append("Database file size: ").append(dbFile.length() / 1024).append(" KB\n\n");
            }

            sb.append("[Row counts]\n");
            for (String table : tables) {
                // Each table gets its own statement and catch. Any SQLException on one table, not
                // only a missing table, prints "(table not found)", and the loop moves on. The
                // %-20s format pads names to line up the counts.
                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + table)) {
                    if (rs.next()) {
                        sb.append(String.format("%-20s %d rows\n", table, rs.getInt(1)));
                    }
                } catch (SQLException e) {
                    sb.append(String.format("%-20s (table not found)\n", table));
                }
            }

            // SQLite version
            sb.append("\n[SQLite Info]\n");
            // These two queries have no catch of their own. A failure jumps to the outer catch,
            // which appends the error message after the text already collected.
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT sqlite_version()")) {
                if (rs.next()) sb.append("SQLite Version: ").append(rs.getString(1)).append("\n");
            }

            // Journal mode
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("PRAGMA journal_mode")) {
                if (rs.next()) sb.append("Journal Mode: ").append(rs.getString(1)).append("\n");
            }

        } catch (SQLException e) {
            sb.append("Error collecting database stats: ").append(e.getMessage()).append("\n");
        }

        return sb.toString();
    }

    // ── Logfiler ──────────────────────────────────────────────────────

    private static void addLogFiles(ZipOutputStream zos) {
        try {
            String logsDir = PathManager.getLogsDir();
            Path logsPath = Paths.get(logsDir);
            if (!Files.exists(logsPath) || !Files.isDirectory(logsPath)) return;

            // The directory stream yields *.log files in no defined order, so which five are taken
            // is not fixed. The count check runs before the size check, and a file over 5242880
            // bytes is skipped without counting toward the five.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(logsPath, "*.log")) {
                int count = 0;
                for (Path logFile : stream) {
                    if (count >= 5) break; // Max 5 logfiler
                    // Hoppa över filer > 5 MB
                    if (Files.size(logFile) > 5 * 1024 * 1024) continue;

                    zos.putNextEntry(new ZipEntry("logs/" + logFile.getFileName().toString()));
                    Files.copy(logFile, zos);
                    zos.closeEntry();
                    count++;
                }
            }
        } catch (IOException e) {
            // An IOException at any point stops adding further log files and is only printed, so
            // generateReport still closes the archive.
            System.err.println("Could not add log files to report: " + e.getMessage());
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────

    private static void addTextEntry(ZipOutputStream zos, String filename, String content) throws IOException {
        // Writes the content as UTF-8 into a fresh entry and closes it, so the next putNextEntry
        // starts a separate entry.
        zos.putNextEntry(new ZipEntry(filename));
        zos.write(content.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }
}
