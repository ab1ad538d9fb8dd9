package se.syvolor.ledger.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Visning och inläsning av belopp och tal med svenska konventioner:
 * {@link #TUSENTALSAVGRANSARE} (hårt blanksteg) mellan tusental och
 * {@link #DECIMALTECKEN} (kommatecken) som decimaltecken.
 */
public final class Money {

    /** Tecknet mellan tusental i siffror - hårt blanksteg (U+00A0). */
    public static final char TUSENTALSAVGRANSARE = '\u00A0';
    /** Decimaltecknet - appens konvention framför systemspråkets eget val. */
    public static final char DECIMALTECKEN = ',';

    /**
     * Symbolerna, skapade en gång. Minustecknet sätts uttryckligen till
     * bindestreck så att formaterade tal går att läsa in igen.
     */
    private static final DecimalFormatSymbols SYMBOLER = skapaSymboler();

    private static DecimalFormatSymbols skapaSymboler() {
        // ROOT avoids locale-dependent symbols; the separators are then overridden so output is
        // the same on every system.
        DecimalFormatSymbols symboler = new DecimalFormatSymbols(Locale.ROOT);
        symboler.setDecimalSeparator(DECIMALTECKEN);
        symboler.setGroupingSeparator(TUSENTALSAVGRANSARE);
        // Some locales use U+2212 as minus, which parseDecimal would otherwise need to map back.
        symboler.setMinusSign('-');
        return symboler;
    }

    /** Formaterare med svenska konventioner för mönstret i fråga. */
    private static DecimalFormat formatterare(String monster) {
        return new DecimalFormat(monster, SYMBOLER);
    }

    private Money() {}

    /** Svenskt belopp: "1 234,50 kr". */
    public static String kr(long ore) {
        return amount(ore) + " kr";
    }

    /** Bara talet: "1 234,50". */
    public static String amount(long ore) {
        // Scale 2 turns öre into kronor exactly, e.g. 123450 becomes 1234.50 and shows as "1
        // 234,50".
        return formatterare("#,##0.00").format(BigDecimal.valueOf(ore, 2));
    }

    /** Hel-krona, avrundat: "1 235 kr". */
    public static String krHeltal(long ore) {
        return formatterare("#,##0").format(
            BigDecimal.valueOf(ore, 2).setScale(0, RoundingMode.HALF_UP)) + " kr";
    }

    /** Samma visning, men ur kronor (double). */
    public static String krFromKr(double kronor) {
        return amountFromKr(kronor) + " kr";
    }

    /** Bara talet ur kronor: "1 234,50". */
    public static String amountFromKr(double kronor) {
        return formatterare("#,##0.00").format(kronor);
    }

    /** Hel-krona ur kronor, avrundat: "1 235 kr". */
    public static String krHeltalFromKr(double kronor) {
        return formatterare("#,##0").format(
            BigDecimal.valueOf(kronor).setScale(0, RoundingMode.HALF_UP)) + " kr";
    }

    /**
     * Läser användarens inmatade belopp i kronor (se {@link #parseDecimal})
     * och returnerar ÖRE, avrundat HALF_UP.
     */
    public static long parseOre(String text) {
        // 12.345 becomes 1234.5 then 1235 öre; longValueExact throws ArithmeticException when the
        // value does not fit a long.
        return parseDecimal(text).movePointRight(2)
            .setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    /** Läser ett decimaltal med samma konventioner - för kvantiteter. */
    public static double parse(String text) {
        return parseDecimal(text).doubleValue();
    }

    /**
     * Gemensam talparser för inmatade belopp och tal.
     *
     * <p>Blanksteg av alla slag (vanligt, hårt, smalt, figur, tunt, tabb),
     * ett avslutande "kr" och ett inledande "+" tas bort, och unicode-minus
     * blir bindestreck. Finns både punkt och komma är den sista av dem
     * decimaltecknet och den andra tusentalsavgränsare. Förekommer bara ett
     * av tecknen flera gånger är det tusentalsavgränsare; en enda förekomst
     * är decimaltecken.</p>
     *
     * @throws NumberFormatException om texten är null, tom eller inte är ett tal
     */
    public static BigDecimal parseDecimal(String text) {
        if (text == null) {
            throw new NumberFormatException("null");
        }
        // Unicode-minus (U+2212) normaliseras till vanligt bindestreck.
        String s = text.trim().replace('−', '-');
        // Ett avslutande "kr" (oavsett skiftläge) tas bort.
        if (s.length() >= 2 && s.substring(s.length() - 2).equalsIgnoreCase("kr")) {
            s = s.substring(0, s.length() - 2);
        }
        s = s.replace(" ", "")          // mellanslag
             .replace("\u00a0", "")     // icke-brytande mellanslag
             .replace("\u202f", "")     // smalt icke-brytande mellanslag
             .replace("\u2007", "")     // sifferbredsmellanslag
             .replace("\u2009", "")     // tunt mellanslag
             .replace("\t", "");
        if (s.isEmpty()) {
            throw new NumberFormatException("tom text");
        }

        int dot = s.lastIndexOf('.');
        int comma = s.lastIndexOf(',');

        if (dot >= 0 && comma >= 0) {
            // Både punkt och komma: det sista av dem är decimaltecknet.
            char decimal = dot > comma ? '.' : ',';
            char grouping = dot > comma ? ',' : '.';
            // "1.234,50" gives decimal comma and grouping dot, so it becomes "1234.50"; "1,234.50"
            // gives the same.
            s = s.replace(String.valueOf(grouping), "").replace(decimal, '.');
        } else if (dot >= 0) {
            // Bara punkt: flera är tusentalsavgränsare, en enda är decimaltecken.
            s = s.indexOf('.') != dot ? s.replace(".", "") : s;
        } else if (comma >= 0) {
            // Bara komma: flera är tusentalsavgränsare, ett enda är decimaltecken.
            s = s.indexOf(',') != comma ? s.replace(",", "") : s.replace(',', '.');
        }
        // Ett inledande plustecken tas bort före tolkningen.
        if (s.startsWith("+")) {
            s = s.substring(1);
        }
        try {
            return new java.math.BigDecimal(s);
        } catch (ArithmeticException | NumberFormatException e) {
            // The message quotes the original text, not the normalised string.
            throw new NumberFormatException("kan inte tolkas som tal: \"" + text + "\"");
        }
    }

    /** Mängd: heltal utan decimaler, annars två. */
    public static String qty(double value) {
        // Infinity equals its own floor, so it is excluded explicitly; NaN fails the equality and
        // uses the two-decimal pattern.
        boolean heltal = value == Math.floor(value) && !Double.isInfinite(value);
        return heltal
            ? formatterare("#,##0").format(value)
            : formatterare("#,##0.00").format(value);
    }

    /** Procent med svensk stil: "25 %" (hårt blanksteg). */
    public static String percent(double ratio) {
        // A ratio of 0.25 becomes 25 and shows as "25 %"; fractions round to whole percent.
        return formatterare("#,##0").format(ratio * 100)
            + TUSENTALSAVGRANSARE + "%";
    }

    /** Procent ur en redan uppskalad siffra: "25 %". */
    public static String percentOfUnits(double value) {
        return formatterare("#,##0").format(value)
            + TUSENTALSAVGRANSARE + "%";
    }

    // --- HTML-utdata: hårda blanksteg skrivs som &#160; ---
    private static String hardaBlankstegSomHtml(String text) {
        // Replaces every no-break space, including the grouping separator inside the number.
        return text.replace(String.valueOf(TUSENTALSAVGRANSARE), "&#160;");
    }

    /** Belopp för HTML, med hårda blanksteg som &#160;. */
    public static String krHtml(long ore) {
        return hardaBlankstegSomHtml(kr(ore));
    }

    /** Belopp ur kronor för HTML, med hårda blanksteg som &#160;. */
    public static String krHtmlFromKr(double kronor) {
        return hardaBlankstegSomHtml(krFromKr(kronor));
    }

    /** Hel-krona ur kronor för HTML, med hårda blanksteg som &#160;. */
    public static String krHeltalHtmlFromKr(double kronor) {
        return hardaBlankstegSomHtml(krHeltalFromKr(kronor));
    }

    /** Procent för HTML, med hårt blanksteg som &#160;. */
    public static String percentHtml(double ratio) {
        return hardaBlankstegSomHtml(percent(ratio));
    }
}
