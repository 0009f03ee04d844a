/*
 * Provides a fixed lookup from currency codes, mostly three-letter ISO 4217 ones, to the symbol
 * used when displaying an amount. The table is one static HashMap filled once when the class
 * loads, and callers read it with symbols.get(code).
 */
package com.galnotra.sdk;

import java.util.HashMap;
import java.util.Map;

public class CurrencySymbols {

    /**
     * The double braces create an anonymous HashMap subclass whose instance initializer runs the
     * put calls below. The map is public, static and mutable, so a put or remove by any caller
     * changes it for every later lookup. Lookups are case-sensitive: get("usd") returns null, as
     * does any code not listed, so callers must handle a null symbol.
     */
    public static Map<String, String> symbols = new HashMap<String, String>() {{
        // Many codes share a symbol, here "$" for the US, Singapore, Australian and other dollars,
        // so a symbol cannot be mapped back to one currency; prefixed forms such as "BZ$" or "NT$"
        // keep some of them apart.
        put("USD", "$");
        put("NAD", "$");
        put("BND", "$");
        put("SGD", "$");
        put("AUD", "$");
        put("FJD", "$");
        put("NZD", "$");
        put("BSD", "$");
        put("BBD", "$");
        put("BZD", "BZ$");
        put("TWD", "NT$");
        put("HKD", "$");
        put("DOP", "RD$");
        put("CAD", "$");
        put("MXN", "$");
        put("ARS", "$");
        put("TTD", "TT$");
        put("SBD", "$");
        put("CUC", "$");
        put("SVC", "$");
        put("CUP", "₱");
        put("BMD", "$");
        put("LRD", "$");
        put("UYU", "$U");
        put("CLP", "$");
        put("KYD", "$");
        put("GYP", "$");
        put("ZWD", "Z$");
        put("COP", "$");
        put("GYD", "$");
        put("SRD", "$");
        put("JMD", "J$");
        put("XCD", "$");
        put("CVE", "$");
        // The pound sign is reused across several currencies, and the same sharing occurs below
        // for "Fr", "Kr", "₨", "лв" and "﷼".
        put("GBP", "£");
        put("GIP", "£");
        put("SHP", "£");
        put("FKP", "£");
        put("SSP", "£");
        put("SYP", "£");
        put("EGP", "£");
        put("BIF", "Fr");
        put("CDF", "Fr");
        put("DJF", "Fr");
        put("GNF", "Fr");
        put("KMF", "Fr");
        put("RWF", "Fr");
        put("XOF", "Fr");
        put("XAF", "Fr");
        put("XPF", "Fr");
        put("CHF", "CHF");
        put("ISK", "Kr");
        put("DKK", "Kr");
        put("NOK", "Kr");
        put("SEK", "Kr");
        // HashMap keeps one value per key, so if a code were put twice the later put would
        // silently replace the earlier symbol.
        put("EUR", "€");
        put("INR", "₨");
        put("NPR", "₨");
        put("IDR", "Rp");
        put("PKR", "₨");
        put("MUR", "₨");
        put("SCR", "₨");
        put("KES", "Sh");
        put("TZS", "Sh");
        put("UGX", "Sh");
        put("SOS", "S");
        put("AFN", "\t؋");
        put("AED", "د.إ");
        put("OMR", "ر.ع.");
        put("AZN", "₼");
        put("BHD", "ب.د");
        put("BTN", "Nu.");
        put("KPW", "₩");
        put("KRW", "₩");
        put("PHP", "₱");
        put("GEL", "ლ");
        put("KZT", "лв");
        put("KHR", "៛");
        put("KGS", "лв");
        put("QAR", "ر.ق");
        put("KWD", "د.ك");
        put("LAK", "₭");
        put("LBP", "£");
        put("MVR", "ރ.");
        put("MYR", "RM");
        put("BDT", "৳");
        put("MNT", "₮");
        put("MMK", "K");
        // JPY and CNY both map to "¥", so yen and yuan amounts display with the same symbol.
        put("JPY", "¥");
        put("CNY", "¥");
        put("SAR", "﷼");
        put("LKR", "₨");
        put("TJS", "ЅМ");
        put("THB", "฿");
        put("TMM", "m");
        put("IRR", "﷼");
        put("YER", "﷼");
        put("IQD", "ع.د");
        put("ILS", "₪");
        put("JOD", "د.ا");
        put("VND", "₫");
        put("MTL", "₤");
        put("TRY", "₺");
        put("AMD", "դր.");
        put("MOP", "P");
        put("ALL", "Lek");
        put("BYN", "Br");
        put("BAM", "КМ");
        put("BGN", "лв");
        put("PLN", "zł");
        put("RUB", "₽");
        put("CZK", "Kč");
        put("HRK", "kn");
        put("RON", "lei");
        put("MKD", "ден");
        put("MDL", "L");
        put("ДИН", "CSD");
        put("SKK", "Sk");
        put("UAH", "₴");
        put("HUF", "Ft");
        put("PRB", "р.");
        put("DZD", "د.ج");
        put("Kz", "AOA");
        put("BWP", "P");
        put("GMD", "D");
        put("GHS", "₵");
        put("LYD", "ل.د");
        put("MGA", "Ar");
        put("MWK", "MK");
        put("MRO", "UM");
        put("MZN", "MT");
        put("LSL", "L");
        put("ZAR", "R");
        put("NGN", "₦");
        put("STN", "Db");
        put("SLL", "Le");
        put("TND", "د.ت");
        put("ZMK", "ZK");
        put("MAD", "Ptas.");
        put("EHP", "Ptas.");
        put("PAB", "B/.");
        put("HTG", "G");
        put("HNL", "L");
        put("GTQ", "Q");
        put("CRC", "₡");
        put("AWG", "ƒ");
        put("ANG", "ƒ");
        put("NIO", "C$");
        put("BOB", "Bs.");
        put("BRL", "R$");
        put("PYG", "₲");
        put("PEN", "S/.");
        put("VES", "Bs");
        put("PGK", "K");
        put("WST", "L");
        put("SZL", "T");
        put("TOP", "T$");
        put("VUV", "Vt");
        put("VEF", "Bs");
        put("UZS", "лв");
        put("TVD", "$");
        put("RSD", "Дин.");
        put("JEP", "£");
        put("IMP", "£");
        put("GGP", "£");
    }};
}
