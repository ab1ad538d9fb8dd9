/*
 * Reads a bank statement exported as a spreadsheet into BankTransaction objects, using only the
 * first sheet. The header row is the first of the top rows that shares at least two names with the
 * profile's expected columns. Keyword search then fixes the date, text, amount and optional
 * balance columns, and each later row is converted on its own, so a bad row becomes an error
 * message rather than stopping the import. Parse errors go into BankCSVParser.lastRowErrors, a
 * static field shared with the CSV side, and autoDetect reuses the same header test to pick a
 * spreadsheet profile.
 */
package se.syvolor.ledger.services.bankimport;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;

import se.syvolor.ledger.models.BankTransaction;
import se.syvolor.ledger.utils.Lang;

public class BankXLSXParser {

    /**
     * Returns the transactions sorted newest first. It throws BankParseException when no header
     * row or required column is found, or when every data row failed; a sheet whose data rows are
     * all skipped gives an empty list.
     */
    public static List<BankTransaction> parse(File file, BankProfile profile)
            throws IOException, BankCSVParser.BankParseException {

        DateTimeFormatter formatter =
            DateTimeFormatter.ofPattern(profile.getDateFormat());

        List<BankTransaction> transactions = new ArrayList<>();
        List<String> errors = new ArrayList<>();

        // Try-with-resources closes the workbook even when a parse exception is thrown from inside
        // the block.
        try (Workbook workbook = WorkbookFactory.create(file)) {
            Sheet sheet = workbook.getSheetAt(0);
            int lastRow = sheet.getLastRowNum();

            // Hitta rubrikraden
            int headerRowIndex = -1;
            String[] headers = null;

            // Scans rows 0 to 20 inclusive, or fewer on a shorter sheet, and stops at the first
            // row with two or more matches. A title line that happens to contain two expected
            // names would therefore be taken as the header.
            for (int i = 0; i <= Math.min(lastRow, 20); i++) {
                Row row = sheet.getRow(i);
                if (row == null) continue;
                String[] cells = readRow(row);
                int matches = countColumnMatches(cells, profile.getExpectedColumns());
                if (matches >= 2) {
                    headerRowIndex = i;
                    headers = cells;
                    break;
                }
            }

            if (headerRowIndex == -1) {
                throw new BankCSVParser.BankParseException(Lang.get("service.bank.headerNotFoundXlsx", profile.getDisplayName()));
            }

            // Detektera kolumnindex
            int[] detected = detectColumns(headers);
            // Date, text and amount columns are required; the balance column may be missing and is
            // then -1.
            if (detected == null) {
                throw new BankCSVParser.BankParseException(Lang.get("service.bank.columnsNotFoundXlsx", profile.getDisplayName()));
            }

            int dateIdx   = detected[0];
            int textIdx   = detected[1];
            int beloppIdx = detected[2];
            int saldoIdx  = detected[3];

            // Läs datarader
            for (int i = headerRowIndex + 1; i <= lastRow; i++) {
                Row row = sheet.getRow(i);
                if (row == null) continue;

                // Any exception in one row, including a date that fits neither pattern, is caught
                // here and recorded, and the loop moves on to the next row.
                try {
                    String[] cells = readRow(row);
                    if (cells.length == 0) continue;

                    String dateStr = safeGet(cells, dateIdx).trim();
                    // A row with a blank date cell is skipped silently and is not counted as an
                    // error.
                    if (dateStr.isEmpty()) continue;

                    BankTransaction tx = new BankTransaction();

                    // readRow already turns date-formatted cells into ISO text, so the ISO
                    // fallback covers those cells when the profile pattern differs; if the
                    // fallback also fails, the exception reaches the row catch.
                    try {
                        tx.setDate(LocalDate.parse(dateStr, formatter));
                    } catch (DateTimeParseException e) {
                        tx.setDate(LocalDate.parse(dateStr));
                    }

                    String desc = safeGet(cells, textIdx).trim();
                    tx.setDescription(desc);

                    double amount = BankCSVParser.parseSwedishDouble(
                        safeGet(cells, beloppIdx));
                    tx.setAmount(amount);

                    // Checking the index avoids a lookup when no balance column exists, and an
                    // empty balance cell leaves the balance unset instead of failing the row.
                    if (saldoIdx >= 0) {
                        String saldoStr = safeGet(cells, saldoIdx).trim();
                        if (!saldoStr.isEmpty()) {
                            tx.setBalance(BankCSVParser.parseSwedishDouble(saldoStr));
                        }
                    }

                    // Keeps the whole row, cells joined with " | ", so the source row stays
                    // visible after import.
                    tx.setRawLine(String.join(" | ", cells));
                    transactions.add(tx);

                } catch (Exception e) {
                    // i is zero-based, so i + 1 gives the row number a spreadsheet program shows;
                    // sheet index 5 is reported as row 6.
                    errors.add(Lang.get("service.bank.rowError", String.valueOf(i + 1), e.getMessage()));
                }
            }
        }

        // The import fails only when every row failed. Partial errors are otherwise kept for
        // BankCSVParser.getLastRowErrors, and an empty result with no errors is an empty list.
        if (transactions.isEmpty() && !errors.isEmpty()) {
            throw new BankCSVParser.BankParseException(Lang.get("service.bank.noTransactionsXlsx", errors.get(0)));
        }
        // Only a successful parse overwrites the shared list; when the exception above is thrown,
        // the previous value remains.
        BankCSVParser.lastRowErrors = errors;

        // Every stored transaction has a date, because a row that fails to set one never reaches
        // the add call, so the comparator never meets a null date.
        transactions.sort(
            Comparator.comparing(BankTransaction::getDate).reversed());

        return transactions;
    }

    /**
     * Autodetektera profil för XLSX-filer.
     */
    public static BankProfile autoDetect(File file) {
        // Applies the same two-match header test as parse, but checks only XLSX profiles, in enum
        // order.
        try (Workbook workbook = WorkbookFactory.create(file)) {
            Sheet sheet = workbook.getSheetAt(0);

            for (BankProfile profile : BankProfile.values()) {
                if (profile.getFileFormat() != BankProfile.FileFormat.XLSX) continue;

                for (int i = 0; i <= Math.min(sheet.getLastRowNum(), 20); i++) {
                    Row row = sheet.getRow(i);
                    if (row == null) continue;
                    String[] cells = readRow(row);
                    int matches = countColumnMatches(cells, profile.getExpectedColumns());
                    if (matches >= 2) return profile;
                }
            }
        } catch (Exception ignored) { }
        // Returned both when no profile matches and when the file cannot be opened or read,
        // because every exception above is swallowed.
        return null;
    }

    // Hjälpmetoder

    /**
     * Läs en Excel-rad till String-array.
     */
    private static String[] readRow(Row row) {
        // getLastCellNum is one past the last cell index, or -1 for a row without cells, so it
        // serves directly as the array length.
        short last = row.getLastCellNum();
        if (last < 0) return new String[0];

        // Index i in the result is column i; missing cells become "", so column indexes from the
        // header row still line up with data rows that have gaps.
        String[] result = new String[last];
        DataFormatter formatter = new DataFormatter();

        for (int i = 0; i < last; i++) {
            Cell cell = row.getCell(i);
            if (cell == null) {
                result[i] = "";
                continue;
            }
            // Returnera dates som ISO-strängar
            if (cell.getCellType() == CellType.NUMERIC
                    && DateUtil.isCellDateFormatted(cell)) {
                LocalDate d = cell.getLocalDateTimeCellValue()
                    .toLocalDate();
                result[i] = d.toString();
            } else if (cell.getCellType() == CellType.NUMERIC) {
                // Belopp som talvärdet självt, oberoende av datorns språkinställning
                result[i] = NumberToTextConverter.toText(cell.getNumericCellValue());
            } else {
                // Numeric amounts are written by NumberToTextConverter above, so 1234.5 becomes
                // "1234.5" with no grouping or local decimal comma; other cells use
                // DataFormatter's display text.
                result[i] = formatter.formatCellValue(cell);
            }
        }
        return result;
    }

    /**
     * Counts each expected name at most once, because the break stops at the first cell that
     * contains it. For example, the headers "Datum", "Text" and "Belopp" checked against expected
     * names "Text", "Belopp" and "Saldo" give 2.
     */
    private static int countColumnMatches(String[] cells, String[] expectedCols) {
        int count = 0;
        for (String expected : expectedCols) {
            String normalExpected = normalize(expected);
            for (String cell : cells) {
                if (normalize(cell).contains(normalExpected)) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Returns the four indexes in the fixed order [date, text, amount, balance], which parse
     * unpacks by position.
     */
    private static int[] detectColumns(String[] headers) {
        // Returnera [dateIdx, textIdx, beloppIdx, saldoIdx] eller null
        String[] n = new String[headers.length];
        for (int i = 0; i < headers.length; i++) n[i] = normalize(headers[i]);

        // Keywords are tried in order and the first one found anywhere wins, so specific names
        // beat generic ones. For headers "bokforingsdatum, valutadatum, ..., text/mottagare,
        // belopp, saldo" this gives date 0 and text 3, not date 1.
        int dateIdx   = findCol(n, "bokforingsdatum", "bokforingsdag",
                                "reskontradatum", "transaktionsdatum",
                                "datum", "date");
        int textIdx   = findCol(n, "text/mottagare", "text", "beskrivning",
                                "avsandare/mottagare", "meddelande",
                                "mottagare", "description");
        int beloppIdx = findCol(n, "belopp", "amount", "summa");
        int saldoIdx  = findCol(n, "saldo", "balance", "disponibelt belopp");

        if (dateIdx == -1 || textIdx == -1 || beloppIdx == -1) return null;
        return new int[]{dateIdx, textIdx, beloppIdx, saldoIdx};
    }

    /**
     * Returns the first column containing the earliest keyword that matches; when several columns
     * contain the same keyword, column order decides.
     */
    private static int findCol(String[] headers, String... keywords) {
        for (String kw : keywords) {
            for (int i = 0; i < headers.length; i++) {
                if (headers[i].equals(kw) || headers[i].contains(kw))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Also strips double quotes, so a quoted header such as "\"Belopp\"" normalizes to "belopp".
     */
    private static String normalize(String s) {
        return s.trim().toLowerCase()
            .replace("\"", "")
            .replace("ä", "a").replace("ö", "o").replace("å", "a")
            .replace("Ä", "a").replace("Ö", "o").replace("Å", "a");
    }

    /**
     * Returns "" for a negative or out-of-range index and for a null entry, so short rows and a
     * missing balance column never throw.
     */
    private static String safeGet(String[] arr, int idx) {
        if (idx < 0 || idx >= arr.length) return "";
        return arr[idx] != null ? arr[idx] : "";
    }
}
