package tangram.eos.print.qrcode;

/**
 * QR kod platby.
 */
public class QrPay {
    /** SK QR kod BySquare */
    public final static String TYPE_PAY_BY_SQUARE = "A";
    /** CZ QR kod QR-Platba */
    public final static String TYPE_QR_PLATBA_CR = "B";

    /** Typ QR kodu. */
    public String type;

    /** Data v QR kode. */
    public String data;
}
