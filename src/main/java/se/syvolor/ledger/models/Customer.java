package se.syvolor.ledger.models;

import java.time.LocalDate;

/**
 * Kund (privatperson eller företag) som den lagras i tabellen customers.
 * Getter-namnen läses av PropertyValueFactory i kundtabellerna.
 */
public class Customer {
    private int id;
    private String name;
    private String personalNumber;
    private String organizationNumber;
    private String address;
    private String postalCode;
    private String city;
    private String email;
    private String phone;
    private boolean company;
    private String notes;

    public Customer() {
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPersonalNumber() { return personalNumber; }
    public void setPersonalNumber(String personalNumber) { this.personalNumber = personalNumber; }

    public String getOrganizationNumber() { return organizationNumber; }
    public void setOrganizationNumber(String organizationNumber) { this.organizationNumber = organizationNumber; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public boolean isCompany() { return company; }
    public void setCompany(boolean company) { this.company = company; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    /**
     * Adressen som den skrivs på fakturan: gatuadress, sedan postnummer och ort på egen rad.
     * Tomma delar hoppas över.
     */
    public String getFullAddress() {
        // Trimming after the join removes the space when the postal code or the city is missing.
        String postalCity = (blankToEmpty(postalCode) + " " + blankToEmpty(city)).trim();
        String street = blankToEmpty(address);
        if (street.isEmpty()) return postalCity;
        return postalCity.isEmpty() ? street : street + "\n" + postalCity;
    }

    private static String blankToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    // ── Personnummer ──────────────────────────────────────────────────────────

    /**
     * Kontrollerar ett personnummer som användaren skriver det: ÅÅMMDD-NNNN, ÅÅMMDD+NNNN,
     * ÅÅÅÅMMDDNNNN eller ÅÅÅÅMMDD-NNNN. Datumet måste finnas (samordningsnummer: dag + 60)
     * och kontrollsiffran stämma (Luhn).
     */
    public static boolean isValidPersonalNumber(String pnr) {
        String full = toFullPersonalNumber(pnr);
        // The Luhn check runs over the ten digits without the century, YYMMDDNNNN.
        return full != null && luhnValid(full.substring(2));
    }

    /** Personnummer som ÅÅÅÅMMDD-NNNN; tom text blir "", oläsbar text lämnas orörd. */
    public static String formatPersonalNumber(String pnr) {
        if (pnr == null) return "";
        String full = toFullPersonalNumber(pnr);
        // full.substring(0, 8) is YYYYMMDD, so 12 digits 198112189876 become 19811218-9876.
        return full == null ? pnr : full.substring(0, 8) + "-" + full.substring(8);
    }

    /** Tolkar personnumret till tolv siffror ÅÅÅÅMMDDNNNN, eller null om det inte går. */
    private static String toFullPersonalNumber(String pnr) {
        if (pnr == null) return null;
        String s = pnr.trim();
        String digits;
        int year;
        if (s.matches("\\d{6}[-+]\\d{4}")) {
            digits = s.substring(0, 6) + s.substring(7);
            // Sekel: födelsedagen får inte ligga i framtiden; "+" betyder fyllda 100 år
            LocalDate today = LocalDate.now();
            // Picks the latest year ending in the two given digits that is not after this year.
            // Example in 2025: 30 gives 2025 − floorMod(1995, 100) = 1930, and 20 gives 2020.
            year = today.getYear() - Math.floorMod(today.getYear() - Integer.parseInt(s.substring(0, 2)), 100);
            LocalDate born = birthDate(year, digits);
            // A birthday later in this same year moves the year back one century. An impossible
            // date leaves born null and is rejected by the final check instead.
            if (born != null && born.isAfter(today)) year -= 100;
            if (s.charAt(6) == '+') year -= 100;
            // Rebuilds twelve digits from the four-digit year and the remaining MMDDNNNN.
            digits = year + digits.substring(2);
        } else if (s.matches("\\d{8}-?\\d{4}")) {
            digits = s.replace("-", "");
            year = Integer.parseInt(digits.substring(0, 4));
        } else {
            return null;
        }
        // Checks the date again with the final year. This also covers the twelve-digit forms and
        // catches a 29 February that only exists in the other century.
        return birthDate(year, digits.substring(2)) != null ? digits : null;
    }

    /** Datumet ÅÅMMDD (dag - 60 för samordningsnummer) under det givna året, eller null om det inte finns. */
    private static LocalDate birthDate(int year, String tenDigits) {
        int month = Integer.parseInt(tenDigits.substring(2, 4));
        int day = Integer.parseInt(tenDigits.substring(4, 6));
        // Coordination numbers store day + 60, so days 61–91 map back to 1–31.
        if (day > 60) day -= 60;
        try {
            return LocalDate.of(year, month, day);
        } catch (java.time.DateTimeException e) {
            return null;
        }
    }

    // ── Organisationsnummer ───────────────────────────────────────────────────

    /**
     * Kontrollerar ett organisationsnummer: tio siffror (NNNNNN-NNNN eller med prefixet 16)
     * och kontrollsiffran (Luhn).
     */
    public static boolean isValidOrganizationNumber(String orgNr) {
        String digits = orgDigits(orgNr);
        return digits != null && luhnValid(digits);
    }

    /** Organisationsnummer som NNNNNN-NNNN; tom text blir "", oläsbar text lämnas orörd. */
    public static String formatOrganizationNumber(String orgNr) {
        if (orgNr == null) return "";
        String digits = orgDigits(orgNr);
        return digits == null ? orgNr : digits.substring(0, 6) + "-" + digits.substring(6);
    }

    /** De tio siffrorna i ett organisationsnummer, eller null om texten inte är ett sådant. */
    private static String orgDigits(String orgNr) {
        if (orgNr == null) return null;
        String s = orgNr.trim();
        if (!s.matches("(16)?\\d{6}-?\\d{4}")) return null;
        String digits = s.replace("-", "");
        // Twelve digits only occur with the 16 prefix, which is dropped before the Luhn check and
        // before formatting.
        return digits.length() == 12 ? digits.substring(2) : digits;
    }

    /** Luhn-kontroll (modulus 10) över tio siffror, som Skatteverket räknar kontrollsiffran. */
    private static boolean luhnValid(String tenDigits) {
        int sum = 0;
        for (int i = 0; i < tenDigits.length(); i++) {
            // Weights alternate 2, 1, 2, … from the first digit. A product above 9 counts as its
            // digit sum, so 7 × 2 = 14 adds 5.
            int d = (tenDigits.charAt(i) - '0') * (i % 2 == 0 ? 2 : 1);
            sum += d > 9 ? d - 9 : d;
        }
        return sum % 10 == 0;
    }
}
