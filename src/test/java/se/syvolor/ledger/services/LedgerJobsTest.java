/*
 * Exercises the ledger services and views on verifications booked through VerificationService. It
 * covers listing, searching and sorting, the balance and date rules, attachments and comments,
 * annulment by a reversing verification, thumbnails in the detail window and the content of two
 * help dialogs. Amounts are entered in kronor and checked in öre, either as verification totals or
 * as the per-account net from net(). UI tests build their nodes on the JavaFX thread through Fx,
 * walk them with nodes() and check style classes and texts. Rule tests compare the next
 * verification number before and after rejected saves, so a failed booking must not use up a
 * number.
 */
package se.syvolor.ledger.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;

import se.syvolor.ledger.DataFolderTest;
import se.syvolor.ledger.Fx;
import se.syvolor.ledger.models.BASAccount;
import se.syvolor.ledger.models.TransactionRow;
import se.syvolor.ledger.models.Verification;
import se.syvolor.ledger.ui.dialogs.BookkeepingGuideDialog;
import se.syvolor.ledger.ui.dialogs.RecommendedAccountsDialog;
import se.syvolor.ledger.ui.views.LedgerView;
import se.syvolor.ledger.utils.PathManager;
import se.syvolor.ledger.utils.RegelBrott;

class LedgerJobsTest extends DataFolderTest {

    private static TransactionRow row(int account, double debit, double credit) {
        return new TransactionRow(account, LedgerService.getAccountName(account), debit, credit);
    }

    /**
     * Returns the id of the saved verification; saving throws SQLException for unbalanced rows and
     * RegelBrott for the rules tested below.
     */
    private static int book(String date, String description, TransactionRow... rows) throws SQLException {
        return VerificationService.saveVerification(LocalDate.parse(date), description, List.of(rows));
    }

    private static List<String> ids(List<Verification> list) {
        return list.stream().map(Verification::getId).toList();
    }

    /**
     * Verification ids are strings, so the int is converted before matching; throws
     * NoSuchElementException if the verification is not listed.
     */
    private static Verification listed(int id) throws SQLException {
        return LedgerService.loadVerifications().stream()
                .filter(v -> v.getId().equals(String.valueOf(id))).findFirst().orElseThrow();
    }

    /**
     * Sums debit minus credit in öre per account, merging several rows on one account; for
     * example, rows of 10 and 20 öre debit on 6570 give 30. A positive value is a net debit.
     */
    private static Map<Integer, Long> net(int id) throws SQLException {
        Map<Integer, Long> net = new TreeMap<>();
        for (LedgerService.TransactionRowData r : LedgerService.getTransactions(String.valueOf(id)).getRows()) {
            net.merge(r.getAccountNumber(), r.getDebitOre() - r.getCreditOre(), Long::sum);
        }
        return net;
    }

    /**
     * Flattens a node tree depth first. ScrollPane, TitledPane and Accordion are tested before
     * Parent because their content is reached through getContent and getPanes, not through
     * children that a skin creates, so content is found even in windows never shown.
     */
    private static List<Node> nodes(Node n) {
        List<Node> out = new ArrayList<>();
        out.add(n);
        if (n instanceof ScrollPane s) {
            if (s.getContent() != null) out.addAll(nodes(s.getContent()));
        } else if (n instanceof TitledPane t) {
            if (t.getContent() != null) out.addAll(nodes(t.getContent()));
        } else if (n instanceof Accordion a) {
            a.getPanes().forEach(p -> out.addAll(nodes(p)));
        } else if (n instanceof Parent p) {
            p.getChildrenUnmodifiable().forEach(c -> out.addAll(nodes(c)));
        }
        return out;
    }

    /**
     * Reads the dialog's private field named stage by reflection; if that field is renamed, this
     * throws NoSuchFieldException.
     */
    private static Parent stageRoot(Object dialog) throws Exception {
        Field f = dialog.getClass().getDeclaredField("stage");
        f.setAccessible(true);
        return ((Stage) f.get(dialog)).getScene().getRoot();
    }

    @Test
    void listSearchAndSortVerifications() throws Exception {
        // 1234.50 kr is 123450 öre on each side.
        int fee = book("2024-02-03", "Årsavgift Öresund", row(6981, 1234.50, 0), row(1930, 0, 1234.50));
        int other = book("2024-02-04", "Kontorsmaterial", row(6110, 300, 0), row(1930, 0, 300));
        assertEquals(123450, listed(fee).getTotalDebitOre());
        assertEquals(123450, listed(fee).getTotalCreditOre());

        // Each query must find the fee verification and not the other one. The queries are text in
        // any case (including å and Ö), the account number, and the amount written with a decimal
        // comma, with a non-breaking space as thousands separator, one decimal and a kr suffix, or
        // with a decimal point.
        for (String q : List.of("årsavgift", "ÖRESUND", "6981", "1234,50", "1\u00A0234,5 kr", "1234.50")) {
            List<String> found = ids(LedgerService.searchVerifications(q, true));
            assertTrue(found.contains(String.valueOf(fee)), q);
            assertFalse(found.contains(String.valueOf(other)), q);
        }
        assertTrue(LedgerService.searchVerifications("ingen sådan post", true).isEmpty());

        // The flag gives ascending ids when true and descending ids when false.
        List<Integer> asc = LedgerService.loadVerifications(true).stream().map(v -> Integer.valueOf(v.getId())).toList();
        List<Integer> desc = LedgerService.loadVerifications(false).stream().map(v -> Integer.valueOf(v.getId())).toList();
        assertEquals(asc.stream().sorted().toList(), asc);
        assertEquals(asc.reversed(), desc);
        // With false, the later booking comes first among the verifications that touch the bank
        // account 1930.
        List<String> bank = ids(LedgerService.searchVerifications("1930", false));
        assertTrue(bank.indexOf(String.valueOf(other)) < bank.indexOf(String.valueOf(fee)));
    }

    @Test
    void newVerificationWithSeveralRowsAndAttachment() throws Exception {
        // The receipt is copied to the path PathManager gives for this verification and file name,
        // after its folders are created, and only then is the path recorded.
        Path receipt = Files.writeString(dataDir.resolve("kvitto-varor.txt"), "Kvitto 1000 kr");
        int id = book("2024-03-05", "Inköp varor", row(4010, 800, 0), row(2641, 200, 0), row(1930, 0, 1000));
        String dest = PathManager.getAttachmentPath(String.valueOf(id), "kvitto-varor.txt");
        Files.createDirectories(Path.of(dest).getParent());
        Files.copy(receipt, Path.of(dest));
        LedgerService.addAttachment(String.valueOf(id), dest, "kvitto-varor.txt");

        LedgerService.TransactionResult tr = LedgerService.getTransactions(String.valueOf(id));
        // Rows come back in the order they were booked.
        assertEquals(List.of(4010, 2641, 1930), tr.getRows().stream().map(LedgerService.TransactionRowData::getAccountNumber).toList());
        assertEquals(Map.of(4010, 80000L, 2641, 20000L, 1930, -100000L), net(id));
        assertEquals(100000, tr.getTotalDebitOre());
        assertEquals(100000, tr.getTotalCreditOre());
        List<LedgerService.Attachment> att = LedgerService.getAttachments(String.valueOf(id));
        assertEquals("kvitto-varor.txt", att.get(0).fileName);
        assertEquals("Kvitto 1000 kr", Files.readString(Path.of(att.get(0).filePath)));

        int next = VerificationService.getNextVerificationNumber();
        // A 100 kr debit against a 99.99 kr credit is one öre apart. The save fails, and the next
        // verification number is unchanged, so the failed save used no number.
        assertThrows(SQLException.class, () -> book("2024-03-06", "Obalanserad", row(4010, 100, 0), row(1930, 0, 99.99)));
        assertEquals(next, VerificationService.getNextVerificationNumber());
    }

    @Test
    void verificationRulesOnRowsAndDates() throws Exception {
        // 0.10 + 0.20 is not exactly 0.30 as a double, yet the rows balance and net to exactly 30
        // öre, so each amount is turned into whole öre before the balance check.
        int cents = book("2024-03-07", "Öresrader", row(6570, 0.10, 0), row(6570, 0.20, 0), row(1930, 0, 0.30));
        assertEquals(Map.of(6570, 30L, 1930, -30L), net(cents));

        int next = VerificationService.getNextVerificationNumber();
        assertThrows(SQLException.class, () -> book("2024-03-08", "Ett öre fel", row(6570, 100.01, 0), row(1930, 0, 100)));
        // A verification with no rows and one dated tomorrow are both refused with RegelBrott,
        // unlike the SQLException for a one-öre imbalance.
        assertThrows(RegelBrott.class, () -> book("2024-03-08", "Inga rader"));
        assertThrows(RegelBrott.class, () -> VerificationService.saveVerification(LocalDate.now().plusDays(1),
                "Framtida", List.of(row(6570, 50, 0), row(1930, 0, 50))));
        assertEquals(next, VerificationService.getNextVerificationNumber());
    }

    @Test
    void attachmentsAndCommentAreStoredAndFound() throws Exception {
        int id = book("2024-04-02", "Lunch med kund", row(6072, 450, 0), row(1930, 0, 450));
        int neighbour = book("2024-04-03", "Parkering", row(5800, 60, 0), row(1930, 0, 60));
        String vid = String.valueOf(id);
        // Only the paths are recorded here; no files are written for these attachments.
        LedgerService.addAttachment(vid, dataDir.resolve("kvitto.png").toString(), "kvitto.png");
        LedgerService.addAttachment(vid, dataDir.resolve("faktura.pdf").toString(), "faktura.pdf");
        LedgerService.addAttachment(String.valueOf(neighbour), dataDir.resolve("p.pdf").toString(), "p.pdf");
        LedgerService.saveComment(vid, "Representation, två personer");

        List<LedgerService.Attachment> att = LedgerService.getAttachments(vid);
        // Attachments come back in the order they were added, each with the path given when it was
        // registered.
        assertEquals(List.of("kvitto.png", "faktura.pdf"), att.stream().map(a -> a.fileName).toList());
        assertEquals(dataDir.resolve("faktura.pdf").toString(), att.get(1).filePath);
        assertEquals(2, LedgerService.getAttachmentCount(vid));
        assertEquals(2, listed(id).getAttachmentCount());
        assertEquals("Representation, två personer", listed(id).getComment());
        // The one-argument search also matches the comment, ignoring case.
        assertEquals(List.of(vid), ids(LedgerService.searchVerifications("TVÅ PERSONER")));

        // Removal is per verification, so the neighbour keeps its one attachment.
        LedgerService.removeAllAttachments(vid);
        assertEquals(0, LedgerService.getAttachmentCount(vid));
        assertEquals(1, LedgerService.getAttachmentCount(String.valueOf(neighbour)));
    }

    @Test
    void detailWindowShowsImageAndPdfThumbnails() throws Exception {
        int id = book("2024-04-10", "Skrivare", row(5410, 2000, 0), row(1930, 0, 2000));
        Path png = dataDir.resolve("skrivare.png");
        // A 60 by 40 PNG of default black pixels and a one-page blank PDF, so one thumbnail comes
        // from an image and one from a PDF page.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        Path pdf = dataDir.resolve("skrivare.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf.toFile());
        }
        LedgerService.addAttachment(String.valueOf(id), png.toString(), "skrivare.png");
        LedgerService.addAttachment(String.valueOf(id), pdf.toString(), "skrivare.pdf");

        Stage main = Fx.call(() -> {
            LedgerView view = new LedgerView();
            Stage s = new Stage();
            s.setScene(new Scene(view.getView(), 1100, 700));
            s.show();
            view.refresh();
            return s;
        });
        try {
            Button viewButton = null;
            // Retries for about 10 seconds. applyCss and layout make the table create its cells so
            // the action buttons can be looked up, and the first button in this verification's row
            // opens its detail window.
            for (int i = 0; i < 100 && viewButton == null; i++) {
                Thread.sleep(100);
                viewButton = Fx.call(() -> {
                    main.getScene().getRoot().applyCss();
                    main.getScene().getRoot().layout();
                    for (Node n : main.getScene().getRoot().lookupAll(".table-action-buttons")) {
                        if (n.getParent() instanceof TableCell<?, ?> c && c.getTableRow().getItem() instanceof Verification v
                                && v.getId().equals(String.valueOf(id))) {
                            return (Button) ((Parent) n).getChildrenUnmodifiable().get(0);
                        }
                    }
                    return null;
                });
            }
            assertNotNull(viewButton);
            Button open = viewButton;
            List<ImageView> thumbs = Fx.call(() -> {
                open.fire();
                // The detail window is taken to be the last showing window other than the main
                // stage; its image views are collected before it is closed.
                Stage detail = (Stage) Window.getWindows().stream()
                        .filter(w -> w != main && w.isShowing()).reduce((a, b) -> b).orElseThrow();
                List<ImageView> found = nodes(detail.getScene().getRoot()).stream()
                        .filter(ImageView.class::isInstance).map(ImageView.class::cast).toList();
                detail.close();
                return found;
            });
            assertEquals(2, thumbs.size());
            // Each of the two thumbnails must have loaded without error and must have a positive
            // width.
            assertTrue(thumbs.stream().allMatch(t -> !t.getImage().isError() && t.getImage().getWidth() > 0));
        } finally {
            Fx.run(main::close);
        }
    }

    @Test
    void annulmentLeavesEveryAccountAtZero() throws Exception {
        int id = book("2024-05-10", "Inköp dator", row(5410, 8000, 0), row(2641, 2000, 0), row(1930, 0, 10000));
        Verification original = listed(id);
        // Returns the id of the reversing verification, which carries the date given here.
        int reversal = LedgerService.annulVerification(original.getId(), original.getDescription(),
                "Fel leverantör", LocalDate.parse("2024-05-10"));

        // The reversal swaps every row's side: the 8000 kr debit on 5410 becomes an 800000 öre
        // credit, shown as −800000, and the 10000 kr credit on 1930 becomes +1000000.
        assertEquals(Map.of(5410, -800000L, 2641, -200000L, 1930, 1000000L), net(reversal));
        assertEquals("2024-05-10", listed(reversal).getDate());
        // Original and reversal share one date, so the one-day summary holds three accounts, each
        // with a positive debit total and a balance of exactly zero.
        List<GeneralLedgerService.AccountSummary> day =
                GeneralLedgerService.getAccountSummaries(LocalDate.parse("2024-05-10"), LocalDate.parse("2024-05-10"));
        assertEquals(3, day.size());
        assertTrue(day.stream().allMatch(s -> s.getBalanceOre() == 0 && s.getTotalDebitOre() > 0));
    }

    @Test
    void annulmentRefusesReversalsInvoicesMissingAndFutureDates() throws Exception {
        int fuel = book("2024-06-10", "Bensin", row(5611, 500, 0), row(1930, 0, 500));
        // The calls below target the reversal itself, the invoice booking, an id not in the
        // ledger, and fuel with a date after today; each must throw RegelBrott.
        int reversal = LedgerService.annulVerification(String.valueOf(fuel), "Bensin", "Dubbelbokad", LocalDate.parse("2024-06-11"));
        int invoice = book("2024-06-12", "Faktura 2024-17 Kund AB", row(1510, 1250, 0), row(3001, 0, 1000), row(2611, 0, 250));
        int next = VerificationService.getNextVerificationNumber();

        assertThrows(RegelBrott.class, () -> LedgerService.annulVerification(
                String.valueOf(reversal), "x", "Ångra", LocalDate.parse("2024-06-12")));
        assertThrows(RegelBrott.class, () -> LedgerService.annulVerification(
                String.valueOf(invoice), "x", "Fel kund", LocalDate.parse("2024-06-12")));
        assertThrows(RegelBrott.class, () -> LedgerService.annulVerification(
                "99999", "x", "Finns inte", LocalDate.parse("2024-06-12")));
        assertThrows(RegelBrott.class, () -> LedgerService.annulVerification(
                String.valueOf(fuel), "x", "Framtid", LocalDate.now().plusDays(1)));
        // None of the refused annulments may use up a verification number.
        assertEquals(next, VerificationService.getNextVerificationNumber());
    }

    @Test
    void recommendedAccountsAndGuideBuildTheirContent() throws Exception {
        // Both dialogs are constructed on the JavaFX thread without being shown, and their stage
        // roots are walked with nodes().
        List<List<Node>> built = Fx.call(() -> List.of(
                nodes(stageRoot(new RecommendedAccountsDialog())),
                nodes(stageRoot(new BookkeepingGuideDialog()))));

        List<String> badges = built.get(0).stream()
                .filter(n -> n instanceof Label && n.getStyleClass().contains("account-number-badge"))
                .map(n -> ((Label) n).getText()).toList();
        assertTrue(built.get(0).stream().filter(Accordion.class::isInstance).mapToInt(a -> ((Accordion) a).getPanes().size()).sum() > 0);
        assertTrue(badges.size() > 0);
        // Badges and account cards must be equal in number, and each badge's trimmed text must be
        // a known BAS account.
        assertEquals(badges.size(), built.get(0).stream().filter(n -> n.getStyleClass().contains("account-card")).count());
        assertTrue(badges.stream().allMatch(b -> BASAccount.getAccount(Integer.parseInt(b.trim())) != null), badges.toString());

        // The guide has exactly ten titled sections.
        assertEquals(10, built.get(1).stream().filter(TitledPane.class::isInstance).count());
        List<String> codes = new ArrayList<>();
        built.get(1).stream().filter(n -> n instanceof Label && n.getStyleClass().contains("field-code"))
                .forEach(n -> {
                    // Picks standalone four-digit numbers out of each field-code label; at least
                    // 20 are expected, and each must be a known BAS account.
                    Matcher m = Pattern.compile("\\b\\d{4}\\b").matcher(((Label) n).getText());
                    while (m.find()) codes.add(m.group());
                });
        assertTrue(codes.size() >= 20);
        assertTrue(codes.stream().allMatch(c -> BASAccount.getAccount(Integer.parseInt(c)) != null), codes.toString());
    }
}
