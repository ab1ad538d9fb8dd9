package se.syvolor.ledger.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.Locale;

import javafx.scene.control.DatePicker;
import javafx.util.StringConverter;

/**
 * Datumhjälpare: långt datum för visning i UI:t och ISO "yyyy-MM-dd" för
 * in-/utmatning via datumväljare.
 */
public final class DateUtil {

    /** ETT datumformat i hela appen: ISO (yyyy-MM-dd). */
    public static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private DateUtil() {}

    /**
     * Långt datum enligt {@code common.longDate} i språkfilerna ({0}=veckodag,
     * {1}=dag, {2}=månad, {3}=år). Veckodagen får stor begynnelsebokstav.
     */
    public static String longDate(LocalDate date) {
        if (date == null) return "";
        Locale locale = Lang.getLocale();
        String weekday = date.getDayOfWeek().getDisplayName(TextStyle.FULL, locale);
        String month = date.getMonth().getDisplayName(TextStyle.FULL, locale);
        // Guards the substring calls, which would throw on an empty weekday name.
        if (!weekday.isEmpty()) {
            weekday = weekday.substring(0, 1).toUpperCase(locale) + weekday.substring(1);
        }
        return Lang.get("common.longDate", weekday, String.valueOf(date.getDayOfMonth()),
                month, String.valueOf(date.getYear()));
    }

    /**
     * Sätter ISO-formatet "yyyy-MM-dd" på en {@link DatePicker}: prompttext och
     * converter för visning och inmatning.
     */
    public static void applyIsoFormat(DatePicker picker) {
        if (picker == null) return;
        picker.setPromptText(Lang.get("common.dateFormatPrompt"));
        picker.setConverter(new StringConverter<>() {
            @Override
            public String toString(LocalDate date) {
                return date == null ? "" : ISO.format(date);
            }

            @Override
            public LocalDate fromString(String text) {
                // Ogiltig text behåller datumväljarens nuvarande värde.
                if (text == null || text.trim().isEmpty()) return null;
                try {
                    return LocalDate.parse(text.trim(), ISO);
                } catch (DateTimeParseException e) {
                    // An unparsable entry such as "2024-13-01" leaves the current date unchanged
                    // instead of clearing it or throwing.
                    return picker.getValue();
                }
            }
        });
    }
}
