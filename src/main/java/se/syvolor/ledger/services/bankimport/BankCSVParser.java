/*
 * Reads a bank statement export and turns its rows into BankTransaction objects, newest first.
 * parse sends XLSX profiles or .xlsx files to a parser loaded at run time through reflection, and
 * all other files to the CSV path. The CSV path detects the charset, the separator and the header
 * row, maps columns by header text, then parses each data row. autoDetectBank repeats the same
 * detection steps to choose the BankProfile whose expected columns best match the header. Row
 * failures are collected in the static lastRowErrors, which parse clears first, so
 * getLastRowErrors reflects only the most recent call.
 */
package se.syvolor.ledger.services.bankimport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.syvolor.ledger.models.BankTransaction;
import se.syvolor.ledger.utils.Lang;

public class BankCSVParser {

    /** Rows of the last parse that could not be read; they are missing from its result. */
    static List<String> lastRowErrors = List.of();

    /**
     * Returns the field itself. It stays the empty list after an XLSX parse or a failed CSV parse,
     * because only a completed CSV parse assigns a new list.
     */
    public static List<String> getLastRowErrors() { return lastRowErrors; }

    public static List<BankTransaction> parse(File file, BankProfile profile) throws IOException, BankParseException {
        // Cleared before dispatch so that errors from an earlier call never show up after a call
        // that fails or takes the XLSX path.
        lastRowErrors = List.of();
        // Either the profile format or the file extension is enough to choose XLSX, so a CSV
        // profile given a .xlsx file still goes there.
        if (profile.getFileFormat() == BankProfile.FileFormat.XLSX ||
                file.getName().toLowerCase().endsWith(".xlsx")) {
            return parseXLSX(file, profile);
        }
        return parseCSV(file, profile);
    }

    private static List<BankTransaction> parseCSV(File file, BankProfile profile) throws IOException, BankParseException {
        Charset charset = detectCharset(file);
        // A null or invalid pattern in the profile falls back to yyyy-MM-dd instead of failing the
        // import.
        DateTimeFormatter dateFmt = safeFormatter(profile.getDateFormat());

        List<String> lines = Files.readAllLines(file.toPath(), charset);
        // A byte-order mark decodes to U+FEFF at the start of the first line; removing it keeps
        // the first header cell matchable.
        if (!lines.isEmpty() && lines.get(0).startsWith("\uFEFF"))
            lines.set(0, lines.get(0).substring(1));
        // Blank lines are dropped before the two-row check, and row numbers in later error
        // messages count only the lines that remain.
        lines.removeIf(l -> l.trim().isEmpty());

        if (lines.size() < 2)
            throw new BankParseException(Lang.get("service.bank.tooFewRows", profile.getDisplayName()));

        // The profile separator only serves as fallback and tie-breaker; the line content decides.
        String sep = detectSeparator(lines, profile.getSeparator());
        // Preamble lines may come before the header; the first line whose cells map date,
        // description and amount is taken.
        int headerIndex = findHeaderRow(lines, sep);
        if (headerIndex < 0) {
            throw new BankParseException(Lang.get("service.bank.headerNotFoundCsv", profile.getDisplayName()));
        }
        ColumnMapping mapping = detectColumns(splitCSVLine(lines.get(headerIndex), sep), profile);

        List<BankTransaction> transactions = new ArrayList<>();
        List<String> rowErrors = new ArrayList<>();
        // A row shorter than the amount column, or whose date cell does not look like a date (such
        // as a totals footer), is skipped silently and is not counted as an error.
        for (int i = headerIndex + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isEmpty()) continue;
            try {
                String[] cols = splitCSVLine(line, sep);
                if (cols.length <= mapping.amountIndex) continue;
                String maybeDate = getField(cols, mapping.dateIndex).trim();
                if (maybeDate.isEmpty() || !looksLikeDate(maybeDate)) continue;
                BankTransaction tx = parseRow(cols, mapping, dateFmt);
                tx.setRawLine(line); // <-- store original line
                transactions.add(tx);
            } catch (Exception e) {
                rowErrors.add(Lang.get("service.bank.rowError", String.valueOf(i + 1), e.getMessage()));
            }
        }

        // Bad rows only cause a failure when no row could be parsed; otherwise they are dropped
        // and their messages are kept for getLastRowErrors.
        if (transactions.isEmpty() && !rowErrors.isEmpty()) {
            throw new BankParseException(Lang.get("service.bank.noTransactionsCsv", rowErrors.get(0), profile.getDisplayName()));
        }
        lastRowErrors = rowErrors;

        // Newest first; the list sort is stable, so rows with the same date keep their file order.
        transactions.sort(Comparator.comparing(BankTransaction::getDate).reversed());
        return transactions;
    }

    private static int findHeaderRow(List<String> lines, String sep) {
        for (int i = 0; i < Math.min(lines.size(), 25); i++) {
            String l = lines.get(i);
            if (l.startsWith("\uFEFF")) l = l.substring(1);
            if (tryDetectColumns(splitCSVLine(l, sep)) != null) return i;
        }
        return -1;
    }

    private static List<BankTransaction> parseXLSX(File file, BankProfile profile)
            throws IOException, BankParseException {
        try {
            // Loaded by name at run time so this class works without it; when it is absent the
            // xlsxMissing text is raised. It must expose a static parse(File, BankProfile).
            Class<?> xlsxClass = Class.forName("se.syvolor.ledger.services.bankimport.BankXLSXParser");
            return (List<BankTransaction>) xlsxClass
                    .getMethod("parse", File.class, BankProfile.class)
                    .invoke(null, file, profile);
        } catch (ClassNotFoundException e) {
            throw new BankParseException(
                    Lang.get("service.bank.xlsxMissing", profile.getDisplayName()));
        } catch (InvocationTargetException e) {
            // Reflection wraps whatever the target threw; unwrapping lets BankParseException and
            // IOException reach the caller unchanged, and any other cause is reported by its
            // message.
            Throwable cause = e.getCause();
            if (cause instanceof BankParseException) throw (BankParseException) cause;
            if (cause instanceof IOException ioe) throw ioe;
            throw new BankParseException("Fel vid XLSX-parsning: " + cause.getMessage());
        } catch (Exception e) {
            throw new BankParseException("Fel vid XLSX-parsning: " + e.getMessage());
        }
    }

    /**
     * Returns null instead of propagating IOException or reflection errors, so callers must treat
     * null as not detected.
     */
    public static BankProfile autoDetectBank(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".xlsx")) {
            try {
                Class<?> xlsxClass = Class.forName("se.syvolor.ledger.services.bankimport.BankXLSXParser");
                return (BankProfile) xlsxClass.getMethod("autoDetect", File.class)
                        .invoke(null, file);
            } catch (Exception e) { return null; }
        }
        try {
            Charset cs = detectCharset(file);
            List<String> lines = Files.readAllLines(file.toPath(), cs);
            if (!lines.isEmpty() && lines.get(0).startsWith("\uFEFF"))
                lines.set(0, lines.get(0).substring(1));
            lines.removeIf(l -> l.trim().isEmpty());
            if (lines.size() < 2) return null;

            // No profile is known yet, so semicolon only decides ties.
            String sep = detectSeparator(lines, ";"); // auto endast på CSV-familj
            int hdr = findHeaderRow(lines, sep);
            if (hdr < 0) return null;
            String[] cols = splitCSVLine(lines.get(hdr), sep);
            if (tryDetectColumns(cols) == null) return null;
            return bestProfileGuess(cols);
        } catch (IOException e) { return null; }
    }

    /**
     * Scores each non-XLSX profile by how many of its expected columns match some normalized
     * header, where either string containing the other counts as a match. Empty headers are
     * skipped because every name contains the empty string. Only a strictly higher score replaces
     * the leader, so ties keep the earlier profile, and at least two matches are required.
     * Example: headers datum, text and belopp against expected Datum, Text, Belopp and Saldo score
     * 3.
     */
    private static BankProfile bestProfileGuess(String[] headers) {
        String[] normHeaders = new String[headers.length];
        for (int i = 0; i < headers.length; i++) normHeaders[i] = normalize(headers[i]);
        BankProfile best = null; int bestScore = 0;
        for (BankProfile bp : BankProfile.values()) {
            if (bp.getFileFormat() == BankProfile.FileFormat.XLSX) continue;
            int score = 0;
            for (String exp : bp.getExpectedColumns()) {
                String ne = normalize(exp);
                for (String h : normHeaders) { if (!h.isEmpty() && (h.contains(ne) || ne.contains(h))) { score++; break; } }
            }
            if (score > bestScore) { bestScore = score; best = bp; }
        }
        return bestScore >= 2 ? best : null;
    }

    /**
     * Column positions found in a header row, where -1 means not found; date, description and
     * amount are required, and balance is optional.
     */
    static class ColumnMapping {
        int dateIndex = -1, descriptionIndex = -1, amountIndex = -1, balanceIndex = -1;
    }

    private static ColumnMapping detectColumns(String[] headers, BankProfile profile) throws BankParseException {
        ColumnMapping m = tryDetectColumns(headers);
        if (m == null) throw new BankParseException(Lang.get("service.bank.columnsNotFoundCsv", profile.getDisplayName()));
        return m;
    }

    /**
     * Returns null rather than throwing so that findHeaderRow can use the same test to probe
     * candidate lines.
     */
    private static ColumnMapping tryDetectColumns(String[] headers) {
        ColumnMapping m = new ColumnMapping();
        String[] h = new String[headers.length];
        for (int i = 0; i < headers.length; i++) h[i] = normalize(headers[i]);
        // Names are tried in list order, and for each name the first header containing it wins. A
        // specific name listed early therefore takes priority over a generic one like datum that
        // many headers contain.
        m.dateIndex = findColumn(h, "bokforingsdatum","bokforingsdag","transaktionsdatum","transaktionsdag","reskontradatum","valutadatum","datum","date","bokfordatum");
        m.descriptionIndex = findColumn(h, "text/mottagare","beskrivning","avsandare/mottagare","meddelande","mottagare","narrative","description","text","referens","info");
        m.amountIndex = findColumn(h, "transaktionsbelopp","belopp","amount","summa","belopp (sek)");
        m.balanceIndex = findColumn(h, "bokfort saldo","saldo","balance","disponibelt belopp");
        if (m.dateIndex == -1 || m.descriptionIndex == -1 || m.amountIndex == -1) return null;
        return m;
    }
    /**
     * Trims, lowercases and removes double quotes, then folds å and ä to a and ö to o, so headers
     * match the ASCII candidate names.
     */
    static String normalize(String s) {
        return s.trim().toLowerCase()
                .replace("\"","").replace("ä","a").replace("ö","o").replace("å","a")
                .replace("Ä","a").replace("Ö","o").replace("Å","a");
    }
    private static int findColumn(String[] h, String... c) {
        for (String cc : c) for (int i = 0; i < h.length; i++) if (h[i].equals(cc) || h[i].contains(cc)) return i;
        return -1;
    }

    /**
     * Date and amount failures propagate to the row loop, and an empty amount cell gives 0.0.
     * Balance is set only when its column exists in this row and is non-empty.
     */
    private static BankTransaction parseRow(String[] c, ColumnMapping m, DateTimeFormatter df) {
        BankTransaction tx = new BankTransaction();
        tx.setDate(parseFlexibleDate(getField(c, m.dateIndex).trim(), df));
        tx.setDescription(getField(c, m.descriptionIndex).trim());
        tx.setAmount(parseSwedishDouble(getField(c, m.amountIndex)));
        if (m.balanceIndex >= 0 && m.balanceIndex < c.length) {
            String b = getField(c, m.balanceIndex).trim();
            if (!b.isEmpty()) tx.setBalance(parseSwedishDouble(b));
        }
        return tx;
    }

    /**
     * An index outside the row yields an empty string instead of an exception, and one pair of
     * surrounding double quotes is removed.
     */
    static String getField(String[] c, int i) {
        if (i < 0 || i >= c.length) return "";
        String s = c[i];
        if (s.startsWith("\"") && s.endsWith("\"") && s.length() >= 2) s = s.substring(1, s.length()-1);
        return s;
    }

    /**
     * Accepts year-first dates with -, / or . and an optional time part, day-first dates with a
     * four-digit year, or eight digits. This is only a filter; parseFlexibleDate decides the
     * value.
     */
    private static boolean looksLikeDate(String s) {
        s = s.replace("\"","").trim();
        return s.matches("\\d{4}[-/.]\\d{1,2}[-/.]\\d{1,2}([ T].*)?") || s.matches("\\d{1,2}[-/.]\\d{1,2}[-/.]\\d{4}") || s.matches("\\d{8}");
    }

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd","yyyy/MM/dd","yyyy.MM.dd","dd.MM.yyyy","dd/MM/yyyy","yyyyMMdd"};

    /**
     * Any time part after a space or T is cut off. Then the profile formatter is tried, then each
     * fixed pattern in order, and finally ISO parsing, whose exception becomes a row error. A
     * day-first date with dashes succeeds only through the profile formatter.
     */
    private static LocalDate parseFlexibleDate(String raw, DateTimeFormatter preferred) {
        String s = raw.replace("\"","").trim();
        int sp = s.indexOf(' '); if (sp > 0) s = s.substring(0, sp);
        int t = s.indexOf('T'); if (t > 0) s = s.substring(0, t);
        if (preferred != null) { try { return LocalDate.parse(s, preferred); } catch (DateTimeParseException ignored) {} }
        for (String p : DATE_PATTERNS) { try { return LocalDate.parse(s, DateTimeFormatter.ofPattern(p)); } catch (DateTimeParseException ignored) {} }
        return LocalDate.parse(s);
    }

    /**
     * Splits on sep only outside double quotes and keeps the quotes for getField to strip. For
     * a;"b;c";d the cells are a, "b;c" and d. A trailing separator adds an empty final cell.
     */
    static String[] splitCSVLine(String line, String sep) {
        List<String> f = new ArrayList<>();
        boolean q = false; StringBuilder cur = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') { q = !q; cur.append(c); }
            else if (String.valueOf(c).equals(sep) && !q) { f.add(cur.toString()); cur.setLength(0); }
            else cur.append(c);
        }
        f.add(cur.toString());
        return f.toArray(new String[0]);
    }

    /**
     * Removes quotes, spaces and no-break spaces. When both comma and dot occur, dots are
     * thousands separators and the comma is the decimal point: 1.234,56 becomes 1234.56, and -1
     * 234,50 becomes -1234.5. Null or empty input gives 0.0, and other non-numeric text throws
     * NumberFormatException.
     */
    public static double parseSwedishDouble(String v) {
        if (v == null) return 0.0;
        String s = v.trim().replace("\"","");
        if (s.isEmpty()) return 0.0;
        s = s.replace(" ","").replace("\u00A0","");
        if (s.contains(",") && s.contains(".")) s = s.replace(".","").replace(",",".");
        else s = s.replace(",",".");
        return Double.parseDouble(s);
    }

    /**
     * Reads the whole file into memory. A byte-order mark decides first, then a strict UTF-8
     * decode of all bytes; otherwise windows-1252 is used, or ISO-8859-1 if that charset is
     * unavailable.
     */
    static Charset detectCharset(File file) throws IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        if (b.length >= 3 && (b[0]&0xFF)==0xEF && (b[1]&0xFF)==0xBB && (b[2]&0xFF)==0xBF) return StandardCharsets.UTF_8;
        if (b.length >= 2 && (b[0]&0xFF)==0xFF && (b[1]&0xFF)==0xFE) return StandardCharsets.UTF_16LE;
        if (b.length >= 2 && (b[0]&0xFF)==0xFE && (b[1]&0xFF)==0xFF) return StandardCharsets.UTF_16BE;
        if (isValidUtf8(b)) return StandardCharsets.UTF_8;
        try { return Charset.forName("windows-1252"); } catch (Exception e) { return StandardCharsets.ISO_8859_1; }
    }
    static boolean isValidUtf8(byte[] b) {
        CharsetDecoder d = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try { d.decode(ByteBuffer.wrap(b)); return true; } catch (CharacterCodingException e) { return false; }
    }

    /**
     * For each candidate, builds a histogram over the first 15 lines of how many separators each
     * line has outside quotes, and takes the most frequent count. The candidate whose count recurs
     * on the most lines wins, with ties going to the larger count and then to the fallback. Ten
     * lines with four semicolons each beat a comma seen once on two lines. If no candidate appears
     * at all, the fallback is returned.
     */
    static String detectSeparator(List<String> lines, String fallback) {
        char[] cand = {';','\t',',','|'};
        int sample = Math.min(lines.size(), 15);
        String best = fallback; int bestFreq = -1, bestCount = -1;
        for (char c : cand) {
            Map<Integer,Integer> hist = new HashMap<>();
            for (int i=0;i<sample;i++) {
                int n = countOutsideQuotes(lines.get(i), c);
                if (n > 0) hist.merge(n, 1, Integer::sum);
            }
            if (hist.isEmpty()) continue;
            int modeN=0, modeF=0;
            for (var e : hist.entrySet()) if (e.getValue()>modeF || (e.getValue()==modeF && e.getKey()>modeN)) { modeF=e.getValue(); modeN=e.getKey(); }
            if (modeF>bestFreq || (modeF==bestFreq && modeN>bestCount) || (modeF==bestFreq && modeN==bestCount && String.valueOf(c).equals(fallback))) {
                best=String.valueOf(c); bestFreq=modeF; bestCount=modeN;
            }
        }
        return best;
    }
    /**
     * Toggles quote state the same way as splitCSVLine, so separators inside quoted cells are not
     * counted.
     */
    private static int countOutsideQuotes(String line, char sep) {
        boolean q=false; int n=0;
        for (int i=0;i<line.length();i++) { char c=line.charAt(i); if (c=='"') q=!q; else if (c==sep&&!q) n++; }
        return n;
    }
    private static DateTimeFormatter safeFormatter(String p) {
        try { return DateTimeFormatter.ofPattern(p); } catch (Exception e) { return DateTimeFormatter.ofPattern("yyyy-MM-dd"); }
    }

    /**
     * Carries a localized Lang message, except the XLSX wrap messages, which are fixed text.
     */
    public static class BankParseException extends Exception {
        public BankParseException(String msg) { super(msg); }
    }
}
