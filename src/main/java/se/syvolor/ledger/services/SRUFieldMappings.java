/*
 * Maps SRU field codes, such as "7400", to the ledger account numbers grouped under each field, in
 * two variants chosen by AnnualReportType. The static initializer fills the K1 maps from explicit
 * account lists and copies them into the public maps. It then builds the FULL maps mostly from
 * contiguous ranges, using generateRange and mergeRanges. The four getters hand back the internal
 * map for the chosen type. getFieldDescriptions returns each field's label and a Boolean flag, in
 * a fixed insertion order. All account maps are built once, at class load, and callers receive
 * those same instances.
 */
package se.syvolor.ledger.services;

import java.util.LinkedHashMap;
import java.util.Map;

public class SRUFieldMappings {

    public enum AnnualReportType {
        SIMPLIFIED,  // K1 - förenklat årsbokslut
        FULL         // fullständigt årsbokslut
    }

    /**
     * Only SIMPLIFIED is tested, so FULL and also a null type both return the FULL map. The map
     * returned is the shared static instance, so anything a caller puts into or removes from it
     * changes what every later call sees.
     */
    public static Map<String, int[]> getIncomeAccounts(AnnualReportType type) {
        return type == AnnualReportType.SIMPLIFIED ? K1_INCOME : FULL_INCOME;
    }

    public static Map<String, int[]> getCostAccounts(AnnualReportType type) {
        return type == AnnualReportType.SIMPLIFIED ? K1_COSTS : FULL_COSTS;
    }

    /**
     * Keys are balance-sheet fields 7200 to 7280, and each value lists the asset account numbers
     * grouped under that field for the chosen report type.
     */
    public static Map<String, int[]> getBalanceAssets(AnnualReportType type) {
        return type == AnnualReportType.SIMPLIFIED ? K1_ASSETS : FULL_ASSETS;
    }

    /**
     * In the K1 variant there are no keys 7320 or 7330; only the FULL map has them.
     */
    public static Map<String, int[]> getBalanceLiabilities(AnnualReportType type) {
        return type == AnnualReportType.SIMPLIFIED ? K1_LIABILITIES : FULL_LIABILITIES;
    }

    // Public copies of the K1 maps
    public static final Map<String, int[]> INCOME_ACCOUNTS = new LinkedHashMap<>();
    /**
     * These are filled by putAll at the end of the K1 section. They therefore hold their own
     * entries but point at the same int[] arrays as the K1 maps, so changing an element of an
     * array shows up through both.
     */
    public static final Map<String, int[]> COST_ACCOUNTS = new LinkedHashMap<>();
    public static final Map<String, int[]> BALANCE_SHEET_ASSETS = new LinkedHashMap<>();
    public static final Map<String, int[]> BALANCE_SHEET_LIABILITIES = new LinkedHashMap<>();

    // Internal K1 maps
    private static final Map<String, int[]> K1_INCOME = new LinkedHashMap<>();
    /**
     * LinkedHashMap keeps insertion order, so iterating these maps yields the fields in the order
     * of the put calls below.
     */
    private static final Map<String, int[]> K1_COSTS = new LinkedHashMap<>();
    private static final Map<String, int[]> K1_ASSETS = new LinkedHashMap<>();
    private static final Map<String, int[]> K1_LIABILITIES = new LinkedHashMap<>();

    // Internal FULL maps
    private static final Map<String, int[]> FULL_INCOME;
    /**
     * These are blank finals with no initializer, so Java requires each to be assigned exactly
     * once, inside the static block.
     */
    private static final Map<String, int[]> FULL_COSTS;
    private static final Map<String, int[]> FULL_ASSETS;
    private static final Map<String, int[]> FULL_LIABILITIES;

    static {
        // K1 Income accounts
        K1_INCOME.put("7400", new int[]{3001, 3002, 3003, 3004, 3010, 3011, 3012, 3013, 3014, 3040, 3041, 3231, 3232, 3233, 3500, 3510, 3520, 3530, 3540, 3590, 3740, 3900, 3910, 3920, 3930, 3940, 3950, 3960, 3990});
        // In K1, 3100 to 3190 and the 397x/398x accounts belong to 7401. In FULL, those accounts
        // go under 7400 and 7401 is left empty.
        K1_INCOME.put("7401", new int[]{3100, 3110, 3120, 3130, 3140, 3150, 3160, 3170, 3180, 3190, 3970, 3971, 3972, 3980, 3981, 3985, 3989});
        K1_INCOME.put("7402", new int[]{3200, 3210, 3220, 3230, 3240, 3250, 3260});
        K1_INCOME.put("7403", new int[]{8310, 8311, 8312, 8313, 8314, 8330, 8390});
        // K1 Cost accounts
        K1_COSTS.put("7500", new int[]{4000, 4010, 4020, 4030, 4040, 4050, 4060, 4070, 4080, 4090, 4100, 4200, 4300, 4400, 4500, 4600, 4610, 4620, 4630, 4640, 4650, 4660, 4690, 4700, 4710, 4720, 4730, 4740, 4750, 4760, 4790, 4900, 4910, 4920, 4930, 4940, 4950, 4960, 4970, 4980, 4990});
        K1_COSTS.put("7501", new int[]{5000, 5010, 5020, 5060, 5090, 5100, 5110, 5120, 5130, 5160, 5170, 5190, 5200, 5210, 5220, 5250, 5290, 5400, 5410, 5420, 5460, 5480, 5490, 5500, 5510, 5520, 5530, 5540, 5550, 5600, 5610, 5612, 5613, 5615, 5619, 5620, 5630, 5700, 5710, 5720, 5730, 5740, 5750, 5760, 5790, 5800, 5810, 5820, 5830, 5832, 5840, 5850, 5860, 5900, 5910, 5920, 5930, 5940, 5960, 5970, 5980, 5990, 6000, 6010, 6020, 6030, 6040, 6050, 6055, 6060, 6070, 6071, 6072, 6090, 6091, 6092, 6100, 6110, 6150, 6190, 6200, 6210, 6211, 6212, 6213, 6214, 6215, 6220, 6230, 6250, 6290, 6300, 6310, 6320, 6330, 6340, 6350, 6360, 6370, 6380, 6390, 6500, 6510, 6520, 6530, 6540, 6550, 6560, 6570, 6580, 6590, 6800, 6810, 6820, 6821, 6822, 6830, 6840, 6850, 6890, 6900, 6910, 6920, 6930, 6940, 6950, 6960, 6970, 6980, 6990, 6991, 6992, 6993, 6999});
        K1_COSTS.put("7502", new int[]{7000, 7010, 7011, 7012, 7013, 7014, 7015, 7016, 7017, 7018, 7019, 7020, 7030, 7040, 7050, 7060, 7070, 7080, 7090, 7210, 7220, 7230, 7240, 7250, 7260, 7270, 7280, 7290, 7300, 7310, 7320, 7330, 7340, 7350, 7360, 7370, 7380, 7390, 7400, 7410, 7420, 7430, 7440, 7450, 7460, 7470, 7480, 7490, 7500, 7510, 7511, 7512, 7513, 7514, 7516, 7518, 7519, 7520, 7530, 7540, 7550, 7560, 7570, 7580, 7590, 7600, 7610, 7620, 7630, 7690});
        K1_COSTS.put("7503", new int[]{8400, 8410, 8411, 8412, 8413, 8414, 8415, 8419, 8420, 8421, 8422, 8423, 8429, 8430, 8431, 8439});
        K1_COSTS.put("7504", new int[]{7700, 7710, 7720, 7820, 7821, 7829, 7980, 7981, 7989});
        K1_COSTS.put("7505", new int[]{7810, 7811, 7812, 7813, 7819, 7830, 7831, 7832, 7833, 7834, 7835, 7839});

        // K1 Assets
        K1_ASSETS.put("7200", new int[]{1000,1010,1011,1012,1018,1019,1020,1028,1029,1030,1038,1039,1040,1048,1049,1050,1058,1059,1060,1068,1069,1070,1078,1079,1080,1088,1089});
        K1_ASSETS.put("7210", new int[]{1110,1111,1112,1118,1119,1150,1151,1158,1159});
        K1_ASSETS.put("7211", new int[]{1130,1131,1138,1139,1180,1181,1188,1189});
        K1_ASSETS.put("7212", new int[]{1220,1221,1222,1223,1228,1229,1230,1231,1232,1238,1239,1240,1241,1242,1248,1249});
        K1_ASSETS.put("7213", new int[]{1300,1310,1311,1312,1313,1314,1316,1320,1321,1322,1323,1324,1325,1326,1330,1340,1350,1360,1380,1390});
        K1_ASSETS.put("7240", new int[]{1400,1410,1411,1419,1420,1421,1429,1430,1431,1435,1439,1440,1441,1449,1450,1451,1459,1460,1461,1469,1470,1471,1479,1480,1481,1489,1490,1491,1492,1499});
        K1_ASSETS.put("7250", new int[]{1500,1510,1511,1512,1513,1514,1515,1516,1517,1518,1519});
        K1_ASSETS.put("7260", new int[]{1600,1610,1611,1612,1613,1614,1619,1620,1630,1640,1650,1660,1680,1681,1682,1683,1684,1685,1686,1687,1689,1690,1699,1700,1710,1720,1730,1740,1750,1760,1790});
        K1_ASSETS.put("7280", new int[]{1900,1910,1920,1930,1940,1950,1960,1970,1980,1990});

        // K1 Liabilities
        K1_LIABILITIES.put("7300", new int[]{2010,2011,2012,2013,2014,2016,2017,2018,2019,2020,2021,2022,2030,2040,2091,2098,2099});
        K1_LIABILITIES.put("7380", new int[]{2330,2331,2332,2339,2350,2351,2352,2353,2354,2359,2390,2391,2392,2393,2394,2399});
        K1_LIABILITIES.put("7381", new int[]{2610,2611,2612,2613,2614,2615,2616,2618,2619,2620,2621,2622,2623,2624,2625,2626,2628,2629,2630,2631,2632,2633,2634,2635,2636,2638,2639,2640,2641,2642,2648,2649,2650,2651,2652,2653,2655,2659,2660,2661,2669,2710,2711,2712,2719,2730,2731,2732,2739});
        K1_LIABILITIES.put("7382", new int[]{2440,2441,2442,2443,2444,2445,2449});
        K1_LIABILITIES.put("7383", new int[]{2900,2910,2920,2930,2940,2950,2960,2970,2980,2990});

        // The copies must run after all K1 puts. If they were moved above them, the public maps
        // would stay empty, because putAll copies the entries present at that moment.
        INCOME_ACCOUNTS.putAll(K1_INCOME);
        COST_ACCOUNTS.putAll(K1_COSTS);
        BALANCE_SHEET_ASSETS.putAll(K1_ASSETS);
        BALANCE_SHEET_LIABILITIES.putAll(K1_LIABILITIES);

        // FULL
        FULL_INCOME = new LinkedHashMap<>();
        FULL_COSTS = new LinkedHashMap<>();
        FULL_ASSETS = new LinkedHashMap<>();
        FULL_LIABILITIES = new LinkedHashMap<>();

        FULL_INCOME.put("7400", new int[]{3001,3002,3003,3004,3010,3011,3012,3013,3014,3040,3041,3050,3060,3070,3080,3090,3100,3110,3120,3130,3140,3150,3160,3170,3180,3190,3231,3232,3233,3300,3310,3320,3330,3340,3350,3360,3370,3380,3390,3400,3410,3420,3430,3440,3450,3460,3470,3480,3490,3500,3510,3520,3530,3540,3550,3560,3570,3580,3590,3600,3610,3620,3630,3640,3650,3660,3670,3680,3690,3700,3710,3720,3730,3740,3750,3760,3790,3900,3910,3920,3930,3940,3950,3960,3970,3980,3990});
        // FULL: R2 Momsfria intäkter — no explicit accounts
        FULL_INCOME.put("7401", new int[]{});
        FULL_INCOME.put("7402", new int[]{3200,3210,3220,3230,3240,3250,3260});
        FULL_INCOME.put("7403", new int[]{3800,3810,3820,3830,3840,3850,3860,3870,3880,3890,8010,8020,8030,8110,8120,8130,8200,8210,8220,8230,8240,8250,8260,8290,8300,8310,8311,8312,8313,8314,8320,8330,8340,8350,8360,8390,8440,8450,8490,8810,8860,8880,8890});

        FULL_COSTS.put("7500", new int[]{4000,4010,4020,4030,4040,4050,4060,4070,4080,4090,4100,4110,4120,4130,4140,4150,4160,4170,4180,4190,4200,4300,4400,4500,4600,4610,4620,4630,4640,4650,4660,4690,4700,4710,4720,4730,4740,4750,4760,4790,4900,4910,4920,4930,4940,4950,4960,4970,4980,4990});
        FULL_COSTS.put("7501", new int[]{5000,5010,5020,5060,5090,5100,5110,5120,5130,5160,5170,5190,5200,5210,5220,5250,5290,5400,5410,5420,5460,5480,5490,5500,5510,5520,5530,5540,5550,5600,5610,5612,5613,5615,5619,5620,5630,5700,5710,5720,5730,5740,5750,5760,5790,5800,5810,5820,5830,5832,5840,5850,5860,5900,5910,5920,5930,5940,5960,5970,5980,5990,6000,6010,6020,6030,6040,6050,6055,6060,6070,6071,6072,6090,6091,6092,6100,6110,6150,6190,6200,6210,6211,6212,6213,6214,6215,6220,6230,6250,6290,6300,6310,6320,6330,6340,6350,6360,6370,6380,6390,6400,6410,6420,6430,6440,6450,6460,6470,6480,6490,6500,6510,6520,6530,6540,6550,6560,6570,6580,6590,6600,6610,6620,6630,6640,6650,6660,6670,6680,6690,6700,6710,6720,6730,6740,6750,6760,6770,6780,6790,6800,6810,6820,6821,6822,6830,6840,6850,6890,6900,6910,6920,6930,6940,6950,6960,6970,6980,6990,6991,6992,6993,6999});
        FULL_COSTS.put("7502", new int[]{7000,7010,7011,7012,7013,7014,7015,7016,7017,7018,7019,7020,7030,7040,7050,7060,7070,7080,7090,7100,7110,7120,7130,7140,7150,7160,7170,7180,7190,7200,7210,7220,7230,7240,7250,7260,7270,7280,7290,7300,7310,7320,7330,7340,7350,7360,7370,7380,7390,7400,7410,7420,7430,7440,7450,7460,7470,7480,7490,7500,7510,7511,7512,7513,7514,7516,7518,7519,7520,7530,7540,7550,7560,7570,7580,7590,7600,7610,7620,7630,7640,7650,7660,7670,7680,7690});
        FULL_COSTS.put("7503", new int[]{7740,7790,7900,7910,7920,7930,7940,7950,7960,7970,7980,7990,8070,8080,8170,8180,8270,8280,8370,8380,8400,8410,8411,8412,8413,8414,8415,8419,8420,8421,8422,8423,8429,8430,8431,8439,8460,8480,8900,8910,8920,8930,8940,8950,8960,8970,8980});
        FULL_COSTS.put("7504", new int[]{7720,7721,7722,7723,7724,7725,7726,7727,7728,7729,7770,7771,7772,7773,7774,7775,7776,7777,7778,7779,7820,7821,7822,7823,7824,7825,7826,7827,7828,7829,7840,7841,7842,7843,7844,7845,7846,7847,7848,7849,8850,8851,8852,8853,8854,8855,8856,8857,8858,8859});
        FULL_COSTS.put("7505", new int[]{7710,7711,7712,7713,7714,7715,7716,7717,7718,7719,7730,7731,7732,7733,7734,7735,7736,7737,7738,7739,7760,7761,7762,7763,7764,7765,7766,7767,7768,7769,7780,7781,7782,7783,7784,7785,7786,7787,7788,7789,7810,7811,7812,7813,7814,7815,7816,7817,7818,7819,7830,7831,7832,7833,7834,7835,7836,7837,7838,7839});

        // FULL Assets: sections B1-B9
        FULL_ASSETS.put("7200", generateRange(1000, 1099));
        // The three ranges hold 30, 30 and 10 accounts, 70 in all. They skip 1130 to 1149 and 1180
        // to 1189, which 7211 takes on the next line.
        FULL_ASSETS.put("7210", mergeRanges(generateRange(1100, 1129), generateRange(1150, 1179), generateRange(1190, 1199)));
        // The single account 1291 is added here as a one-element array. The next line's ranges
        // leave it out of 7212, so it appears under only one field.
        FULL_ASSETS.put("7211", mergeRanges(generateRange(1130, 1139), generateRange(1140, 1149), generateRange(1180, 1189), new int[]{1291}));
        // The ranges are 1200 to 1290 (91 accounts) plus 1292 to 1299 (8 accounts), which gives 99
        // entries with a gap at 1291.
        FULL_ASSETS.put("7212", mergeRanges(generateRange(1200, 1290), generateRange(1292, 1299)));
        FULL_ASSETS.put("7213", generateRange(1300, 1399));
        FULL_ASSETS.put("7240", generateRange(1400, 1499));
        FULL_ASSETS.put("7250", generateRange(1500, 1599));
        // mergeRanges with one argument returns a new array holding the same 300 numbers, 1600 to
        // 1899.
        FULL_ASSETS.put("7260", mergeRanges(generateRange(1600, 1899)));
        FULL_ASSETS.put("7280", generateRange(1900, 1999));

        // FULL Liabilities: sections B10-B16
        FULL_LIABILITIES.put("7300", mergeRanges(generateRange(2010, 2019), generateRange(2050, 2059)));
        FULL_LIABILITIES.put("7320", generateRange(2100, 2199));
        FULL_LIABILITIES.put("7330", generateRange(2200, 2299));
        // The 2400s are split across 7380, 7382 and 7383. 2410 to 2419 and 2480 to 2489 go here,
        // 2440 to 2449 and 2460 to 2479 go to 7382, and 2420 to 2439, 2450 to 2459 and 2490 to
        // 2499 go to 7383. Each of 2410 to 2499 thus lands in one field, while 2400 to 2409 are in
        // none.
        FULL_LIABILITIES.put("7380", mergeRanges(generateRange(2300, 2399), generateRange(2410, 2419), generateRange(2480, 2489)));
        // 7381 holds the tax debts 2500-2739 in FULL and 7383 takes 2740-2999 there, so no account
        // is listed under two fields and counted twice. In K1, 2610-2739 belong to 7381.
        FULL_LIABILITIES.put("7381", generateRange(2500, 2739));
        FULL_LIABILITIES.put("7382", mergeRanges(generateRange(2440, 2449), generateRange(2460, 2479)));
        FULL_LIABILITIES.put("7383", mergeRanges(generateRange(2420, 2439), generateRange(2450, 2459), generateRange(2490, 2499), generateRange(2740, 2999)));
    }

    // Returns the K1 field descriptions
    public static Map<String, Object[]> getFieldDescriptions() {
        // Delegates with SIMPLIFIED, so the result lacks the 7320 and 7330 entries.
        return getFieldDescriptions(AnnualReportType.SIMPLIFIED);
    }

    // Return field descriptions variant depending on report type
    public static Map<String, Object[]> getFieldDescriptions(AnnualReportType type) {
        // A new map is built on each call, so a caller may change it without affecting other
        // calls. Each value is a two-element array: the label and a Boolean. The Boolean is true
        // for B1 to B9, B11 to B16 and R1 to R4, false for R5 to R10, and null for B10 and R11.
        Map<String, Object[]> map = new LinkedHashMap<>();
        map.put("7200", new Object[]{"B1  Immateriella anläggningstillgångar", true});
        map.put("7210", new Object[]{"B2  Byggnader och markanläggningar", true});
        map.put("7211", new Object[]{"B3  Mark (ej avskrivningsbar)", true});
        map.put("7212", new Object[]{"B4  Maskiner och inventarier", true});
        map.put("7213", new Object[]{"B5  Övriga anläggningstillgångar", true});
        map.put("7240", new Object[]{"B6  Varulager", true});
        map.put("7250", new Object[]{"B7  Kundfordringar", true});
        map.put("7260", new Object[]{"B8  Övriga fordringar", true});
        map.put("7280", new Object[]{"B9  Kassa och bank", true});
        map.put("7300", new Object[]{"B10 Eget kapital", null});

        // FULL: include B11/B12 reserve/avsättningar
        if (type == AnnualReportType.FULL) {
            map.put("7320", new Object[]{"B11 Obeskattade reserver", true});
            map.put("7330", new Object[]{"B12 Avsättningar", true});
        }

        map.put("7380", new Object[]{"B13 Låneskulder", true});
        map.put("7381", new Object[]{"B14 Skatteskulder", true});
        map.put("7382", new Object[]{"B15 Leverantörsskulder", true});
        map.put("7383", new Object[]{"B16 Övriga skulder", true});
        map.put("7400", new Object[]{"R1  Försäljning och utfört arbete (momspliktigt)", true});
        map.put("7401", new Object[]{"R2  Momsfria intäkter", true});
        map.put("7402", new Object[]{"R3  Bil- och bostadsförmån m.m.", true});
        map.put("7403", new Object[]{"R4  Ränteintäkter m.m.", true});
        map.put("7500", new Object[]{"R5  Varor, material och tjänster", false});
        map.put("7501", new Object[]{"R6  Övriga externa kostnader", false});
        map.put("7502", new Object[]{"R7  Anställd personal", false});
        map.put("7503", new Object[]{"R8  Räntekostnader m.m.", false});
        map.put("7504", new Object[]{"R9  Avskrivningar byggnader/mark", false});
        map.put("7505", new Object[]{"R10 Avskrivningar maskiner/inventarier", false});
        // Key 7440 has a description but appears in none of the account maps.
        map.put("7440", new Object[]{"R11 Bokfört resultat", null});
        return map;
    }

    /**
     * The array length is toInclusive - from + 1, so (2500, 2739) gives 240 entries. If
     * toInclusive equals from - 1, the array is empty. If toInclusive is any lower, the negative
     * size throws NegativeArraySizeException.
     */
    private static int[] generateRange(int from, int toInclusive) {
        int[] arr = new int[toInclusive - from + 1];
        for (int i = 0; i < arr.length; i++) arr[i] = from + i;
        return arr;
    }

    /**
     * Concatenates the arrays in argument order, with no sorting and no removal of duplicates. For
     * example, {1,2} and {5} give {1,2,5}. Called with no arguments, it returns an empty array.
     */
    private static int[] mergeRanges(int[]... ranges) {
        int total = 0;
        for (int[] r : ranges) total += r.length;
        int[] out = new int[total];
        int idx = 0;
        for (int[] r : ranges) {
            // idx advances by each array's length, so every range is copied directly after the
            // previous one with no gaps or overlap.
            System.arraycopy(r, 0, out, idx, r.length);
            idx += r.length;
        }
        return out;
    }
}
