package tangram.eos.print.qrcode;

import java.math.BigDecimal;
import java.sql.Date;

import tangram.services.Utils;

/**
 * Vytvori data QR kodu do CZ platby vo formate SPAYD (QR-Platba).
 */
public final class QrPaySquareCz {

    private QrPaySquareCz() {
    }

    /**
     * Vytvori data QR kodu platby pre odberatela.
     *
     * @param iban     IBAN. Nesmie byt NULL.
     * @param bic      BIC. Moze byt NULL.
     * @param amount   Suma. Nesmie byt NULL.
     * @param currency Kod meny.
     * @param dueDate  Datum splatnosti.
     * @param vs       Variabilny symbol.
     * @param ks       Konstantny symbol.
     * @param ss       Specificky symbol.
     * @return Data QR kodu.
     */
    public static String createQrPayData(String iban, String bic,
            BigDecimal amount, String currency,
            Date dueDate,
            String vs,
            String ks,
            String ss) {
        // A missing IBAN or amount gives null instead of a partial SPAYD string.
        if (Utils.isEmpty(iban) || null == amount) {
            return null;
        }
        StringBuilder code = new StringBuilder();
        // Header; every field that follows is appended as *KEY:value.
        code.append("SPD*1.0");

        // IBAN
        addQrField(code, "ACC", Utils.isEmpty(bic)
                ? iban
                : iban + "+" + bic);

        // Rounded half up to two decimals, so 12.345 gives "12.35" and 5 gives "5.00".
        addQrField(code, "AM", amount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());

        addQrField(code, "CC", currency);

        // Datum splatnosti.
        addQrField(code, "DT", Utils.dateToYYYYMMDD(dueDate));

        // Variabilny symbol.
        addQrField(code, "X-VS", vs);

        // Konstantny symbol.
        addQrField(code, "X-KS", ks);

        // Specificky symbol.
        addQrField(code, "X-SS", ss);

        return code.toString();
    }

    /**
     * Null or blank values leave the whole field out. Other values are trimmed first.
     */
    private static void addQrField(StringBuilder code, String key, String value) {
        if (value == null) {
            return;
        }
        value = value.trim();
        if (value.isEmpty()) {
            return;
        }
        // '*' separates fields, so inside a value it is replaced by '-' to keep the string
        // parseable.
        value = value.replace('*', '-');
        code.append('*');
        code.append(key);
        code.append(':');
        code.append(value);
    }

}
