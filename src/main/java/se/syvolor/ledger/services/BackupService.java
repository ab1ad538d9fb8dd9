/*
 * Backs up the SQLite database and its attachment files into zip archives in a mode-specific
 * subfolder of a chosen folder, and restores them in two phases. A backup snapshots the database
 * with VACUUM INTO, zips the snapshot plus the attachments that the snapshot lists, writes the
 * archive under a .part name and renames it, records the time and prunes down to the keep count.
 * performRestore checks an archive and unpacks it to a staging folder. applyPendingRestore must
 * run at the next start, before the database is opened: it moves the current data aside, puts the
 * staged data in place and repairs attachment paths. Settings live in DatabaseManager's settings
 * store, and the NAME pattern ties together naming, listing, sorting, pruning and labels.
 */
package se.syvolor.ledger.services;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import se.syvolor.ledger.RBS;
import se.syvolor.ledger.database.DatabaseManager;
import se.syvolor.ledger.utils.Lang;
import se.syvolor.ledger.utils.PathManager;

/**
 * Säkerhetskopiering av databasen och verifikationernas bilagor, återställning
 * och schemalagd backup via Windows Schemaläggaren (schtasks).
 *
 * En backup är en zip-fil i enhetsmappen (vald mapp + RBS, eller RBS_DEV i
 * utvecklingsläge), t.ex. RBS_backup_2026-01-05_143210_MANUELL.zip:
 * <pre>
 *   data/rbs.db           konsekvent kopia av databasen (VACUUM INTO)
 *   accounting/V_1_x.pdf  bilagorna, som i datamappen
 * </pre>
 * Återställning packas upp till {@code pending-restore} i datamappen och läggs
 * på plats vid nästa start ({@link #applyPendingRestore}), innan databasen öppnas.
 * Det som ersätts sparas i {@code pre-restore-<tid>}.
 *
 * Inga metoder kastar undantag och inga returnerar null.
 */
public class BackupService {

    /**
     * Keys in DatabaseManager's settings store; the task time is written only after schtasks has
     * accepted a task.
     */
    private static final String KEY_PATH      = "backup_path";
    private static final String KEY_AUTO      = "backup_auto_enabled";
    private static final String KEY_KEEP      = "backup_keep_count";
    private static final String KEY_LAST      = "backup_last_timestamp";
    private static final String KEY_TASK_TIME = "backup_task_time";

    /**
     * Also the fallback when the stored keep count is not a number.
     */
    private static final int DEFAULT_KEEP = 10;
    private static final String DEFAULT_TASK_TIME = "12:00";
    /**
     * One fixed task name, so create (with /F), delete and query all address the same task.
     */
    private static final String TASK_NAME = "RBS Backup";
    /**
     * Reminder type used by both leaveFailedReminder and completeFailedReminders.
     */
    private static final String FAILED_TYPE = "BACKUP_FAILED";

    /**
     * Staging folder in the data folder; the same name with ".tmp" or "-failed-<stamp>" appended
     * marks unfinished and abandoned restores.
     */
    private static final String PENDING = "pending-restore";
    /**
     * The database gets this fixed name in staging, whatever its name inside the zip; ATTACHMENTS
     * is used both as the zip folder and as the staged folder.
     */
    private static final String STAGED_DB = "database.db";
    private static final String ATTACHMENTS = "accounting";

    /** RBS_backup_&lt;datum&gt;_&lt;hhmmss&gt;[-n]_&lt;TYP&gt;.zip — n skiljer backuper från samma sekund. */
    private static final Pattern NAME = Pattern.compile(
        "RBS_backup_(\\d{4}-\\d{2}-\\d{2})_(\\d{2})(\\d{2})(\\d{2})(?:-(\\d+))?_([A-Z]+)\\.zip");
    /**
     * Produces the date and hhmmss parts that NAME's groups 1–4 read back; it also names the
     * pre-restore folder.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss");
    /**
     * Used both to check a task time and to normalize it to two-digit hours and minutes.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    // ─── Resultat ────────────────────────────────────────────────

    /** Resultat av en backup. saknadeBilagor: bilagor som inte hittades (backupen gjordes ändå). */
    public static class BackupResult {
        public final boolean success;
        public final String message;
        /**
         * Entries look like "V12: receipt.pdf"; every failure result carries an empty list.
         */
        public final List<String> saknadeBilagor;

        BackupResult(boolean success, String message, List<String> saknadeBilagor) {
            this.success = success;
            this.message = message;
            // A read-only view of the list passed in.
            this.saknadeBilagor = Collections.unmodifiableList(saknadeBilagor);
        }

        /**
         * Can be true only for a successful backup, since every failure path passes an empty list.
         */
        public boolean harVarningar() { return !saknadeBilagor.isEmpty(); }
    }

    /** Resultat av en förberedd återställning. */
    public static class RestoreResult {
        /**
         * true means the restore was staged; it takes effect only at the next start.
         */
        public final boolean success;
        public final String message;

        RestoreResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    // ─── Inställningar ───────────────────────────────────────────

    /** Vald backupmapp, "" om ingen är vald. */
    public static String getBackupPath() { return setting(KEY_PATH, "").trim(); }

    /**
     * null is stored as "", which isConfigured reads as "no folder chosen".
     */
    public static void setBackupPath(String path) {
        DatabaseManager.saveSetting(KEY_PATH, path == null ? "" : path.trim());
    }

    /**
     * Checks only that text is stored; doBackup separately checks that the folder exists.
     */
    public static boolean isConfigured() { return !getBackupPath().isEmpty(); }

    /** Mappen där backuperna faktiskt hamnar (vald mapp + RBS/RBS_DEV), "" utan vald mapp. */
    public static String getBackupUnitPath() {
        String base = getBackupPath();
        // For example, base "/backup" gives "/backup/RBS", or "/backup/RBS_DEV" in dev mode.
        return base.isEmpty() ? "" : Path.of(base).resolve(unitName()).toString();
    }

    /**
     * Any stored value other than exactly "true" counts as off.
     */
    public static boolean isAutoBackupEnabled() { return "true".equals(setting(KEY_AUTO, "false")); }

    public static void setAutoBackupEnabled(boolean enabled) {
        DatabaseManager.saveSetting(KEY_AUTO, String.valueOf(enabled));
    }

    /** Antal backuper som sparas (1–50); äldre tas bort efter varje backup. */
    public static int getKeepCount() {
        try {
            // Clamped, so a stored "0" reads as 1 and "80" as 50; non-numeric text falls back to
            // 10.
            return clampKeep(Integer.parseInt(setting(KEY_KEEP, String.valueOf(DEFAULT_KEEP)).trim()));
        } catch (NumberFormatException e) {
            return DEFAULT_KEEP;
        }
    }

    public static void setKeepCount(int count) {
        // Clamped before saving, so the stored value is always within 1–50.
        DatabaseManager.saveSetting(KEY_KEEP, String.valueOf(clampKeep(count)));
    }

    /** Tid för senaste lyckade backup, eller "Aldrig". */
    public static String getLastBackupTimestamp() {
        // Holds the "yyyy-MM-dd HH:mm" text written by doBackup after a successful backup.
        String last = setting(KEY_LAST, "");
        return last.isEmpty() ? Lang.get("backup.never") : last;
    }

    // ─── Backup ──────────────────────────────────────────────────

    public static BackupResult performBackup() { return performBackup("MANUELL"); }

    /**
     * Gör en backup av typen {@code kind} (MANUELL, AUTO, SCHEMALAGD). En misslyckad
     * automatisk eller schemalagd backup lämnar en BACKUP_FAILED-påminnelse; en lyckad
     * backup stänger sådana påminnelser.
     */
    public static synchronized BackupResult performBackup(String kind) {
        // Keeps only A–Z so the type fits NAME's [A-Z]+ group; for example "auto-2" becomes
        // "AUTO".
        String typ = kind == null ? "" : kind.toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "");
        // null, empty or letter-free input is treated as a manual backup.
        if (typ.isEmpty()) typ = "MANUELL";
        BackupResult result;
        try {
            // Any exception from doBackup becomes a failure result.
            result = doBackup(typ);
        } catch (Exception e) {
            System.err.println("⚠ Backup misslyckades: " + e);
            result = new BackupResult(false, Lang.get("backup.failed", msg(e)), List.of());
        }
        if (result.success) {
            // Any successful backup, manual ones included, closes open failure reminders.
            completeFailedReminders();
        } else if (!"MANUELL".equals(typ)) {
            // Manual failures leave no reminder; only AUTO, SCHEDULED and other types do.
            leaveFailedReminder(result.message);
        }
        return result;
    }

    /** Kör en backup vid start om automatisk backup är på och en mapp är vald. */
    public static void performAutoBackupIfEnabled() {
        // Checking for a folder first keeps an unconfigured start from counting as a failed AUTO
        // backup and leaving a reminder.
        if (!isAutoBackupEnabled() || !isConfigured()) return;
        BackupResult result = performBackup("AUTO");
        if (!result.success) System.err.println("⚠ Auto-backup misslyckades: " + result.message);
    }

    /**
     * Order: check folder, snapshot, zip to .part, rename, record time, prune; the time and
     * pruning only follow a completed archive.
     */
    private static BackupResult doBackup(String typ) throws Exception {
        String base = getBackupPath();
        if (base.isEmpty()) {
            return new BackupResult(false, Lang.get("backup.noFolder"), List.of());
        }
        // The chosen folder must already exist, so a missing drive or folder fails here instead of
        // being created; only the subfolder is created.
        if (!Files.isDirectory(Path.of(base))) {
            return new BackupResult(false, Lang.get("backup.folderUnavailable", base), List.of());
        }
        Path unit = Files.createDirectories(Path.of(getBackupUnitPath()));
        // The name is chosen against finished backups only, because .part files do not match NAME.
        Path target = unit.resolve(newBackupName(unit, typ));
        Path part = unit.resolve(target.getFileName() + ".part");
        // The snapshot goes to a temporary file outside the backup folder and is deleted in the
        // finally block.
        Path snapshot = Files.createTempFile("rbs-backup", ".db");
        List<String> missing = new ArrayList<>();
        try {
            // Konsekvent ögonblicksbild: VACUUM INTO läser i en enda transaktion
            DatabaseManager.checkpointWAL();
            // Runs on the program's own connection; the bound path parameter is the snapshot file.
            try (Connection conn = DatabaseManager.getConnection();
                 PreparedStatement ps = conn.prepareStatement("VACUUM INTO ?")) {
                ps.setString(1, snapshot.toString());
                ps.execute();
            }
            // The archive is written under the .part name and renamed to the target only when
            // complete.
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(part))) {
                zip.putNextEntry(new ZipEntry("data/" + Path.of(PathManager.getDatabasePath()).getFileName()));
                Files.copy(snapshot, zip);
                zip.closeEntry();
                // Attachments are listed from the snapshot, not the live database, so the files
                // match the database in the same zip.
                addAttachments(zip, snapshot, missing);
            }
            // Skrivs klart under .part-namn först, så en avbruten backup aldrig listas
            Files.move(part, target);
        } finally {
            // After a successful rename the .part file no longer exists; after a failure this
            // removes the partial archive.
            Files.deleteIfExists(snapshot);
            Files.deleteIfExists(part);
        }

        DatabaseManager.saveSetting(KEY_LAST, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        // Runs after the new archive exists, so it counts towards the keep count.
        prune(unit);
        System.out.println("✓ Backup (" + typ + ") sparad: " + target);
        if (!missing.isEmpty()) System.err.println("⚠ Bilagor saknas i backupen: " + missing);
        // Still a success when attachments are missing; the caller sees them through harVarningar.
        return new BackupResult(true, Lang.get("backup.done", target.toString()), missing);
    }

    /** Lägger bilagorna som ögonblicksbilden pekar på i zip-filen; de som saknas listas. */
    private static void addAttachments(ZipOutputStream zip, Path snapshot, List<String> missing) throws SQLException, IOException {
        // Absolute and normalized so the startsWith check below compares like with like.
        Path dir = Path.of(PathManager.getAttachmentsDir()).toAbsolutePath().normalize();
        // Entry names already written; ZipOutputStream refuses duplicate entry names.
        Set<String> added = new HashSet<>();
        // A separate JDBC connection to the snapshot file.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + snapshot);
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT verification_id, file_path, file_name FROM attachments ORDER BY id")) {
            while (rs.next()) {
                String stored = rs.getString("file_path");
                String shown = rs.getString("file_name");
                // Stored path first, then the same file name in the attachments folder.
                Path file = findAttachment(stored, dir);
                byte[] bytes = null;
                try {
                    // The whole file is read before the entry is opened, so an unreadable file is
                    // listed as missing instead of leaving a half-written entry.
                    if (file != null) bytes = Files.readAllBytes(file);
                } catch (IOException e) {
                    System.err.println("⚠ Kunde inte läsa bilaga " + file + ": " + e.getMessage());
                }
                if (bytes == null) {
                    // Uses the shown name, or the last segment of the stored path when that name
                    // is blank.
                    missing.add("V" + rs.getInt("verification_id") + ": "
                        + (shown == null || shown.isBlank() ? fileNameOf(stored) : shown));
                    continue;
                }
                Path abs = file.toAbsolutePath().normalize();
                // Files inside the attachments folder keep their subfolders, e.g. dir/sub/a.pdf
                // becomes accounting/sub/a.pdf; files elsewhere go in flat by file name.
                // Backslashes become / for zip entry names.
                String entry = ATTACHMENTS + "/" + (abs.startsWith(dir)
                    ? dir.relativize(abs).toString().replace('\\', '/')
                    : abs.getFileName().toString());
                // When two rows map to the same entry, only the first row's file is stored.
                if (!added.add(entry)) continue;
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(bytes);
                zip.closeEntry();
            }
        }
    }

    /** Unikt namn: samma sekund får löpnummer -2, -3, … */
    private static String newBackupName(Path unit, String typ) {
        // Second resolution; backups in the same second get a numeric suffix.
        String stamp = LocalDateTime.now().format(STAMP);
        Set<String> taken = backupsIn(unit).stream()
            .map(p -> p.getFileName().toString().replaceFirst("_[A-Z]+\\.zip$", ""))
            .collect(Collectors.toSet());
        String name = "RBS_backup_" + stamp;
        // If "<stamp>" and "<stamp>-2" are taken, the loop stops at "<stamp>-3".
        for (int n = 2; taken.contains(name); n++) name = "RBS_backup_" + stamp + "-" + n;
        return name + "_" + typ + ".zip";
    }

    private static void prune(Path unit) {
        List<Path> all = newestFirst(backupsIn(unit));
        // With keep 10 and 12 backups the sublist is positions 10–11, the two oldest; with 10 or
        // fewer it is empty.
        for (Path old : all.subList(Math.min(getKeepCount(), all.size()), all.size())) {
            try {
                // Only files matching NAME in the unit folder are considered, so other files there
                // survive.
                Files.deleteIfExists(old);
                System.out.println("✓ Gammal backup borttagen: " + old.getFileName());
            } catch (IOException e) {
                // A failed delete is logged and the remaining old backups are still tried.
                System.err.println("⚠ Kunde inte ta bort gammal backup " + old + ": " + e.getMessage());
            }
        }
    }

    // ─── Återställning ───────────────────────────────────────────

    /** Backuper i vald mapp eller dess enhetsmapp, nyaste först. */
    public static List<Path> listAvailableBackups(Path folder) {
        // Returns a new empty list for null.
        if (folder == null) return new ArrayList<>();
        Map<String, Path> byName = new LinkedHashMap<>();
        // The unit subfolder is read first, so when the same file name exists in both folders,
        // putIfAbsent keeps the subfolder's copy.
        for (Path dir : List.of(folder.resolve(unitName()), folder)) {
            for (Path p : backupsIn(dir)) byName.putIfAbsent(p.getFileName().toString(), p);
        }
        return newestFirst(new ArrayList<>(byName.values()));
    }

    /** Läsbar etikett, t.ex. "2026-01-05 14:32:10" (eller "… (2)" för en andra backup samma sekund). */
    public static String readableBackupDate(Path backup) {
        // null gives "", which does not match and is returned as is.
        String name = backup == null ? "" : String.valueOf(backup.getFileName());
        Matcher m = NAME.matcher(name);
        if (!m.matches()) return name;
        // Groups "14", "32", "10" give "… 14:32:10"; suffix group 5, e.g. "2", appends " (2)".
        String label = m.group(1) + " " + m.group(2) + ":" + m.group(3) + ":" + m.group(4);
        return m.group(5) == null ? label : label + " (" + m.group(5) + ")";
    }

    /**
     * Kontrollerar backupen och packar upp den till pending-restore i datamappen.
     * Den läggs på plats vid nästa start; anroparen avslutar programmet.
     */
    public static RestoreResult performRestore(Path backup) {
        String shown = backup == null ? "" : String.valueOf(backup.getFileName());
        Path tmp = null;
        try {
            Path data = Path.of(PathManager.getAppDataDir());
            // Unpacking goes to pending-restore.tmp first, so applyPendingRestore, which looks
            // only for pending-restore, never sees a half-unpacked backup.
            tmp = data.resolve(PENDING + ".tmp");
            // Clears leftovers of an earlier attempt.
            deleteTree(tmp);
            Path db = tmp.resolve(STAGED_DB);
            Path att = tmp.resolve(ATTACHMENTS);
            // A null backup throws here and ends in the generic catch, giving a failure result.
            try (ZipFile zip = new ZipFile(backup.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    Path dest;
                    if (e.isDirectory()) continue;
                    if (name.matches("data/[^/]+\\.db")) dest = db;
                    else if (name.startsWith(ATTACHMENTS + "/")) dest = tmp.resolve(name).normalize();
                    else continue;
                    if (dest != db && !dest.startsWith(att)) continue;   // skydd mot ../ i zip-namn
                    // Creates nested attachment subfolders as needed.
                    Files.createDirectories(dest.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // A missing database entry, a failed integrity check or a missing verifications table
            // all reject the backup and remove the staging folder.
            if (!Files.isRegularFile(db) || !isValidDatabase(db)) {
                deleteTree(tmp);
                return new RestoreResult(false, Lang.get("backup.restoreInvalid", shown));
            }
            Path pending = data.resolve(PENDING);
            // Only after validation does a new restore replace an earlier staged one.
            deleteTree(pending);
            // Both folders are in the data folder, so the move renames the whole staged tree at
            // once.
            Files.move(tmp, pending);
            System.out.println("✓ Återställning förberedd från " + backup + " — genomförs vid nästa start");
            return new RestoreResult(true, Lang.get("backup.restoreStaged"));
        } catch (ZipException e) {
            deleteQuietly(tmp);
            return new RestoreResult(false, Lang.get("backup.restoreInvalid", shown));
        } catch (Exception e) {
            System.err.println("⚠ Återställning kunde inte förberedas: " + e);
            deleteQuietly(tmp);
            return new RestoreResult(false, Lang.get("backup.restoreFailed", msg(e)));
        }
    }

    /**
     * Lägger en förberedd återställning på plats. Anropas vid start innan databasen
     * öppnas. Nuvarande databas och bilagor sparas i pre-restore-&lt;tid&gt;. Stoppar
     * aldrig starten: vid fel lämnas nuvarande data orörd.
     */
    public static void applyPendingRestore() {
        // The outer catch keeps every failure, rollback errors included, from reaching the startup
        // code.
        try {
            Path data = Path.of(PathManager.getAppDataDir());
            Path pending = data.resolve(PENDING);
            // The normal case: nothing staged, nothing done.
            if (!Files.isDirectory(pending)) return;
            // One timestamp names both the pre-restore folder and, on failure, the abandoned
            // staging folder.
            String stamp = LocalDateTime.now().format(STAMP);
            Path db = Path.of(PathManager.getDatabasePath());
            Path att = Path.of(PathManager.getAttachmentsDir());
            Path keep = data.resolve("pre-restore-" + stamp);
            Path stagedAtt = pending.resolve(ATTACHMENTS);
            // Record which moves happened so the catch block undoes exactly those.
            boolean attKept = false;
            boolean attPlaced = false;
            try {
                Files.createDirectories(keep);
                // 1. Spara undan nuvarande databas; WAL töms först så att kopian är hel
                if (Files.exists(db)) {
                    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
                         Statement s = c.createStatement()) {
                        // TRUNCATE folds the WAL into the main file and empties it, so the file
                        // copy below holds all committed data.
                        s.execute("PRAGMA wal_checkpoint(TRUNCATE)");
                    }
                    // Copied rather than moved, so the current database stays in place until the
                    // final step.
                    Files.copy(db, keep.resolve(db.getFileName()));
                }
                for (String suffix : List.of("-wal", "-shm")) {
                    Path side = Path.of(db + suffix);
                    // The old database's -wal and -shm files are moved aside so the restored file
                    // is not opened alongside them.
                    if (Files.exists(side)) Files.move(side, keep.resolve(side.getFileName()));
                }
                // 2. Bilagorna byts som hel mapp
                if (Files.exists(att)) {
                    // The current attachment folder is moved whole into pre-restore.
                    Files.move(att, keep.resolve(ATTACHMENTS));
                    attKept = true;
                }
                // A backup without attachments still leaves an empty attachments folder.
                if (Files.isDirectory(stagedAtt)) {
                    Files.move(stagedAtt, att);
                    attPlaced = true;
                } else {
                    Files.createDirectories(att);
                }
                // 3. Databasen sist
                Files.move(pending.resolve(STAGED_DB), db, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                System.err.println("⚠ Återställningen kunde inte genomföras, nuvarande data behålls: " + e);
                // Rollback: restored attachments go back to staging, then the original folder is
                // returned; deleteTree first removes the folder created at step 2.
                if (attPlaced) Files.move(att, stagedAtt);
                if (attKept) {
                    deleteTree(att);
                    Files.move(keep.resolve(ATTACHMENTS), att);
                }
                // Försök inte igen vid varje start
                Files.move(pending, data.resolve(PENDING + "-failed-" + stamp));
                // The database move is the last step, so on any failure the current database file
                // was never replaced.
                return;
            }
            // Runs on the restored database, after it is in place.
            fixAttachmentPaths(db, att);
            // Removes what is left of the staging folder after its contents were moved out.
            deleteTree(pending);
            System.out.println("✓ Backup återställd. Tidigare data sparad i " + keep);
        } catch (Exception e) {
            System.err.println("⚠ Fel vid återställning: " + e);
        }
    }

    /** Bilagor som inte finns på sin sparade sökväg (annan dator/användare) pekas om till bilagemappen. */
    private static void fixAttachmentPaths(Path db, Path att) {
        // Opens the restored file directly, before the program's own connection exists.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            // Changes are collected first and written after the result set is closed.
            Map<Integer, String> moved = new LinkedHashMap<>();
            try (Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("SELECT id, file_path FROM attachments")) {
                while (rs.next()) {
                    String stored = rs.getString("file_path");
                    Path found = findAttachment(stored, att);
                    // Only rows found at a different path are changed; rows valid at their stored
                    // path, or not found anywhere, keep their path.
                    if (found != null && !found.toString().equals(stored)) moved.put(rs.getInt("id"), found.toString());
                }
            }
            // Each collected row is updated on its own by id.
            try (PreparedStatement ps = c.prepareStatement("UPDATE attachments SET file_path = ? WHERE id = ?")) {
                for (Map.Entry<Integer, String> m : moved.entrySet()) {
                    ps.setString(1, m.getValue());
                    ps.setInt(2, m.getKey());
                    ps.executeUpdate();
                }
            }
            if (!moved.isEmpty()) System.out.println("✓ " + moved.size() + " bilagesökvägar uppdaterade");
        } catch (SQLException e) {
            System.err.println("⚠ Kunde inte uppdatera bilagesökvägar: " + e.getMessage());
        }
    }

    /**
     * Both checks must pass: SQLite's integrity check and the presence of a verifications table.
     */
    private static boolean isValidDatabase(Path db) {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
             Statement s = c.createStatement()) {
            try (ResultSet rs = s.executeQuery("PRAGMA integrity_check")) {
                // integrity_check returns the single row "ok" when the file is intact, otherwise
                // rows describing problems.
                if (!rs.next() || !"ok".equalsIgnoreCase(rs.getString(1))) return false;
            }
            try (ResultSet rs = s.executeQuery(
                    "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = 'verifications'")) {
                // Rejects a valid SQLite file that is not this program's database.
                return rs.next() && rs.getInt(1) == 1;
            }
        } catch (SQLException e) {
            return false;
        }
    }

    // ─── Schemalagd backup (Windows Schemaläggaren) ──────────────

    /** Skapar/ersätter den dagliga uppgiften vid sparad tid. null = klart, "DEV" i utvecklingsläge, annars feltext. */
    public static String createWindowsTask() {
        // Rebuilds "HH:mm" from the saved time and passes it through the same check as user input.
        return createWindowsTask(String.format("%02d:%02d", getTaskHour(), getTaskMinute()));
    }

    /** Skapar/ersätter den dagliga uppgiften kl. {@code time} ("HH:mm"). null = klart, "DEV" i utvecklingsläge, annars feltext. */
    public static String createWindowsTask(String time) {
        String hhmm;
        try {
            // Parsing and reformatting normalizes the time, e.g. " 07:05 " becomes "07:05"; text
            // that doesn't fit HH:mm goes to the catch.
            hhmm = LocalTime.parse(time == null ? "" : time.trim(), TIME).format(TIME);
        } catch (Exception e) {
            return Lang.get("backup.taskBadTime", String.valueOf(time));
        }
        // Utvecklingsläget schemalägger aldrig: uppgiften skulle köra mot dev-datat
        if (PathManager.isDevMode()) return "DEV";
        // The command line the task will run; see taskCommand.
        String tr = taskCommand();
        // Windows: citattecken inne i /TR skrivs \" (ProcessBuilder citerar hela argumentet)
        String err = schtasks("/Create", "/SC", "DAILY", "/TN", TASK_NAME,
            "/TR", isWindows() ? tr.replace("\"", "\\\"") : tr, "/ST", hhmm, "/F");
        // The time is saved only when schtasks succeeded, so the stored time matches the created
        // task.
        if (err == null) {
            DatabaseManager.saveSetting(KEY_TASK_TIME, hhmm);
            System.out.println("✓ Schemalagd backup \"" + TASK_NAME + "\" skapad kl. " + hhmm);
        } else {
            System.err.println("⚠ Kunde inte skapa schemalagd backup: " + err);
        }
        return err;
    }

    public static void removeWindowsTask() {
        // Dev mode never touches the task, matching createWindowsTask.
        if (PathManager.isDevMode()) return;
        String err = schtasks("/Delete", "/TN", TASK_NAME, "/F");
        if (err == null) System.out.println("✓ Schemalagd backup borttagen");
        else System.err.println("⚠ Kunde inte ta bort schemalagd backup: " + err);
    }

    /** Frågar Schemaläggaren, så svaret stämmer även efter en återställd databas. */
    public static boolean isWindowsTaskCreated() {
        // schtasks /Query exits with 0 only when the task exists; dev mode answers false without
        // asking.
        return !PathManager.isDevMode() && schtasks("/Query", "/TN", TASK_NAME) == null;
    }

    /**
     * Both hour and minute come from the saved time, falling back to 12:00.
     */
    public static int getTaskHour() { return taskTime().getHour(); }

    public static int getTaskMinute() { return taskTime().getMinute(); }

    /** Körs programmet som den installerade RBS.exe? */
    public static boolean isInstalledExe() {
        // The executable of the running process; under a plain JVM this is the java launcher, so
        // the check fails.
        String name = fileNameOf(ProcessHandle.current().info().command().orElse(""));
        return name.equalsIgnoreCase("RBS.exe");
    }

    /** Startar RBS.exe som administratör (UAC). true bara om den upphöjda starten kom igång. */
    public static boolean restartAsAdmin() {
        // Only the installed executable on Windows is restarted.
        if (!isWindows() || !isInstalledExe()) return false;
        String exe = ProcessHandle.current().info().command().orElse("");
        try {
            // Single quotes are doubled because PowerShell reads them inside a single-quoted
            // string.
            Process p = new ProcessBuilder("powershell", "-NoProfile", "-Command",
                "Start-Process -FilePath '" + exe.replace("'", "''") + "' -Verb RunAs")
                .redirectErrorStream(true).start();
            // Output is drained before waiting so the child cannot block on a full pipe.
            p.getInputStream().readAllBytes();
            // Success is judged only by PowerShell's exit code 0.
            return p.waitFor() == 0;
        } catch (Exception e) {
            System.err.println("⚠ Kunde inte starta om som administratör: " + e.getMessage());
            return false;
        }
    }

    /** Kommandot som startar samma program med --backup (RBS.exe, annars java med klassväg). */
    private static String taskCommand() {
        List<String> parts = new ArrayList<>();
        // The running executable, or the java launcher under java.home if the process command is
        // unknown.
        parts.add(ProcessHandle.current().info().command()
            .orElse(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // The installed executable needs only --backup; a JVM run rebuilds module path,
        // properties, class path and main class.
        if (!isInstalledExe()) {
            String modulePath = System.getProperty("jdk.module.path");
            if (modulePath != null && !modulePath.isEmpty()) {
                parts.addAll(List.of("--module-path", modulePath, "--add-modules", "ALL-MODULE-PATH"));
            }
            // Samma läge och datamapp som nu (dev.mode behövs inte: DEV schemaläggs aldrig)
            for (String key : List.of(PathManager.PROD_FLAGGA, "app.data.path")) {
                String value = System.getProperty(key);
                // Only properties that are set are passed on.
                if (value != null && !value.isEmpty()) parts.add("-D" + key + "=" + value);
            }
            parts.addAll(List.of("-cp", System.getProperty("java.class.path", ""), RBS.class.getName()));
        }
        parts.add("--backup");
        // Parts containing spaces are wrapped in double quotes, e.g. a path under "Program Files".
        return parts.stream().map(s -> s.contains(" ") ? "\"" + s + "\"" : s).collect(Collectors.joining(" "));
    }

    /** Kör schtasks från PATH. null vid slutkod 0, annars utskriften/feltexten. */
    private static String schtasks(String... args) {
        // "schtasks" is looked up on PATH by ProcessBuilder.
        List<String> cmd = new ArrayList<>(List.of("schtasks"));
        cmd.addAll(List.of(args));
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            p.getOutputStream().close();   // inga frågor besvaras
            // All output is read before waitFor; stderr is merged in, so error text is captured
            // too.
            String out = new String(p.getInputStream().readAllBytes(), Charset.defaultCharset()).trim();
            int code = p.waitFor();
            // Exit 1 with no output gives "schtasks: exit 1".
            return code == 0 ? null : (out.isEmpty() ? "schtasks: exit " + code : out);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return msg(e);
        } catch (Exception e) {
            return msg(e);
        }
    }

    // ─── Hjälpmetoder ────────────────────────────────────────────

    private static String setting(String key, String def) {
        try {
            // A null value or a runtime failure in the store (for example before the database is
            // open) yields the default.
            String v = DatabaseManager.getSetting(key, def);
            return v == null ? def : v;
        } catch (RuntimeException e) {
            System.err.println("⚠ Kunde inte läsa inställningen " + key + ": " + e.getMessage());
            return def;
        }
    }

    private static LocalTime taskTime() {
        try {
            // An unreadable stored time falls back to 12:00.
            return LocalTime.parse(setting(KEY_TASK_TIME, DEFAULT_TASK_TIME).trim(), TIME);
        } catch (Exception e) {
            return LocalTime.parse(DEFAULT_TASK_TIME, TIME);
        }
    }

    /**
     * For example 0 → 1, 75 → 50, 10 → 10.
     */
    private static int clampKeep(int n) { return Math.max(1, Math.min(50, n)); }

    /**
     * Dev and production backups live in separate subfolders, so neither lists or prunes the
     * other's archives.
     */
    private static String unitName() { return PathManager.isDevMode() ? "RBS_DEV" : "RBS"; }

    private static boolean isWindows() {
        // Decides whether quotes in the task command are escaped for schtasks and whether
        // restartAsAdmin runs.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /**
     * A missing folder gives an empty list; only regular files matching NAME count, so .part files
     * are excluded.
     */
    private static List<Path> backupsIn(Path dir) {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> NAME.matcher(p.getFileName().toString()).matches() && Files.isRegularFile(p))
                    .collect(Collectors.toCollection(ArrayList::new));
        } catch (IOException e) {
            System.err.println("⚠ Kunde inte läsa " + dir + ": " + e.getMessage());
            return new ArrayList<>();
        }
    }

    private static List<Path> newestFirst(List<Path> backups) {
        // Sorts the given list in place and returns that same list.
        backups.sort(Comparator.comparing(BackupService::sortKey).reversed());
        return backups;
    }

    private static String sortKey(Path p) {
        Matcher m = NAME.matcher(p.getFileName().toString());
        if (!m.matches()) return "";
        // No suffix counts as 1, so within one second "<stamp>" sorts before "<stamp>-2".
        int n = m.group(5) == null ? 1 : Integer.parseInt(m.group(5));
        // Date, hhmmss and a six-digit counter concatenated, so text order is time order: e.g.
        // suffix 3 adds "000003".
        return m.group(1) + m.group(2) + m.group(3) + m.group(4) + String.format("%06d", n);
    }

    /** Bilagan på sparad sökväg, annars samma filnamn i bilagemappen (som ReminderService), annars null. */
    private static Path findAttachment(String stored, Path dir) {
        if (stored == null || stored.isBlank()) return null;
        try {
            Path p = Path.of(stored);
            // Path.of can throw on a path that is invalid on this system; that case falls through
            // to the file name.
            if (Files.isRegularFile(p)) return p;
        } catch (RuntimeException ignored) {
            // Ogiltig sökväg på denna dator, prova filnamnet
        }
        Path q = dir.resolve(fileNameOf(stored));
        // Null when neither location holds a regular file.
        return Files.isRegularFile(q) ? q : null;
    }

    /** Filnamnet efter sista / eller \ (sökvägar kan komma från Windows). */
    private static String fileNameOf(String path) {
        if (path == null) return "";
        // With no separator lastIndexOf gives -1, so the whole string is returned.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    private static void leaveFailedReminder(String message) {
        try {
            for (ReminderService.Reminder r : ReminderService.getActiveReminders()) {
                // Creates a new reminder only when no active BACKUP_FAILED reminder exists.
                if (FAILED_TYPE.equals(r.getType())) return;   // en aktiv räcker
            }
            ReminderService.createReminder(FAILED_TYPE, Lang.get("backup.failedReminderTitle"),
                Lang.get("backup.failedReminderMessage", message), LocalDate.now().toString(), "HIGH", null, null);
        } catch (Exception e) {
            System.err.println("⚠ Kunde inte skapa påminnelse om misslyckad backup: " + e.getMessage());
        }
    }

    private static void completeFailedReminders() {
        try {
            for (ReminderService.Reminder r : ReminderService.getActiveReminders()) {
                // Closes every active failure reminder, not just the latest.
                if (FAILED_TYPE.equals(r.getType())) ReminderService.completeReminder(r.getId());
            }
        } catch (Exception e) {
            System.err.println("⚠ Kunde inte stänga påminnelse om misslyckad backup: " + e.getMessage());
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (root == null || !Files.exists(root)) return;
        try (Stream<Path> s = Files.walk(root)) {
            // Reverse path order deletes children before their parent folders.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }

    private static void deleteQuietly(Path root) {
        try {
            deleteTree(root);
        } catch (IOException e) {
            // Used on error paths, where a failed cleanup must not replace the original error
            // result.
            System.err.println("⚠ Kunde inte ta bort " + root + ": " + e.getMessage());
        }
    }

    private static String msg(Exception e) {
        // Some exceptions have a null message; the exception's own text is used then.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
