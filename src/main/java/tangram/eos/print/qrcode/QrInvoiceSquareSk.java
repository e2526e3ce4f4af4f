/*
 * Builds a by square invoice document from the flat QrInvoiceValuesSk value holder and encodes it
 * to a string for the QR code on a Slovak invoice. createQrInvoiceData calls the public
 * createInvoice, which passes the holder's fields to small private factory methods for parties,
 * address, contact, VAT summaries, monetary summary and payment mean. It then assembles the
 * results through the private createInvoice overload. BigDecimal amounts go through numToDouble,
 * so a null amount stays null instead of becoming zero. The class keeps no state: every member is
 * static and the constructor is private.
 */
package tangram.eos.print.qrcode;

import com.bysquare.BysquareEncoder;
import com.bysquare.IBysquareEncoder;
import com.bysquare.document.invoice.Contact;
import com.bysquare.document.invoice.CustomerParty;
import com.bysquare.document.invoice.Invoice;
import com.bysquare.document.invoice.MonetarySummary;
import com.bysquare.document.invoice.Party;
import com.bysquare.document.invoice.PaymentMean;
import com.bysquare.document.invoice.PostalAddress;
import com.bysquare.document.invoice.SupplierParty;
import com.bysquare.document.invoice.TaxCategorySummaries;
import com.bysquare.document.invoice.TaxCategorySummary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tangram.eos.print.PrintFavVatItem;

/**
 * Vytvori data QR kodu do Slovenskej FV vo formate BySquare.
 */
public class QrInvoiceSquareSk {

    /**
     * Private so the class is never instantiated; all work is done through static methods.
     */
    private QrInvoiceSquareSk() {
    }

    /**
     * Vytvori data QR kodu do FV vo formate BySquare.
     *
     * @param qiv Data do QR kodu FV.
     * @return Data QR kodu ako retazec BySquare formatu.
     */
    public static String createQrInvoiceData(QrInvoiceValuesSk qiv) throws Exception {
        // Building and encoding are separate steps, so createInvoice can also be used alone; any
        // encoding failure leaves this method as the Exception declared on it.
        Invoice invoice = createInvoice(qiv);
        // A new encoder is created on each call, so calls share no encoder state.
        IBysquareEncoder bySquareEncoder = new BysquareEncoder();
        return bySquareEncoder.encodeDocumentToString(invoice);
    }

    /**
     * Vytvori objekt faktury pre kniznicu BySquare.
     */
    public static Invoice createInvoice(QrInvoiceValuesSk qiv) {

        // supplierParty.party
        Party supplierPartyParty = createParty(
                qiv.supplierPartyName,
                qiv.supplierCompanyTaxID,
                qiv.supplierCompanyVATID,
                qiv.supplierCompanyRegisterID);

        // supplierParty.postalAddress
        PostalAddress supplierPartyPostalAddress = createPostalAddress(
                qiv.supplierStreetName,
                qiv.supplierBuildingNumber,
                qiv.supplierCityName,
                qiv.supplierPostalZone,
                qiv.supplierState,
                qiv.supplierCountry);

        // supplierParty.contact
        Contact supplierPartyContact = createContact(
                qiv.supplierContactName,
                qiv.supplierContactPhone,
                qiv.supplierContactEmail);

        // supplierParty
        SupplierParty supplierParty = createSupplierParty(
                supplierPartyParty,
                supplierPartyPostalAddress,
                supplierPartyContact);

        // customerParty.party
        Party customerPartyParty = createParty(
                qiv.customerPartyName,
                qiv.customerCompanyTaxID,
                qiv.customerCompanyVATID,
                qiv.customerCompanyRegisterID);

        // customerParty
        CustomerParty customerParty = createCustomerParty(customerPartyParty,
                qiv.customerPartyID
        );

        // taxCategorySummaries
        TaxCategorySummaries taxCategorySummaries = createTaxCategorySummaries(qiv.vats);

        // monetarySummary
        MonetarySummary monetarySummary = createMonetarySummary(
                qiv.payableRoundingAmount,
                qiv.paidDepositsAmount);

        // paymentMeans
        List<PaymentMean> paymentMeans = new ArrayList<>();
        // The list always holds exactly one payment mean, derived from the payment method code; an
        // unknown or null code still adds an entry (other).
        paymentMeans.add(paymentMeanFromSposobUhrady(qiv.sposobUhrady));

        // invoice
        Invoice invoice = createInvoice(
                qiv.invoiceId,
                qiv.issueDate,
                qiv.taxPointDate,
                qiv.orderId,
                qiv.localCurrencyCode,
                qiv.foreignCurrencyCode,
                qiv.currRate,
                qiv.referenceCurrRate,
                supplierParty,
                customerParty,
                qiv.invoiceDescription,
                taxCategorySummaries,
                monetarySummary,
                paymentMeans);

        return invoice;
    }

    /**
     * Flat-parameter overload that the public createInvoice resolves to by its argument list; it
     * only copies values into a new Invoice and checks none of them.
     */
    private static Invoice createInvoice(
            String invoiceId,
            Date issueDate,
            Date taxPointDate,
            String orderId,
            String localCurrencyCode,
            String foreignCurrencyCode,
            BigDecimal currRate,
            BigDecimal referenceCurrRate,
            SupplierParty supplierParty,
            CustomerParty customerParty,
            String invoiceDescription,
            TaxCategorySummaries taxCategorySummaries,
            MonetarySummary monetarySummary,
            List<PaymentMean> paymentMeans) {
        Invoice invoice = new Invoice();
        invoice.setInvoiceID(invoiceId);
        invoice.setIssueDate(issueDate);
        invoice.setTaxPointDate(taxPointDate);
        invoice.setOrderID(orderId);
        invoice.setLocalCurrencyCode(localCurrencyCode);
        invoice.setForeignCurrencyCode(foreignCurrencyCode);
        // currRate and referenceCurrRate may be null, and numToDouble keeps them unset rather than
        // 0.0.
        invoice.setCurrRate(numToDouble(currRate));
        invoice.setReferenceCurrRate(numToDouble(referenceCurrRate));
        invoice.setSupplierParty(supplierParty);
        invoice.setCustomerParty(customerParty);
        invoice.setInvoiceDescription(invoiceDescription);
        // Fixed at 0 because only per-rate tax summaries, not individual invoice lines, are passed
        // in.
        invoice.setNumberOfInvoiceLines(0);
        invoice.setTaxCategorySummaries(taxCategorySummaries);
        invoice.setMonetarySummary(monetarySummary);
        invoice.setPaymentMeans(paymentMeans);
        return invoice;
    }

    private static Party createParty(
            String partyName,
            String companyTaxID,
            String companyVATID,
            String companyRegisterID) {
        Party party = new Party();
        party.setPartyName(partyName);
        party.setCompanyTaxID(companyTaxID);
        party.setCompanyVATID(companyVATID);
        party.setCompanyRegisterID(companyRegisterID);
        return party;
    }

    /**
     * Copies the four identity fields from party into the SupplierParty rather than nesting the
     * Party object; with a null party those fields stay unset while address and contact are still
     * attached. createParty always returns a new Party, so the null branch is not reached from
     * createInvoice.
     */
    private static SupplierParty createSupplierParty(Party party, PostalAddress postalAddress, Contact contact) {
        SupplierParty supplierParty = new SupplierParty();
        if (party != null) {
            supplierParty.setPartyName(party.getPartyName());
            supplierParty.setCompanyTaxID(party.getCompanyTaxID());
            supplierParty.setCompanyVATID(party.getCompanyVATID());
            supplierParty.setCompanyRegisterID(party.getCompanyRegisterID());
        }
        supplierParty.setPostalAddress(postalAddress);
        supplierParty.setContact(contact);
        return supplierParty;
    }

    /**
     * Copies the identity fields in the same way as createSupplierParty, then stores
     * partyIdentification, which holds the customer code from customerPartyID.
     */
    private static CustomerParty createCustomerParty(
            Party party,
            String partyIdentification) {
        CustomerParty customerParty = new CustomerParty();
        if (party != null) {
            customerParty.setPartyName(party.getPartyName());
            customerParty.setCompanyTaxID(party.getCompanyTaxID());
            customerParty.setCompanyVATID(party.getCompanyVATID());
            customerParty.setCompanyRegisterID(party.getCompanyRegisterID());
        }
        customerParty.setPartyIdentification(partyIdentification);
        return customerParty;
    }

    private static PostalAddress createPostalAddress(
            String streetName,
            String buildingNumber,
            String cityName,
            String postalZone,
            String state,
            String country) {
        PostalAddress postalAddress = new PostalAddress();
        postalAddress.setStreetName(streetName);
        postalAddress.setBuildingNumber(buildingNumber);
        postalAddress.setCityName(cityName);
        postalAddress.setPostalZone(postalZone);
        postalAddress.setState(state);
        postalAddress.setCountry(country);
        return postalAddress;
    }

    private static Contact createContact(
            String name,
            String phone,
            String email) {
        Contact contact = new Contact();
        contact.setName(name);
        contact.setTelephone(phone);
        contact.setEMail(email);
        return contact;
    }

    /**
     * Sumare DPH podla sadzieb; NULL ak nie su ziadne.
     */
    private static TaxCategorySummaries createTaxCategorySummaries(List<PrintFavVatItem> vats) {
        // Returns null rather than an empty collection, so an invoice with no VAT rates carries no
        // tax summaries at all.
        if (vats == null || vats.isEmpty()) {
            return null;
        }
        TaxCategorySummaries taxCategorySummaries = new TaxCategorySummaries();
        // Adds one summary per VAT item in list order; duplicate rates are not merged.
        for (PrintFavVatItem v : vats) {
            TaxCategorySummary taxCategorySummary = new TaxCategorySummary();
            // sadzba is a percentage turned into a fraction by moving the decimal point two
            // places: 20 becomes 0.20, stored as 0.2. It must be non-null because movePointLeft is
            // called on it directly. scmbd and scmdan may be null because they pass straight to
            // numToDouble.
            taxCategorySummary.setClassifiedTaxCategory(numToDouble(v.sadzba.movePointLeft(2)));
            taxCategorySummary.setTaxExclusiveAmount(numToDouble(v.scmbd));
            taxCategorySummary.setTaxAmount(numToDouble(v.scmdan));
            // Already-claimed base and tax amounts are left null for every rate.
            taxCategorySummary.setAlreadyClaimedTaxExclusiveAmount(null);
            taxCategorySummary.setAlreadyClaimedTaxAmount(null);
            taxCategorySummaries.add(taxCategorySummary);
        }
        return taxCategorySummaries;
    }

    private static MonetarySummary createMonetarySummary(
            BigDecimal payableRoundingAmount,
            BigDecimal paidDepositsAmount) {
        MonetarySummary monetarySummary = new MonetarySummary();
        monetarySummary.setPayableRoundingAmount(numToDouble(payableRoundingAmount));
        monetarySummary.setPaidDepositsAmount(numToDouble(paidDepositsAmount));
        return monetarySummary;
    }

    /**
     * Shared null-preserving conversion. doubleValue may lose precision for long decimals, while
     * ordinary two-place amounts such as 12.50 become 12.5.
     */
    private static Double numToDouble(BigDecimal value) {
        return value == null ? null : value.doubleValue();
    }

    /**
     * Maps single-letter payment codes: P and V both give moneyTransfer, H gives cash and D gives
     * cashOnDelivery. Any other value gives other. Calling equals on the literal lets a null code
     * reach the final return without an exception.
     */
    private static PaymentMean paymentMeanFromSposobUhrady(String sposobUhrady) {
        if ("P".equals(sposobUhrady)) {
            return PaymentMean.moneyTransfer;
        }
        if ("V".equals(sposobUhrady)) {
            return PaymentMean.moneyTransfer;
        }
        if ("H".equals(sposobUhrady)) {
            return PaymentMean.cash;
        }
        if ("D".equals(sposobUhrady)) {
            return PaymentMean.cashOnDelivery;
        }
        return PaymentMean.other;
    }

}
