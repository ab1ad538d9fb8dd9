/*
 * Checks the general ledger on four verifications booked once for the class, from January to March
 * 2023. It covers per-account debit, credit and balance totals in öre for a date range, the count
 * of active accounts, and the running statement for the bank account 1930. A second test drives
 * the general ledger view on the JavaFX thread through Fx, narrows its rows with the text filter
 * and exports them to an xlsx file. It types the file name into the native file chooser with
 * java.awt.Robot and dismisses the confirmation dialog that follows. The exported workbook is then
 * read back with Apache POI, and its rows and totals are compared with the filtered figures.
 */
package se.syvolor.ledger.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.syvolor.ledger.DataFolderTest;
import se.syvolor.ledger.Fx;
import se.syvolor.ledger.models.TransactionRow;
import se.syvolor.ledger.ui.views.GeneralLedgerView;

class GeneralLedgerJobsTest extends DataFolderTest {

    /**
     * Bounds of February 2023, inclusive at both ends; only the bookings of 10 and 20 February
     * fall inside them.
     */
    private static final LocalDate FEB_1 = LocalDate.parse("2023-02-01");
    private static final LocalDate FEB_28 = LocalDate.parse("2023-02-28");

    /**
     * The account name comes from LedgerService, so each row carries the name the ledger itself
     * gives; amounts are kronor.
     */
    private static TransactionRow row(int account, double debit, double credit) {
        return new TransactionRow(account, LedgerService.getAccountName(account), debit, credit);
    }

    private static void book(String date, String description, TransactionRow... rows) throws SQLException {
        VerificationService.saveVerification(LocalDate.parse(date), description, List.of(rows));
    }

    /**
     * Runs once for the class, so both tests read the same four verifications. Each booking
     * balances; for example, the sale's 1250 kr debit equals 1000 kr revenue plus 250 kr VAT
     * credit.
     */
    @BeforeAll
    static void bookFirstQuarter2023() throws SQLException {
        book("2023-01-20", "Egen insättning", row(1930, 10000, 0), row(2018, 0, 10000));
        book("2023-02-10", "Försäljning", row(1930, 1250, 0), row(3001, 0, 1000), row(2611, 0, 250));
        book("2023-02-20", "Mobilabonnemang", row(6212, 400, 0), row(2641, 100, 0), row(1930, 0, 500));
        book("2023-03-05", "Lokalhyra", row(5010, 3000, 0), row(1930, 0, 3000));
    }

    /**
     * Keyed by account in a TreeMap so the key order is ascending, which the list comparisons on
     * the key set rely on. Each value is {debit öre, credit öre, balance öre}.
     */
    private static Map<Integer, long[]> summaries(LocalDate from, LocalDate to) throws SQLException {
        Map<Integer, long[]> out = new TreeMap<>();
        for (GeneralLedgerService.AccountSummary s : GeneralLedgerService.getAccountSummaries(from, to)) {
            out.put(s.getAccountNumber(), new long[] {s.getTotalDebitOre(), s.getTotalCreditOre(), s.getBalanceOre()});
        }
        return out;
    }

    @Test
    void accountSummariesForPeriodAndAccountStatement() throws Exception {
        Map<Integer, long[]> feb = summaries(FEB_1, FEB_28);
        assertEquals(List.of(1930, 2611, 2641, 3001, 6212), List.copyOf(feb.keySet()));
        // Bank account in February: 1250 kr debit is 125000 öre and 500 kr credit is 50000 öre.
        // The balance is debit minus credit, 75000, so credit-only accounts such as 2611 come out
        // negative.
        assertArrayEquals(new long[] {125000, 50000, 75000}, feb.get(1930));
        assertArrayEquals(new long[] {0, 25000, -25000}, feb.get(2611));
        assertArrayEquals(new long[] {10000, 0, 10000}, feb.get(2641));
        assertArrayEquals(new long[] {0, 100000, -100000}, feb.get(3001));
        assertArrayEquals(new long[] {40000, 0, 40000}, feb.get(6212));
        assertEquals(5, GeneralLedgerService.getActiveAccountCount(FEB_1, FEB_28));
        // A one-day range on 10 February picks up only the sale's three accounts.
        assertEquals(List.of(1930, 2611, 3001), List.copyOf(summaries(LocalDate.parse("2023-02-10"), LocalDate.parse("2023-02-10")).keySet()));
        // The rent on 5 March lies just before this range, so no account has activity and the
        // result is empty.
        assertTrue(summaries(LocalDate.parse("2023-03-06"), LocalDate.parse("2023-03-31")).isEmpty());

        // The first of the three entries has verification id 0 and the January deposit of 10000 kr
        // as its amount, so it acts as the opening balance. Each later balance adds the amount:
        // 10000 + 1250 = 11250, then 11250 − 500 = 10750. Amounts here are kronor as doubles, not
        // öre.
        AccountStatementService.AccountStatement st = AccountStatementService.getAccountStatement(1930, FEB_1, FEB_28);
        List<AccountStatementService.Transaction> tx = st.getTransactions();
        assertEquals(3, tx.size());
        assertEquals(0, tx.get(0).getVerificationId());
        assertEquals(List.of(10000.0, 1250.0, -500.0), tx.stream().map(AccountStatementService.Transaction::getAmount).toList());
        assertEquals(List.of(10000.0, 11250.0, 10750.0), tx.stream().map(AccountStatementService.Transaction::getBalance).toList());
        assertEquals(10750.0, st.getBalance());
    }

    @Test
    void filteredSummariesAreExportedToXlsx() throws Exception {
        // The view is created and set up on the JavaFX thread. The first date picker found is the
        // start of the range and the second is the end, and refresh loads the February summaries.
        GeneralLedgerView view = Fx.call(GeneralLedgerView::new);
        Stage stage = Fx.call(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(view.getView(), 1000, 700));
            List<DatePicker> dates = view.getView().lookupAll(".date-picker").stream().map(DatePicker.class::cast).toList();
            dates.get(0).setValue(FEB_1);
            dates.get(1).setValue(FEB_28);
            view.refresh();
            return s;
        });
        try {
            TableView<?> table = Fx.call(() -> (TableView<?>) view.getView().lookup(".table-view"));
            // Polls for up to about 10 seconds, 100 tries of 100 ms, until the table has rows;
            // after that all five February accounts must be present.
            for (int i = 0; i < 100 && Fx.call(() -> table.getItems().isEmpty()); i++) Thread.sleep(100);
            assertEquals(5, Fx.call(() -> table.getItems().size()));
            // The filter field is the first TextField whose parent is an HBox. The items are read
            // in the same call right after setText, so the table must narrow at once, here to
            // 2611, 2641 and 3001.
            List<Integer> shown = Fx.call(() -> {
                view.getView().lookupAll(".text-field").stream()
                        .filter(n -> n instanceof TextField && n.getParent() instanceof HBox).map(TextField.class::cast)
                        .findFirst().orElseThrow().setText("moms");
                return table.getItems().stream().map(s -> ((GeneralLedgerService.AccountSummary) s).getAccountNumber()).toList();
            });
            assertEquals(List.of(2611, 2641, 3001), shown);

            Path xlsx = Files.createDirectories(dataDir.resolve("export")).resolve("gl.xlsx");
            // The export button is the second button among those that share a parent with a date
            // picker.
            Button export = Fx.call(() -> view.getView().lookupAll(".button").stream()
                    .filter(n -> n instanceof Button && n.getParent().getChildrenUnmodifiable().stream().anyMatch(DatePicker.class::isInstance))
                    .map(Button.class::cast).toList().get(1));
            // Fired with runLater rather than Fx.call, so the test thread stays free to type into
            // the file chooser that the export opens.
            Platform.runLater(export::fire);
            typeIntoFileChooser(xlsx);
            assertTrue(Files.exists(xlsx));
            // After the file is written, a dialog with an OK button appears; this retries for up
            // to about 10 seconds until one is found and dismissed.
            for (int i = 0; i < 100 && !Fx.call(() -> closeInfoDialog(stage)); i++) Thread.sleep(100);

            try (InputStream in = Files.newInputStream(xlsx); Workbook wb = new XSSFWorkbook(in)) {
                Sheet sheet = wb.getSheetAt(0);
                // Five rows: one before the data, the three filtered accounts and a total row, so
                // only the filtered accounts are exported, with amounts in kronor.
                assertEquals(5, sheet.getPhysicalNumberOfRows());
                assertRow(sheet.getRow(1), 2611, 0, 250, -250);
                assertRow(sheet.getRow(2), 2641, 100, 0, 100);
                assertRow(sheet.getRow(3), 3001, 0, 1000, -1000);
                Row total = sheet.getRow(4);
                // Totals sum the filtered rows only: debit 0 + 100 + 0 = 100, credit 250 + 0 +
                // 1000 = 1250, and balance 100 − 1250 = −1150.
                assertEquals(100.0, total.getCell(2).getNumericCellValue());
                assertEquals(1250.0, total.getCell(3).getNumericCellValue());
                assertEquals(-1150.0, total.getCell(4).getNumericCellValue());
            }
        } finally {
            Fx.run(stage::close);
        }
    }

    /**
     * Reads columns 0 and 2 to 4; column 1 is not checked.
     */
    private static void assertRow(Row row, int account, double debit, double credit, double balance) {
        assertEquals(account, (int) row.getCell(0).getNumericCellValue());
        assertEquals(debit, row.getCell(2).getNumericCellValue());
        assertEquals(credit, row.getCell(3).getNumericCellValue());
        assertEquals(balance, row.getCell(4).getNumericCellValue());
    }

    /**
     * Waits for the chooser by watching a 100 by 100 pixel square at the screen centre until it
     * changes, for up to about 10 seconds. It then allows another 700 ms before typing, and
     * Control+A selects any name already in the field so the typed path replaces it.
     */
    private static void typeIntoFileChooser(Path file) throws Exception {
        java.awt.Robot robot = new java.awt.Robot();
        robot.setAutoDelay(15);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle centre = new Rectangle(screen.width / 2 - 50, screen.height / 2 - 50, 100, 100);
        BufferedImage before = robot.createScreenCapture(centre);
        for (int i = 0; i < 100 && sameImage(before, robot.createScreenCapture(centre)); i++) Thread.sleep(100);
        Thread.sleep(700);
        robot.mouseMove(screen.width / 2, screen.height / 2);
        press(robot, KeyEvent.VK_A, KeyEvent.VK_CONTROL);
        // VK_A to VK_Z and VK_0 to VK_9 equal the uppercase ASCII values, so letters and digits
        // map to their own key codes. Uppercase letters and '_' are typed with Shift, '_' being
        // Shift+minus; for example, gl.xlsx becomes G, L, PERIOD, X, L, S, X.
        for (char c : file.toString().toCharArray()) {
            int code = switch (c) {
                case '/' -> KeyEvent.VK_SLASH;
                case '-', '_' -> KeyEvent.VK_MINUS;
                case '.' -> KeyEvent.VK_PERIOD;
                default -> Character.toUpperCase(c);
            };
            press(robot, code, Character.isUpperCase(c) || c == '_' ? KeyEvent.VK_SHIFT : 0);
        }
        press(robot, KeyEvent.VK_ENTER, 0);
        // If the file does not appear within about 10 seconds, Escape closes the chooser so the
        // export can return, and the caller's existence check then fails.
        for (int i = 0; i < 100 && !Files.exists(file); i++) Thread.sleep(100);
        if (!Files.exists(file)) press(robot, KeyEvent.VK_ESCAPE, 0);
    }

    /**
     * A modifier of 0 means none; otherwise the modifier is pressed before the key and released
     * after it, as in a real key chord.
     */
    private static void press(java.awt.Robot robot, int key, int modifier) {
        if (modifier != 0) robot.keyPress(modifier);
        robot.keyPress(key);
        robot.keyRelease(key);
        if (modifier != 0) robot.keyRelease(modifier);
    }

    /**
     * Compares only every fifth pixel in each direction, a 20 by 20 sample of the 100 by 100
     * capture. b must be at least as large as a, which holds for two captures of the same
     * rectangle.
     */
    private static boolean sameImage(BufferedImage a, BufferedImage b) {
        for (int x = 0; x < a.getWidth(); x += 5) {
            for (int y = 0; y < a.getHeight(); y += 5) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
            }
        }
        return true;
    }

    /**
     * Must run on the JavaFX thread. Returns true after firing the OK button of the first showing
     * window other than main whose root is a DialogPane, and false when none is showing yet so the
     * caller can retry.
     */
    private static boolean closeInfoDialog(Stage main) {
        for (Window w : Window.getWindows()) {
            if (w != main && w.isShowing() && w.getScene().getRoot() instanceof DialogPane pane
                    && pane.lookupButton(ButtonType.OK) instanceof Button ok) {
                ok.fire();
                return true;
            }
        }
        return false;
    }
}
