package tangram.eos.print.qrcode;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import tangram.eos.print.PrintFavVatItem;

/**
 * Hodnoty pre QR kod slovenskej FV vo formate BySquare.
 */
public class QrInvoiceValuesSk {

    /**
     * Plain public fields with no validation. Any of them may be null and reaches the encoder
     * unchanged.
     */
    public String supplierPartyName; // nazov dodavatela
    public String supplierCompanyTaxID; // DIC
    public String supplierCompanyVATID; // IC DPH
    public String supplierCompanyRegisterID; // Obchodny register

    public String supplierStreetName; // Ulica
    public String supplierBuildingNumber; // Cislo domu
    public String supplierCityName; // Mesto
    public String supplierPostalZone; // PSC
    public String supplierState; // Stat
    public String supplierCountry; // Krajina

    public String supplierContactName;
    public String supplierContactPhone;
    public String supplierContactEmail;

    // odberatel

    public String customerPartyName; // nazov odberatela
    public String customerCompanyTaxID; // DIC odberatela
    public String customerCompanyVATID; // IC DPH odberatela
    public String customerCompanyRegisterID; // Obchodny register odberatela

    public String customerPartyID; // Kod odberatela

    public String invoiceId; // cislo faktury

    public Date issueDate; // datum vystavenia uctovneho dokladu

    public Date taxPointDate; // datum uskutocnenia zdanit. plnenia

    public String orderId; // cislo objednavky

    /**
     * Codes are passed as given. Rates become doubles, and a null rate stays unset.
     */
    public String localCurrencyCode; // Currency

    public String foreignCurrencyCode; // Currency

    public BigDecimal currRate; // Currency

    public BigDecimal referenceCurrRate; // Currency

    public String invoiceDescription; // poznamka k fakture

    public String sposobUhrady; // sposob uhrady

    public BigDecimal payableRoundingAmount; // zaokruhlenie_celkom

    public BigDecimal paidDepositsAmount; // zaplatene_zalohy

    /**
     * A null or empty list gives an invoice without tax summaries. Each item needs a non-null
     * rate.
     */
    public List<PrintFavVatItem> vats;
}
