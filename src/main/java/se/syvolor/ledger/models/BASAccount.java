/*
 * Represents one chart-of-accounts entry (number, name, category, type) and keeps a static, lazily
 * built list of every entry. getAllAccounts fills it on first call from the classpath resource
 * /EUBAS97.txt, then from a file of that name in the working directory, then from a hardcoded
 * list. The two file paths parse "number|name" lines, derive category and type from number ranges,
 * and then applyRBSOverrides renames 3001–3004 and adds 3740 if it is missing. search, getAccount,
 * getVATAccounts and suggestAccounts all read through getAllAccounts, so whichever runs first
 * triggers loading; the cache field has no locking.
 */
package se.syvolor.ledger.models;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Instances never change after construction; applyRBSOverrides swaps in a new object rather than
 * altering a name.
 */
public class BASAccount {
    private final int accountNumber;
    private final String accountName;
    private final String category;
    private final AccountType type;
    
    /**
     * Null until the first getAllAccounts call; it is set to an empty list before parsing so
     * loadAccountsFromReader and applyRBSOverrides can append to it, and once getAllAccounts
     * returns, later calls hand back this same list object.
     */
    private static List<BASAccount> allAccountsCache = null;
    
    /**
     * For file-loaded accounts the type comes from determineType by number range; the hardcoded
     * fallback sets it per account.
     */
    public enum AccountType {
        ASSET,        // Tillgångar
        LIABILITY,    // Skulder
        EQUITY,       // Eget kapital
        REVENUE,      // Intäkter
        EXPENSE       // Kostnader
    }
    
    public BASAccount(int accountNumber, String accountName, String category, AccountType type) {
        this.accountNumber = accountNumber;
        this.accountName = accountName;
        this.category = category;
        this.type = type;
    }
    
    public int getAccountNumber() { return accountNumber; }
    public String getAccountName() { return accountName; }
    public String getCategory() { return category; }
    public AccountType getType() { return type; }
    
    @Override
    public String toString() {
        // Gives "number - name", for example "1930 - Företagskonto/Checkkonto".
        return accountNumber + " - " + accountName;
    }
    
    // ============================================================================
    // LOAD ALL ACCOUNTS FROM EUBAS97.TXT
    // ============================================================================
    
    public static List<BASAccount> getAllAccounts() {
        if (allAccountsCache != null) {
            return allAccountsCache;
        }
        
        System.out.println("Loading EUBAS97 chart of accounts...");
        // The cache becomes non-null before parsing, so getAccount called from applyRBSOverrides
        // reads this partly built list instead of starting another load.
        allAccountsCache = new ArrayList<>();
        
        // The leading slash makes the lookup start at the classpath root.
        InputStream is = BASAccount.class.getResourceAsStream("/EUBAS97.txt");
        if (is != null) {
            // This path reads UTF-8 explicitly, while the external-file path below uses
            // FileReader, which uses the platform default charset.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                loadAccountsFromReader(br);
                applyRBSOverrides();
                System.out.println("✓ Loaded " + allAccountsCache.size() + " accounts from EUBAS97");
                // Returning inside the try means the fallbacks run only when the resource is
                // missing or reading it throws.
                return allAccountsCache;
            } catch (Exception e) {
                System.err.println("Failed to load EUBAS97.txt from resources: " + e.getMessage());
            }
        } else {
            System.err.println("EUBAS97.txt not found in JAR resources, trying external file...");
        }
        
        // Fallback: try to load from root directory
        try {
            File file = new File("EUBAS97.txt");
            // A missing file is not logged; control falls through to the hardcoded list.
            if (file.exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                    loadAccountsFromReader(br);
                    applyRBSOverrides();
                    System.out.println("✓ Loaded " + allAccountsCache.size() + " accounts from external EUBAS97.txt");
                    return allAccountsCache;
                }
            }
        } catch (Exception e) {
            System.err.println("Failed to load external EUBAS97.txt: " + e.getMessage());
        }
        
        // Last resort: hardcoded fallback
        System.err.println("⚠ WARNING: Could not load EUBAS97.txt, using minimal hardcoded accounts");
        // loadMinimalAccounts assigns a new list, discarding anything appended above, and no
        // overrides run because the hardcoded names for 3001–3004 and 3740 are already in place.
        loadMinimalAccounts();
        return allAccountsCache;
    }

    private static void loadAccountsFromReader(BufferedReader br) throws IOException {
        String line;
        int lineNum = 0;
        while ((line = br.readLine()) != null) {
            lineNum++;
            line = line.trim();
            // Lines are trimmed first, so an indented "#" line is also a comment.
            if (line.isEmpty() || line.startsWith("#")) continue;
            
            // Splits on a literal pipe and needs exactly two fields: "1930|Kassa" parses, while a
            // line with no pipe or with a second pipe is logged and skipped; "1930|" also fails
            // because split drops the trailing empty field, leaving one.
            String[] parts = line.split("\\|");
            if (parts.length != 2) {
                System.err.println("Invalid format on line " + lineNum + ": " + line);
                continue;
            }
            
            try {
                // A non-numeric number is logged and skipped; lineNum has already advanced, so
                // later messages still match file line numbers.
                int accountNumber = Integer.parseInt(parts[0].trim());
                String accountName = parts[1].trim();
                
                // The file supplies only number and name; category and type come from the number
                // ranges.
                String category = determineCategory(accountNumber);
                AccountType type = determineType(accountNumber);
                
                // Duplicate numbers are all kept, and getAccount returns the first one.
                allAccountsCache.add(new BASAccount(accountNumber, accountName, category, type));
            } catch (NumberFormatException e) {
                System.err.println("Invalid account number on line " + lineNum + ": " + line);
            }
        }
    }

    private static void applyRBSOverrides() {
        // Removing an entry once it is applied means a later duplicate of that number keeps its
        // name from the file.
        Map<Integer, String> overrides = new LinkedHashMap<>();
        overrides.put(3001, "Försäljning tjänster, 25% moms");
        overrides.put(3002, "Försäljning tjänster, 12% moms");
        overrides.put(3003, "Försäljning tjänster, 6% moms");
        overrides.put(3004, "Försäljning tjänster, momsfritt");

        // The list size stays the same, so replacing by index keeps the loop index valid.
        for (int i = 0; i < allAccountsCache.size(); i++) {
            BASAccount acct = allAccountsCache.get(i);
            String override = overrides.get(acct.getAccountNumber());
            if (override != null) {
                allAccountsCache.set(i, new BASAccount(acct.getAccountNumber(), override, acct.getCategory(), acct.getType()));
                overrides.remove(acct.getAccountNumber());
            }
        }

        // Only 3740 is added when absent; override numbers 3001–3004 that are missing from the
        // file are not added.
        if (getAccount(3740) == null) {
            allAccountsCache.add(new BASAccount(3740, "Öresutjämning", "Intäkter", AccountType.REVENUE));
        }

        System.out.println("  ↳ Applied RBS account name overrides");
    }

    private static AccountType determineType(int accountNumber) {
        // Ranges are inclusive and tested in order: 2000–2099 is equity and 2100–2999 liability,
        // and numbers outside 1000–8999, such as 500 or 9100, end up as EXPENSE.
        if (accountNumber >= 1000 && accountNumber <= 1999) return AccountType.ASSET;
        if (accountNumber >= 2000 && accountNumber <= 2099) return AccountType.EQUITY;
        if (accountNumber >= 2100 && accountNumber <= 2999) return AccountType.LIABILITY;
        if (accountNumber >= 3000 && accountNumber <= 3999) return AccountType.REVENUE;
        if (accountNumber >= 4000 && accountNumber <= 8999) return AccountType.EXPENSE;
        return AccountType.EXPENSE; // Default
    }
    
    /**
     * Numbers in no range fall through to "Övrigt"; for example 1850 gets category Övrigt while
     * determineType makes it ASSET.
     */
    private static String determineCategory(int accountNumber) {
        // Tillgångar
        if (accountNumber >= 1000 && accountNumber <= 1099) return "Immateriella tillgångar";
        if (accountNumber >= 1100 && accountNumber <= 1199) return "Byggnader och mark";
        if (accountNumber >= 1200 && accountNumber <= 1299) return "Maskiner och inventarier";
        if (accountNumber >= 1300 && accountNumber <= 1399) return "Finansiella tillgångar";
        if (accountNumber >= 1400 && accountNumber <= 1499) return "Lager";
        if (accountNumber >= 1500 && accountNumber <= 1799) return "Kortfristiga fordringar";
        if (accountNumber >= 1900 && accountNumber <= 1999) return "Kassa och bank";
        
        // Eget kapital & Skulder
        if (accountNumber >= 2000 && accountNumber <= 2099) return "Eget kapital";
        // The whole 2100–2399 span gets this category, while determineType marks it LIABILITY.
        if (accountNumber >= 2100 && accountNumber <= 2399) return "Obeskattade reserver";
        if (accountNumber >= 2400 && accountNumber <= 2499) return "Långfristiga skulder";
        if (accountNumber >= 2500 && accountNumber <= 2999) return "Kortfristiga skulder";
        
        // Intäkter
        if (accountNumber >= 3000 && accountNumber <= 3999) return "Intäkter";
        
        // Kostnader
        if (accountNumber >= 4000 && accountNumber <= 4999) return "Material och varor";
        if (accountNumber >= 5000 && accountNumber <= 5999) return "Lokalkostnader";
        if (accountNumber >= 6000 && accountNumber <= 6999) return "Övriga externa kostnader";
        if (accountNumber >= 7000 && accountNumber <= 7699) return "Personalkostnader";
        if (accountNumber >= 7700 && accountNumber <= 7999) return "Avskrivningar";
        if (accountNumber >= 8000 && accountNumber <= 8999) return "Finansiella poster";
        
        return "Övrigt";
    }
    
    // ============================================================================
    // FALLBACK: MINIMAL HARDCODED ACCOUNTS (if file could not be loaded)
    // ============================================================================
    
    private static void loadMinimalAccounts() {
        // A new list replaces the cache, and these categories are written by hand rather than
        // taken from determineCategory, so 1510 is "Kundfordringar" here instead of "Kortfristiga
        // fordringar".
        allAccountsCache = new ArrayList<>();
        
        // Balansräkning
        allAccountsCache.add(new BASAccount(1510, "Kundfordringar", "Kundfordringar", AccountType.ASSET));
        allAccountsCache.add(new BASAccount(1630, "Skattekonto", "Fordringar", AccountType.ASSET));
        allAccountsCache.add(new BASAccount(1790, "Övriga kortfristiga fordringar", "Fordringar", AccountType.ASSET));
        allAccountsCache.add(new BASAccount(1910, "Kassa", "Kassa och bank", AccountType.ASSET));
        allAccountsCache.add(new BASAccount(1920, "PlusGiro", "Kassa och bank", AccountType.ASSET));
        allAccountsCache.add(new BASAccount(1930, "Företagskonto/Checkkonto", "Kassa och bank", AccountType.ASSET));
        allAccountsCache.add(new BASAccount(1940, "Övriga bankkonton", "Kassa och bank", AccountType.ASSET));
        
        // Eget kapital
        allAccountsCache.add(new BASAccount(2010, "Eget kapital", "Eget kapital", AccountType.EQUITY));
        allAccountsCache.add(new BASAccount(2011, "Egna insättningar", "Eget kapital", AccountType.EQUITY));
        allAccountsCache.add(new BASAccount(2012, "Egna uttag", "Eget kapital", AccountType.EQUITY));
        allAccountsCache.add(new BASAccount(2013, "Övriga egna uttag", "Eget kapital", AccountType.EQUITY));
        allAccountsCache.add(new BASAccount(2018, "Övriga egna insättningar", "Eget kapital", AccountType.EQUITY));
        allAccountsCache.add(new BASAccount(2019, "Övriga egna uttag", "Eget kapital", AccountType.EQUITY));
        allAccountsCache.add(new BASAccount(2081, "Årets resultat", "Resultat", AccountType.EQUITY));
        allAccountsCache.add(new BASAccount(2099, "Årets resultat", "Resultat", AccountType.EQUITY));
        
        // Skulder
        allAccountsCache.add(new BASAccount(2440, "Leverantörsskulder", "Leverantörsskulder", AccountType.LIABILITY));
        allAccountsCache.add(new BASAccount(2510, "Skatteskulder", "Skatter", AccountType.LIABILITY));
        allAccountsCache.add(new BASAccount(2611, "Utgående moms på varor och tjänster, 25%", "Moms", AccountType.LIABILITY));
        allAccountsCache.add(new BASAccount(2621, "Utgående moms på varor och tjänster, 12%", "Moms", AccountType.LIABILITY));
        allAccountsCache.add(new BASAccount(2631, "Utgående moms på varor och tjänster, 6%", "Moms", AccountType.LIABILITY));
        // 2640 and 2641 are ASSET here, whereas the same numbers loaded from the file get
        // LIABILITY from determineType.
        allAccountsCache.add(new BASAccount(2640, "Ingående moms", "Moms", AccountType.ASSET));
        allAccountsCache.add(new BASAccount(2641, "Debiterad ingående moms", "Moms", AccountType.ASSET));
        allAccountsCache.add(new BASAccount(2650, "Redovisningskonto för moms", "Moms", AccountType.LIABILITY));
        
        // Intäkter
        allAccountsCache.add(new BASAccount(3001, "Försäljning tjänster, 25% moms", "Intäkter", AccountType.REVENUE));
        allAccountsCache.add(new BASAccount(3002, "Försäljning tjänster, 12% moms", "Intäkter", AccountType.REVENUE));
        allAccountsCache.add(new BASAccount(3003, "Försäljning tjänster, 6% moms", "Intäkter", AccountType.REVENUE));
        allAccountsCache.add(new BASAccount(3004, "Försäljning tjänster, momsfritt", "Intäkter", AccountType.REVENUE));
        allAccountsCache.add(new BASAccount(3740, "Öresutjämning", "Övrigt", AccountType.REVENUE));
        
        // Kostnader
        allAccountsCache.add(new BASAccount(4000, "Inköp varor", "Material", AccountType.EXPENSE));
        allAccountsCache.add(new BASAccount(5010, "Lokalhyra", "Lokalkostnader", AccountType.EXPENSE));
        allAccountsCache.add(new BASAccount(6000, "Reklam och PR", "Marknadsföring", AccountType.EXPENSE));
        allAccountsCache.add(new BASAccount(6071, "Kontorsmaterial", "Kontorskostnader", AccountType.EXPENSE));
        allAccountsCache.add(new BASAccount(6110, "Telekommunikation", "Tele och IT", AccountType.EXPENSE));
        allAccountsCache.add(new BASAccount(6230, "Datakommunikation", "Tele och IT", AccountType.EXPENSE));
        allAccountsCache.add(new BASAccount(6570, "Bankkostnader", "Bank", AccountType.EXPENSE));
        allAccountsCache.add(new BASAccount(6990, "Övriga externa kostnader", "Övrigt", AccountType.EXPENSE));
        allAccountsCache.add(new BASAccount(6991, "Övriga externa tjänster", "Övrigt", AccountType.EXPENSE));
        allAccountsCache.add(new BASAccount(7210, "Löner till kollektivanställda", "Personal", AccountType.EXPENSE));
        allAccountsCache.add(new BASAccount(7510, "Arbetsgivaravgifter", "Sociala avgifter", AccountType.EXPENSE));
    }
    
    // ============================================================================
    // SEARCH FUNCTIONALITY
    // ============================================================================
    
    public static List<BASAccount> search(String query) {
        // A null, empty or whitespace-only query returns the cached list itself rather than a new
        // list.
        if (query == null || query.trim().isEmpty()) {
            return getAllAccounts();
        }
        
        // Matching is substring-based on the number's digits, the lowercased name and the
        // lowercased category, so "19" matches 1910–1940 and any other number containing 19, such
        // as 6190; results come back in a new list in cache order.
        String searchTerm = query.toLowerCase().trim();
        
        return getAllAccounts().stream()
            .filter(account -> 
                String.valueOf(account.getAccountNumber()).contains(searchTerm) ||
                account.getAccountName().toLowerCase().contains(searchTerm) ||
                account.getCategory().toLowerCase().contains(searchTerm)
            )
            .collect(Collectors.toList());
    }
    
    /**
     * Linear scan for the first matching number, or null; the first call also triggers the full
     * load.
     */
    public static BASAccount getAccount(int accountNumber) {
        return getAllAccounts().stream()
            .filter(a -> a.getAccountNumber() == accountNumber)
            .findFirst()
            .orElse(null);
    }
    
    // ============================================================================
    // CONVENIENCE METHODS
    // ============================================================================
    
    public static List<BASAccount> getVATAccounts() {
        // Looked up in this fixed order; numbers missing from the loaded chart are dropped by the
        // null filter, so the result can hold fewer than five accounts.
        List<BASAccount> vatAccounts = new ArrayList<>();
        vatAccounts.add(getAccount(2611));
        vatAccounts.add(getAccount(2621));
        vatAccounts.add(getAccount(2631));
        vatAccounts.add(getAccount(2640));
        vatAccounts.add(getAccount(2641));
        return vatAccounts.stream()
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }
    
    public static List<BASAccount> suggestAccounts(String vendorDescription) {
        if (vendorDescription == null || vendorDescription.trim().isEmpty()) {
            return new ArrayList<>();
        }
        
        // Lowercased but not trimmed; every keyword group adds at most one account and groups are
        // checked in the order below, so "bank telefon" yields 6110 then 6570, and "tele" also
        // matches inside words like "telefon".
        String desc = vendorDescription.toLowerCase();
        List<BASAccount> suggestions = new ArrayList<>();
        
        if (desc.contains("hosting") || desc.contains("domän") || desc.contains("server")) {
            addIfExists(suggestions, 6230);
        }
        if (desc.contains("reklam") || desc.contains("annons") || desc.contains("marknadsföring")) {
            addIfExists(suggestions, 6000);
        }
        if (desc.contains("papper") || desc.contains("penna") || desc.contains("kontor")) {
            addIfExists(suggestions, 6071);
        }
        if (desc.contains("telefon") || desc.contains("mobil") || desc.contains("tele")) {
            addIfExists(suggestions, 6110);
        }
        if (desc.contains("bank") || desc.contains("avgift") || desc.contains("swish")) {
            addIfExists(suggestions, 6570);
        }
        if (desc.contains("försäkring")) {
            // 6310 is absent from the hardcoded fallback list, so there this rule adds nothing
            // and, if nothing else matched, 6990 is used.
            addIfExists(suggestions, 6310);
        }
        if (desc.contains("bolagsverket") || desc.contains("skatteverket") || desc.contains("myndighet")) {
            addIfExists(suggestions, 6990);
        }
        
        // 6990 is added only when no group added an account, because none matched or every matched
        // number was missing; the result is empty if 6990 is missing too.
        if (suggestions.isEmpty()) {
            addIfExists(suggestions, 6990);
        }
        
        return suggestions;
    }
    
    /**
     * Numbers missing from the chart are skipped without a message.
     */
    private static void addIfExists(List<BASAccount> list, int accountNumber) {
        BASAccount account = getAccount(accountNumber);
        if (account != null) {
            list.add(account);
        }
    }
}
