/*
 * Builds a scrollable help page out of localized text: a header, a row of quick-access buttons
 * that open dialogs, and an accordion of collapsible help sections. The constructor does all the
 * work once. It calls one create*Section method per section, in a fixed order. Each of those
 * methods fills a VBox using four small factories: paragraph, subheading, numbered step and FAQ
 * item. Every visible string comes from a Lang.get lookup by key at construction time, and no
 * later call replaces those labels. Callers only take the finished root node from getView.
 */
package se.syvolor.ledger.ui.views;

import javafx.geometry.Pos;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import se.syvolor.ledger.ui.dialogs.BookkeepingGuideDialog;
import se.syvolor.ledger.ui.dialogs.BugReportDialog;
import se.syvolor.ledger.ui.dialogs.RecommendedAccountsDialog;
import se.syvolor.ledger.utils.Lang;

/**
 * View with help documentation for bookkeeping.
 * Contains help articles and common bookkeeping transactions.
 */
public class HelpView {

    /**
     * Root node handed to callers; assigned once at the end of the constructor and final, so
     * getView returns the same ScrollPane for the life of this object.
     */
    private final ScrollPane view;

    /**
     * Builds the whole node tree eagerly, so every Lang.get call and every section method runs
     * here, before getView can be called.
     */
    public HelpView() {
        VBox content = new VBox();

        // Header
        VBox header = new VBox();
        // Both style classes are added together; the look of the header comes from the stylesheet,
        // not from code here.
        header.getStyleClass().addAll("page-header-blue", "dialog-header");

        // Title and subtitle are read from the language table once; changing the language later
        // does not update these labels.
        Label headerLabel = new Label(Lang.get("help.title"));
        headerLabel.getStyleClass().add("page-header-title");

        Label descLabel = new Label(Lang.get("help.subtitle"));
        descLabel.getStyleClass().add("page-header-subtitle");

        header.getChildren().addAll(headerLabel, descLabel);

        // Quick access section
        HBox quickAccess = new HBox();
        quickAccess.getStyleClass().add("help-quick-buttons");
        quickAccess.setAlignment(Pos.CENTER_LEFT);

        // Each of the three quick-access handlers creates a new dialog instance on every click; no
        // dialog is kept in a field between clicks.
        Button guideButton = new Button(Lang.get("help.guideBtn"));
        guideButton.getStyleClass().add("btn-secondary");
        guideButton.setOnAction(e -> {
            BookkeepingGuideDialog dialog = new BookkeepingGuideDialog();
            // The guide dialog is opened with show, as is the bug report dialog below.
            dialog.show();
        });

        Button accountsButton = new Button(Lang.get("help.accountTipsBtn"));
        accountsButton.getStyleClass().add("btn-secondary");
        accountsButton.setOnAction(e -> {
            // Unlike the other two buttons, the accounts tips dialog is opened with showAndWait.
            RecommendedAccountsDialog dialog = new RecommendedAccountsDialog();
            dialog.showAndWait();
        });

        // The spacer gets Hgrow ALWAYS, so it takes all leftover width in the row. That pushes the
        // bug report button to the right edge, while the label and the first two buttons stay on
        // the left.
        Region quickSpacer = new Region();
        HBox.setHgrow(quickSpacer, Priority.ALWAYS);

        Button bugReportButton = new Button(Lang.get("help.bugReportBtn"));
        bugReportButton.getStyleClass().add("btn-secondary");
        bugReportButton.setOnAction(e -> {
            BugReportDialog dialog = new BugReportDialog();
            dialog.show();
        });

        Label quickLabel = new Label(Lang.get("help.quickAccess"));
        quickLabel.getStyleClass().add("label-bold");
        // The order here sets the layout: the spacer must sit between the accounts button and the
        // bug report button, or the right-alignment effect moves to a different place.
        quickAccess.getChildren().addAll(quickLabel, guideButton, accountsButton, quickSpacer, bugReportButton);

        // Help sections (accordion)
        VBox helpContent = new VBox();
        // Extra wrapper around the accordion so it can be styled apart from the header and the
        // button row.
        helpContent.getStyleClass().add("help-accordion-wrapper");

        // An Accordion shows at most one expanded pane at a time. Panes appear in the order they
        // are added below, which need not match the order the create methods are declared in; for
        // example, tips is added before limitations. After all panes are added, get(0), the quick
        // start pane, is made the expanded one; that call needs at least one pane already in the
        // list.
        Accordion accordion = new Accordion();

        // Quick start
        accordion.getPanes().add(createQuickStartSection());

        // Bookkeeping basics
        accordion.getPanes().add(createBookkeepingSection());

        // General ledger
        accordion.getPanes().add(createGeneralLedgerSection());

        // Invoicing
        accordion.getPanes().add(createInvoicingSection());

        // Customer register
        accordion.getPanes().add(createCustomerSection());

        // VAT
        accordion.getPanes().add(createVATSection());

        // RUT
        accordion.getPanes().add(createRUTSection());

        // ROT
        accordion.getPanes().add(createROTSection());

        // SIE
        accordion.getPanes().add(createSIESection());

        // Year-end
        accordion.getPanes().add(createYearEndSection());

        // SRU
        accordion.getPanes().add(createSRUSection());

        // Bank reconciliation
        accordion.getPanes().add(createReconciliationSection());

        // Backup
        accordion.getPanes().add(createBackupSection());

        // Recurring transactions
        accordion.getPanes().add(createRecurringSection());

        // Reminders
        accordion.getPanes().add(createRemindersSection());

        // Tips
        accordion.getPanes().add(createTipsSection());

        // Limitations
        accordion.getPanes().add(createLimitationsSection());

        // FAQ
        accordion.getPanes().add(createFAQSection());

        // Expand first section
        accordion.setExpandedPane(accordion.getPanes().get(0));

        // The accordion is added only after all its panes are filled and the first one is
        // expanded.
        helpContent.getChildren().add(accordion);

        // Vertical stacking order of the page: header, then the quick-access row, then the help
        // sections.
        content.getChildren().addAll(header, quickAccess, helpContent);

        // The whole page scrolls as one unit, so expanding a long section grows the content and
        // brings in the vertical scroll bar.
        view = new ScrollPane(content);
        // Fit-to-width ties the content width to the viewport. Together with the hidden horizontal
        // bar, this makes long labels wrap instead of widening the page.
        view.setFitToWidth(true);
        view.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // The vertical bar appears only when the content is taller than the viewport, for example
        // after a long section is expanded.
        view.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        view.getStyleClass().add("content-background");
    }

    /**
     * Quick start pane: an intro paragraph followed by six numbered steps. Each step reads a title
     * key and a description key of the form help.quickstart.stepN.title and
     * help.quickstart.stepN.desc.
     */
    private TitledPane createQuickStartSection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        content.getChildren().add(helpParagraph(Lang.get("help.quickstart.intro")));

        // The badge number is a literal string, separate from the key. Adding or reordering a step
        // means updating both the literal and the key suffix so they keep matching.
        content.getChildren().add(helpStep("1", Lang.get("help.quickstart.step1.title"),
            Lang.get("help.quickstart.step1.desc")));

        content.getChildren().add(helpStep("2", Lang.get("help.quickstart.step2.title"),
            Lang.get("help.quickstart.step2.desc")));

        content.getChildren().add(helpStep("3", Lang.get("help.quickstart.step3.title"),
            Lang.get("help.quickstart.step3.desc")));

        content.getChildren().add(helpStep("4", Lang.get("help.quickstart.step4.title"),
            Lang.get("help.quickstart.step4.desc")));

        content.getChildren().add(helpStep("5", Lang.get("help.quickstart.step5.title"),
            Lang.get("help.quickstart.step5.desc")));

        content.getChildren().add(helpStep("6", Lang.get("help.quickstart.step6.title"),
            Lang.get("help.quickstart.step6.desc")));

        // The pane title comes from a help.section.* key, and the VBox built above becomes the
        // pane's content.
        return new TitledPane(Lang.get("help.section.quickstart"), content);
    }

    /**
     * Bookkeeping basics: one intro paragraph, then pairs of subheading and paragraph. Each
     * paragraph key is its subheading key with Text appended, such as help.bookkeeping.principle
     * and help.bookkeeping.principleText.
     */
    private TitledPane createBookkeepingSection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        // Introduction
        content.getChildren().add(helpParagraph(Lang.get("help.bookkeeping.intro")));

        // Principle
        content.getChildren().add(helpSubheading(Lang.get("help.bookkeeping.principle")));
        // The paragraph must be added right after its subheading; the VBox shows children in
        // insertion order, so reordering the calls splits a heading from its text.
        content.getChildren().add(helpParagraph(Lang.get("help.bookkeeping.principleText")));

        // Method
        content.getChildren().add(helpSubheading(Lang.get("help.bookkeeping.method")));
        content.getChildren().add(helpParagraph(Lang.get("help.bookkeeping.methodText")));

        // Create
        content.getChildren().add(helpSubheading(Lang.get("help.bookkeeping.create")));
        content.getChildren().add(helpParagraph(Lang.get("help.bookkeeping.createText")));

        // Attachment
        content.getChildren().add(helpSubheading(Lang.get("help.bookkeeping.attachment")));
        content.getChildren().add(helpParagraph(Lang.get("help.bookkeeping.attachmentText")));

        // Search
        content.getChildren().add(helpSubheading(Lang.get("help.bookkeeping.search")));
        content.getChildren().add(helpParagraph(Lang.get("help.bookkeeping.searchText")));

        // Common transactions
        content.getChildren().add(helpSubheading(Lang.get("help.bookkeeping.common")));
        // The common transactions heading is followed by its own paragraph and then by more
        // specific entries for withdrawal, mileage, annulment, pending invoice and foreign
        // purchase.
        content.getChildren().add(helpParagraph(Lang.get("help.bookkeeping.commonText")));

        // Withdrawal
        content.getChildren().add(helpSubheading(Lang.get("help.bookkeeping.withdrawal")));
        content.getChildren().add(helpParagraph(Lang.get("help.bookkeeping.withdrawalText")));

        // Mileage
        content.getChildren().add(helpSubheading(Lang.get("help.bookkeeping.mileage")));
        content.getChildren().add(helpParagraph(Lang.get("help.bookkeeping.mileageText")));

        // Annul
        content.getChildren().add(helpSubheading(Lang.get("help.bookkeeping.annul")));
        content.getChildren().add(helpParagraph(Lang.get("help.bookkeeping.annulText")));

        // Pending invoice
        content.getChildren().add(helpSubheading(Lang.get("help.bookkeeping.pendingInvoice")));
        content.getChildren().add(helpParagraph(Lang.get("help.bookkeeping.pendingInvoiceText")));

        // Foreign purchase
        content.getChildren().add(helpSubheading(Lang.get("help.bookkeeping.foreignPurchase")));
        content.getChildren().add(helpParagraph(Lang.get("help.bookkeeping.foreignPurchaseText")));

        return new TitledPane(Lang.get("help.section.bookkeeping"), content);
    }

    /**
     * General ledger pane: an intro paragraph, then four subheading/paragraph pairs using the same
     * key-plus-Text convention.
     */
    private TitledPane createGeneralLedgerSection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        content.getChildren().add(helpParagraph(Lang.get("help.ledger.intro")));

        content.getChildren().add(helpSubheading(Lang.get("help.ledger.what")));
        content.getChildren().add(helpParagraph(Lang.get("help.ledger.whatText")));

        content.getChildren().add(helpSubheading(Lang.get("help.ledger.filter")));
        content.getChildren().add(helpParagraph(Lang.get("help.ledger.filterText")));

        content.getChildren().add(helpSubheading(Lang.get("help.ledger.drilldown")));
        content.getChildren().add(helpParagraph(Lang.get("help.ledger.drilldownText")));

        content.getChildren().add(helpSubheading(Lang.get("help.ledger.when")));
        content.getChildren().add(helpParagraph(Lang.get("help.ledger.whenText")));

        return new TitledPane(Lang.get("help.section.ledger"), content);
    }

    /**
     * Invoicing pane: it has no intro paragraph and starts directly with the first subheading; it
     * has seven subheading/paragraph pairs.
     */
    private TitledPane createInvoicingSection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        content.getChildren().add(helpSubheading(Lang.get("help.invoicing.create")));
        content.getChildren().add(helpParagraph(Lang.get("help.invoicing.createText")));

        content.getChildren().add(helpSubheading(Lang.get("help.invoicing.templates")));
        content.getChildren().add(helpParagraph(Lang.get("help.invoicing.templatesText")));

        content.getChildren().add(helpSubheading(Lang.get("help.invoicing.status")));
        content.getChildren().add(helpParagraph(Lang.get("help.invoicing.statusText")));

        content.getChildren().add(helpSubheading(Lang.get("help.invoicing.markPaid")));
        content.getChildren().add(helpParagraph(Lang.get("help.invoicing.markPaidText")));

        content.getChildren().add(helpSubheading(Lang.get("help.invoicing.credit")));
        content.getChildren().add(helpParagraph(Lang.get("help.invoicing.creditText")));

        content.getChildren().add(helpSubheading(Lang.get("help.invoicing.void")));
        content.getChildren().add(helpParagraph(Lang.get("help.invoicing.voidText")));

        content.getChildren().add(helpSubheading(Lang.get("help.invoicing.pdf")));
        content.getChildren().add(helpParagraph(Lang.get("help.invoicing.pdfText")));

        return new TitledPane(Lang.get("help.section.invoicing"), content);
    }

    /**
     * Customer register pane: an intro paragraph, then four subheading/paragraph pairs.
     */
    private TitledPane createCustomerSection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        content.getChildren().add(helpParagraph(Lang.get("help.customers.intro")));

        content.getChildren().add(helpSubheading(Lang.get("help.customers.add")));
        content.getChildren().add(helpParagraph(Lang.get("help.customers.addText")));

        content.getChildren().add(helpSubheading(Lang.get("help.customers.search")));
        content.getChildren().add(helpParagraph(Lang.get("help.customers.searchText")));

        content.getChildren().add(helpSubheading(Lang.get("help.customers.editDelete")));
        content.getChildren().add(helpParagraph(Lang.get("help.customers.editDeleteText")));

        content.getChildren().add(helpSubheading(Lang.get("help.customers.type")));
        content.getChildren().add(helpParagraph(Lang.get("help.customers.typeText")));

        return new TitledPane(Lang.get("help.section.customers"), content);
    }

    /**
     * VAT pane: seven subheading/paragraph pairs with no intro. Keys share the help.vat prefix.
     */
    private TitledPane createVATSection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        content.getChildren().add(helpSubheading(Lang.get("help.vat.when")));
        content.getChildren().add(helpParagraph(Lang.get("help.vat.whenText")));

        content.getChildren().add(helpSubheading(Lang.get("help.vat.deadlines")));
        content.getChildren().add(helpParagraph(Lang.get("help.vat.deadlinesText")));

        content.getChildren().add(helpSubheading(Lang.get("help.vat.howTo")));
        content.getChildren().add(helpParagraph(Lang.get("help.vat.howToText")));

        content.getChildren().add(helpSubheading(Lang.get("help.vat.xml")));
        content.getChildren().add(helpParagraph(Lang.get("help.vat.xmlText")));

        content.getChildren().add(helpSubheading(Lang.get("help.vat.rates")));
        content.getChildren().add(helpParagraph(Lang.get("help.vat.ratesText")));

        content.getChildren().add(helpSubheading(Lang.get("help.vat.reverse")));
        content.getChildren().add(helpParagraph(Lang.get("help.vat.reverseText")));

        content.getChildren().add(helpSubheading(Lang.get("help.vat.foreign")));
        content.getChildren().add(helpParagraph(Lang.get("help.vat.foreignText")));

        return new TitledPane(Lang.get("help.section.vat"), content);
    }

    /**
     * RUT pane: five subheading/paragraph pairs under the help.rut prefix, with no intro
     * paragraph.
     */
    private TitledPane createRUTSection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        content.getChildren().add(helpSubheading(Lang.get("help.rut.what")));
        content.getChildren().add(helpParagraph(Lang.get("help.rut.whatText")));

        content.getChildren().add(helpSubheading(Lang.get("help.rut.flow")));
        content.getChildren().add(helpParagraph(Lang.get("help.rut.flowText")));

        content.getChildren().add(helpSubheading(Lang.get("help.rut.tracking")));
        content.getChildren().add(helpParagraph(Lang.get("help.rut.trackingText")));

        content.getChildren().add(helpSubheading(Lang.get("help.rut.pnr")));
        content.getChildren().add(helpParagraph(Lang.get("help.rut.pnrText")));

        content.getChildren().add(helpSubheading(Lang.get("help.rut.dates")));
        content.getChildren().add(helpParagraph(Lang.get("help.rut.datesText")));

        return new TitledPane(Lang.get("help.section.rut"), content);
    }

    /**
     * ROT pane: built like the RUT pane but with six pairs, including the year and diff entries
     * that the RUT pane lacks.
     */
    private TitledPane createROTSection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        content.getChildren().add(helpSubheading(Lang.get("help.rot.what")));
        content.getChildren().add(helpParagraph(Lang.get("help.rot.whatText")));

        content.getChildren().add(helpSubheading(Lang.get("help.rot.year")));
        content.getChildren().add(helpParagraph(Lang.get("help.rot.yearText")));

        content.getChildren().add(helpSubheading(Lang.get("help.rot.flow")));
        content.getChildren().add(helpParagraph(Lang.get("help.rot.flowText")));

        content.getChildren().add(helpSubheading(Lang.get("help.rot.tracking")));
        content.getChildren().add(helpParagraph(Lang.get("help.rot.trackingText")));

        content.getChildren().add(helpSubheading(Lang.get("help.rot.diff")));
        content.getChildren().add(helpParagraph(Lang.get("help.rot.diffText")));

        content.getChildren().add(helpSubheading(Lang.get("help.rot.dates")));
        content.getChildren().add(helpParagraph(Lang.get("help.rot.datesText")));

        return new TitledPane(Lang.get("help.section.rot"), content);
    }

    /**
     * SIE pane: five subheading/paragraph pairs under the help.sie prefix.
     */
    private TitledPane createSIESection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        content.getChildren().add(helpSubheading(Lang.get("help.sie.what")));
        content.getChildren().add(helpParagraph(Lang.get("help.sie.whatText")));

        content.getChildren().add(helpSubheading(Lang.get("help.sie.where")));
        content.getChildren().add(helpParagraph(Lang.get("help.sie.whereText")));

        content.getChildren().add(helpSubheading(Lang.get("help.sie.when")));
        content.getChildren().add(helpParagraph(Lang.get("help.sie.whenText")));

        content.getChildren().add(helpSubheading(Lang.get("help.sie.export")));
        content.getChildren().add(helpParagraph(Lang.get("help.sie.exportText")));

        content.getChildren().add(helpSubheading(Lang.get("help.sie.import")));
        content.getChildren().add(helpParagraph(Lang.get("help.sie.importText")));

        return new TitledPane(Lang.get("help.section.sie"), content);
    }

    /**
     * Year-end pane: an intro paragraph, then four subheading/paragraph pairs.
     */
    private TitledPane createYearEndSection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        content.getChildren().add(helpParagraph(Lang.get("help.yearend.intro")));

        content.getChildren().add(helpSubheading(Lang.get("help.yearend.what")));
        content.getChildren().add(helpParagraph(Lang.get("help.yearend.whatText")));

        content.getChildren().add(helpSubheading(Lang.get("help.yearend.how")));
        content.getChildren().add(helpParagraph(Lang.get("help.yearend.howText")));

        content.getChildren().add(helpSubheading(Lang.get("help.yearend.effect")));
        content.getChildren().add(helpParagraph(Lang.get("help.yearend.effectText")));

        content.getChildren().add(helpSubheading(Lang.get("help.yearend.note")));
        content.getChildren().add(helpParagraph(Lang.get("help.yearend.noteText")));

        return new TitledPane(Lang.get("help.section.yearend"), content);
    }

    /**
     * SRU pane: six subheading/paragraph pairs under the help.sru prefix, with no intro.
     */
    private TitledPane createSRUSection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        content.getChildren().add(helpSubheading(Lang.get("help.sru.what")));
        content.getChildren().add(helpParagraph(Lang.get("help.sru.whatText")));

        content.getChildren().add(helpSubheading(Lang.get("help.sru.files")));
        content.getChildren().add(helpParagraph(Lang.get("help.sru.filesText")));

        content.getChildren().add(helpSubheading(Lang.get("help.sru.type")));
        content.getChildren().add(helpParagraph(Lang.get("help.sru.typeText")));

        content.getChildren().add(helpSubheading(Lang.get("help.sru.howTo")));
        content.getChildren().add(helpParagraph(Lang.get("help.sru.howToText")));

        content.getChildren().add(helpSubheading(Lang.get("help.sru.dates")));
        content.getChildren().add(helpParagraph(Lang.get("help.sru.datesText")));

        content.getChildren().add(helpSubheading(Lang.get("help.sru.tech")));
        content.getChildren().add(helpParagraph(Lang.get("help.sru.techText")));

        return new TitledPane(Lang.get("help.section.sru"), content);
    }

    /**
     * Backup pane: five subheading/paragraph pairs under the help.backup prefix, with no intro.
     */
    private TitledPane createBackupSection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        content.getChildren().add(helpSubheading(Lang.get("help.backup.auto")));
        content.getChildren().add(helpParagraph(Lang.get("help.backup.autoText")));

        content.getChildren().add(helpSubheading(Lang.get("help.backup.what")));
        content.getChildren().add(helpParagraph(Lang.get("help.backup.whatText")));

        content.getChildren().add(helpSubheading(Lang.get("help.backup.manual")));
        content.getChildren().add(helpParagraph(Lang.get("help.backup.manualText")));

        content.getChildren().add(helpSubheading(Lang.get("help.backup.restore")));
        content.getChildren().add(helpParagraph(Lang.get("help.backup.restoreText")));

        content.getChildren().add(helpSubheading(Lang.get("help.backup.law")));
        content.getChildren().add(helpParagraph(Lang.get("help.backup.lawText")));

        return new TitledPane(Lang.get("help.section.backup"), content);
    }

    /**
     * Bank reconciliation pane: an intro paragraph, then six subheading/paragraph pairs.
     */
    private TitledPane createReconciliationSection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        content.getChildren().add(helpParagraph(Lang.get("help.reconciliation.intro")));

        content.getChildren().add(helpSubheading(Lang.get("help.reconciliation.what")));
        content.getChildren().add(helpParagraph(Lang.get("help.reconciliation.whatText")));

        content.getChildren().add(helpSubheading(Lang.get("help.reconciliation.how")));
        content.getChildren().add(helpParagraph(Lang.get("help.reconciliation.howText")));

        content.getChildren().add(helpSubheading(Lang.get("help.reconciliation.diff")));
        content.getChildren().add(helpParagraph(Lang.get("help.reconciliation.diffText")));

        content.getChildren().add(helpSubheading(Lang.get("help.reconciliation.fix")));
        content.getChildren().add(helpParagraph(Lang.get("help.reconciliation.fixText")));

        content.getChildren().add(helpSubheading(Lang.get("help.reconciliation.when")));
        content.getChildren().add(helpParagraph(Lang.get("help.reconciliation.whenText")));

        content.getChildren().add(helpSubheading(Lang.get("help.reconciliation.future")));
        content.getChildren().add(helpParagraph(Lang.get("help.reconciliation.futureText")));

        return new TitledPane(Lang.get("help.section.reconciliation"), content);
    }

    /**
     * Recurring transactions pane: mixes forms. An intro paragraph, three numbered steps, then a
     * closing note paragraph after the steps.
     */
    private TitledPane createRecurringSection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        content.getChildren().add(helpParagraph(Lang.get("help.recurring.intro")));

        content.getChildren().add(helpStep("1", Lang.get("help.recurring.step1.title"),
            Lang.get("help.recurring.step1.desc")));

        content.getChildren().add(helpStep("2", Lang.get("help.recurring.step2.title"),
            Lang.get("help.recurring.step2.desc")));

        content.getChildren().add(helpStep("3", Lang.get("help.recurring.step3.title"),
            Lang.get("help.recurring.step3.desc")));

        // The note is added after the last step, so it shows below the numbered list rather than
        // above it.
        content.getChildren().add(helpParagraph(Lang.get("help.recurring.note")));

        return new TitledPane(Lang.get("help.section.recurring"), content);
    }

    /**
     * Reminders pane: an intro paragraph, five numbered steps whose literal numbers match their
     * key suffixes, and a closing note.
     */
    private TitledPane createRemindersSection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        content.getChildren().add(helpParagraph(Lang.get("help.reminders.intro")));

        content.getChildren().add(helpStep("1", Lang.get("help.reminders.step1.title"),
            Lang.get("help.reminders.step1.desc")));

        content.getChildren().add(helpStep("2", Lang.get("help.reminders.step2.title"),
            Lang.get("help.reminders.step2.desc")));

        content.getChildren().add(helpStep("3", Lang.get("help.reminders.step3.title"),
            Lang.get("help.reminders.step3.desc")));

        content.getChildren().add(helpStep("4", Lang.get("help.reminders.step4.title"),
            Lang.get("help.reminders.step4.desc")));

        content.getChildren().add(helpStep("5", Lang.get("help.reminders.step5.title"),
            Lang.get("help.reminders.step5.desc")));

        content.getChildren().add(helpParagraph(Lang.get("help.reminders.note")));

        return new TitledPane(Lang.get("help.section.reminders"), content);
    }

    /**
     * Limitations pane: an intro paragraph, then four subheading/paragraph pairs.
     */
    private TitledPane createLimitationsSection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        content.getChildren().add(helpParagraph(Lang.get("help.limitations.intro")));

        content.getChildren().add(helpSubheading(Lang.get("help.limitations.tax")));
        content.getChildren().add(helpParagraph(Lang.get("help.limitations.taxText")));

        content.getChildren().add(helpSubheading(Lang.get("help.limitations.depreciation")));
        content.getChildren().add(helpParagraph(Lang.get("help.limitations.depreciationText")));

        content.getChildren().add(helpSubheading(Lang.get("help.limitations.euSales")));
        content.getChildren().add(helpParagraph(Lang.get("help.limitations.euSalesText")));

        content.getChildren().add(helpSubheading(Lang.get("help.limitations.funds")));
        content.getChildren().add(helpParagraph(Lang.get("help.limitations.fundsText")));

        return new TitledPane(Lang.get("help.section.limitations"), content);
    }

    /**
     * Tips pane: five subheading/paragraph pairs, with no intro. Its method comes after the
     * limitations method, but the constructor adds this pane first.
     */
    private TitledPane createTipsSection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        content.getChildren().add(helpSubheading(Lang.get("help.tips.darkTheme")));
        content.getChildren().add(helpParagraph(Lang.get("help.tips.darkThemeText")));

        content.getChildren().add(helpSubheading(Lang.get("help.tips.searchVerifications")));
        content.getChildren().add(helpParagraph(Lang.get("help.tips.searchVerificationsText")));

        content.getChildren().add(helpSubheading(Lang.get("help.tips.testMode")));
        content.getChildren().add(helpParagraph(Lang.get("help.tips.testModeText")));

        content.getChildren().add(helpSubheading(Lang.get("help.tips.overview")));
        content.getChildren().add(helpParagraph(Lang.get("help.tips.overviewText")));

        content.getChildren().add(helpSubheading(Lang.get("help.tips.amounts")));
        content.getChildren().add(helpParagraph(Lang.get("help.tips.amountsText")));

        return new TitledPane(Lang.get("help.section.tips"), content);
    }

    /**
     * FAQ pane: question and answer keys are built from a counter rather than written out. For i =
     * 3 the keys are help.faq.q3 and help.faq.a3.
     */
    private TitledPane createFAQSection() {
        VBox content = new VBox();
        content.getStyleClass().add("help-section-content");

        // The bound is inclusive, so exactly 13 pairs are looked up, from q1/a1 to q13/a13. Adding
        // a question needs both new keys and a higher bound; lowering the bound silently drops the
        // last entries.
        for (int i = 1; i <= 13; i++) {
            String q = Lang.get("help.faq.q" + i);
            String a = Lang.get("help.faq.a" + i);
            content.getChildren().add(helpFAQ(q, a));
        }

        return new TitledPane(Lang.get("help.section.faq"), content);
    }

    /**
     * Body text factory. Wrapping is turned on so long text breaks across lines inside the width
     * set by the fit-to-width scroll pane.
     */
    private Label helpParagraph(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.getStyleClass().add("help-text");
        return label;
    }

    /**
     * Subheading factory. Wrapping is not enabled here, so a heading wider than the pane is cut
     * short by the Label's default overrun handling rather than moved onto a second line.
     */
    private Label helpSubheading(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("help-subheading");
        return label;
    }

    /**
     * Builds one numbered step as a row: a badge on the left showing the number, and a column on
     * the right with a bold-styled title over wrapped description text. TOP_LEFT alignment keeps
     * the badge level with the title when the description spans several lines.
     */
    private HBox helpStep(String number, String title, String description) {
        HBox step = new HBox();
        step.getStyleClass().addAll("help-step", "help-step-row");
        step.setAlignment(Pos.TOP_LEFT);

        Label numLabel = new Label(number);
        numLabel.getStyleClass().add("help-step-badge");
        // The minimum width and height stop the badge from shrinking below 32 by 32 when the row
        // is narrow, so the number stays readable next to a long description.
        numLabel.setMinWidth(32);
        numLabel.setMinHeight(32);
        numLabel.setAlignment(Pos.CENTER);

        VBox textBox = new VBox();
        // Reuses the account-card-text style class, so changes to that class in the stylesheet
        // also affect step text here.
        textBox.getStyleClass().add("account-card-text");
        // Lets the text column take all width the badge does not use; without it, the description
        // would not get room to wrap.
        HBox.setHgrow(textBox, Priority.ALWAYS);

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("help-step-title");

        Label descLabel = new Label(description);
        descLabel.getStyleClass().add("help-text");
        // Only the description wraps; the step title, like a subheading, stays on one line.
        descLabel.setWrapText(true);

        textBox.getChildren().addAll(titleLabel, descLabel);
        step.getChildren().addAll(numLabel, textBox);

        return step;
    }

    /**
     * Builds one FAQ entry as a vertical pair. The question label has its own style class; the
     * answer shares help-text with ordinary paragraphs. Both labels wrap, since questions can be
     * as long as answers.
     */
    private VBox helpFAQ(String question, String answer) {
        VBox faq = new VBox();
        faq.getStyleClass().addAll("help-faq", "help-faq-item");

        Label qLabel = new Label(question);
        qLabel.getStyleClass().add("help-faq-question");
        qLabel.setWrapText(true);

        Label aLabel = new Label(answer);
        aLabel.getStyleClass().add("help-text");
        aLabel.setWrapText(true);

        faq.getChildren().addAll(qLabel, aLabel);

        return faq;
    }

    /**
     * Returns the ScrollPane built in the constructor; repeated calls give the same node, so it
     * should be placed in only one parent at a time.
     */
    public ScrollPane getView() {
        return view;
    }

    /**
     * Does nothing. All labels keep the text that Lang.get returned when the constructor ran.
     */
    public void refresh() {
        // Static content
    }
}
