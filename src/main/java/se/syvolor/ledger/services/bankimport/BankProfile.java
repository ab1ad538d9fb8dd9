/*
 * Describes each supported bank's export as one enum constant, pairing what the import screen
 * shows (display name, colour, login address, instruction keys) with how the exported file is read
 * (format, separator, encoding, date pattern, a metadata-header flag and expected column headers).
 * BankXLSXParser reads the date pattern, expected columns, file format and display name. The
 * instruction keys are translated through Lang on every call to getInstructions. Autodetection
 * walks the constants in declaration order and returns the first one that fits, so reordering them
 * can change which profile is picked when two would match.
 */
package se.syvolor.ledger.services.bankimport;

import se.syvolor.ledger.utils.Lang;

public enum BankProfile {

    /**
     * Arguments follow the constructor order: display name, colour, login URL, instruction keys,
     * file format, separator, encoding, date pattern, metadata flag, expected column headers.
     */
    SEB(
        "SEB",
        "#379B46",
        "https://www.seb.se/",
        new String[]{
            "bankProfile.seb.step1",
            "bankProfile.seb.step2",
            "bankProfile.seb.step3"
        },
        FileFormat.CSV,
        ";",
        "ISO-8859-1",
        "yyyy-MM-dd",
        false,
        new String[]{"Bokforingsdatum", "Valutadatum", "Verifikationsnummer",
                     "Text/mottagare", "Belopp", "Saldo"}
    ),

    NORDEA(
        "Nordea",
        "#0000A0",
        "https://www.nordea.se/",
        new String[]{
            "bankProfile.nordea.step1",
            "bankProfile.nordea.step2",
            "bankProfile.nordea.step3"
        },
        FileFormat.CSV,
        ";",
        "ISO-8859-1",
        "yyyy-MM-dd",
        false,
        new String[]{"Bokforingsdag", "Belopp", "Avsandare/Mottagare",
                     "Meddelande", "Saldo"}
    ),

    SWEDBANK(
        "Swedbank",
        "#FF5F00",
        "https://online.swedbank.se/",
        new String[]{
            "bankProfile.swedbank.step1",
            "bankProfile.swedbank.step2",
            "bankProfile.swedbank.step3"
        },
        FileFormat.CSV,
        ";",
        "ISO-8859-1",
        "yyyy-MM-dd",
        false,
        new String[]{"Mottagare", "Datum", "Belopp"}
    ),

    /**
     * This is the only constant with FileFormat.XLSX, so it is the only profile
     * BankXLSXParser.autoDetect can return.
     */
    HANDELSBANKEN(
        "Handelsbanken",
        "#005FA0",
        "https://www.handelsbanken.se/",
        new String[]{
            "bankProfile.handelsbanken.step1",
            "bankProfile.handelsbanken.step2",
            "bankProfile.handelsbanken.step3"
        },
        FileFormat.XLSX,
        ";",
        "UTF-8",
        "yyyy-MM-dd",
        true,
        new String[]{"Reskontradatum", "Transaktionsdatum", "Text", "Belopp", "Saldo"}
    ),

    DANSKE_BANK(
        "Danske Bank",
        "#003755",
        "https://danskebank.se/logga-in",
        new String[]{
            "bankProfile.danske.step1",
            "bankProfile.danske.step2",
            "bankProfile.danske.step3"
        },
        FileFormat.CSV,
        ";",
        "ISO-8859-1",
        "yyyy-MM-dd",
        false,
        new String[]{"Datum", "Text", "Belopp", "Saldo"}
    ),

    LANSFORSAKRINGAR(
        "L\u00e4nsf\u00f6rs\u00e4kringar",
        "#005AA0",
        "https://www.lansforsakringar.se/",
        new String[]{
            "bankProfile.lf.step1",
            "bankProfile.lf.step2",
            "bankProfile.lf.step3"
        },
        FileFormat.CSV,
        ";",
        "ISO-8859-1",
        "yyyy-MM-dd",
        false,
        new String[]{"Datum", "Text", "Belopp", "Saldo"}
    ),

    SVEA_BANK(
        "Svea Bank",
        "#1B3C6E",
        "https://www.svea.com/",
        new String[]{
            "bankProfile.svea.step1",
            "bankProfile.svea.step2",
            "bankProfile.svea.step3"
        },
        FileFormat.CSV,
        ",",
        "UTF-8",
        "yyyy-MM-dd",
        true,
        new String[]{"Datum", "Meddelande", "Belopp", "Valuta", "Saldo"}
    ),

    KLARNA(
        "Klarna",
        "#FFB3C7",
        "https://app.klarna.com/",
        new String[]{
            "bankProfile.klarna.step1",
            "bankProfile.klarna.step2",
            "bankProfile.klarna.step3"
        },
        FileFormat.CSV,
        ";",
        "UTF-8",
        "yyyy-MM-dd",
        false,
        new String[]{"Datum", "Beskrivning", "Belopp", "Saldo"}
    );

    /**
     * Chooses the parser for a profile; BankXLSXParser.autoDetect skips every profile that is not
     * XLSX.
     */
    public enum FileFormat { CSV, XLSX }

    private final String displayName;
    private final String color;
    private final String loginUrl;
    /**
     * Holds Lang keys, not display text; getInstructions turns them into text.
     */
    private final String[] instructions;
    private final FileFormat fileFormat;
    private final String separator;
    private final String encoding;
    /**
     * A DateTimeFormatter pattern; when a cell does not fit it, BankXLSXParser retries with ISO
     * date parsing.
     */
    private final String dateFormat;
    private final boolean hasMetadataHeaders;
    /**
     * A row is taken as the header when at least two of these names, after normalization, appear
     * inside its cells. Normalization lowercases and folds the lowercase letters ä, ö and å to a,
     * o and a, so an exported header "Bokföringsdatum" still matches "Bokforingsdatum".
     */
    private final String[] expectedColumns;

    BankProfile(String displayName, String color, String loginUrl,
                String[] instructions, FileFormat fileFormat,
                String separator, String encoding, String dateFormat,
                boolean hasMetadataHeaders, String[] expectedColumns) {
        this.displayName       = displayName;
        this.color             = color;
        this.loginUrl          = loginUrl;
        this.instructions      = instructions;
        this.fileFormat        = fileFormat;
        this.separator         = separator;
        this.encoding          = encoding;
        this.dateFormat        = dateFormat;
        this.hasMetadataHeaders = hasMetadataHeaders;
        this.expectedColumns   = expectedColumns;
    }

    public String getDisplayName()   { return displayName; }
    public String getColor()         { return color; }
    public String getLoginUrl()      { return loginUrl; }
    /**
     * Builds a new array on each call, so the text follows whatever language Lang returns at that
     * moment; the array has one entry per key, in the same order.
     */
    public String[] getInstructions() {
        String[] translated = new String[instructions.length];
        for (int i = 0; i < instructions.length; i++)
            translated[i] = Lang.get(instructions[i]);
        return translated;
    }
    public FileFormat getFileFormat()        { return fileFormat; }
    public String getSeparator()             { return separator; }
    public String getEncoding()              { return encoding; }
    public String getDateFormat()            { return dateFormat; }
    public boolean hasMetadataHeaders()      { return hasMetadataHeaders; }
    public String[] getExpectedColumns()     { return expectedColumns; }
}
