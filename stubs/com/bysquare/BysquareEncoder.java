// Stand-in replacement for the by square library (com.bysquare): encodes the public by square format.
package com.bysquare;

import com.bysquare.document.invoice.Contact;
import com.bysquare.document.invoice.CustomerParty;
import com.bysquare.document.invoice.Invoice;
import com.bysquare.document.invoice.MonetarySummary;
import com.bysquare.document.invoice.Party;
import com.bysquare.document.invoice.PaymentMean;
import com.bysquare.document.invoice.PostalAddress;
import com.bysquare.document.invoice.SupplierParty;
import com.bysquare.document.invoice.TaxCategorySummary;
import com.bysquare.document.pay.BankAccount;
import com.bysquare.document.pay.Pay;
import com.bysquare.document.pay.Payment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * by square encoder: the document's fields in the order of the format joined by tabs, CRC32 in front,
 * raw LZMA1, the header and the length of the uncompressed data in front, base32hex.
 */
public class BysquareEncoder implements IBysquareEncoder {

    private static final int TYPE_PAY = 0;
    private static final int TYPE_INVOICE = 1;
    private static final int VERSION_PAY = 1; // 1.1.0: beneficiary name and address
    private static final int VERSION_INVOICE = 0;
    private static final int DOCUMENT_INVOICE = 0;

    private static final char[] BASE32HEX = "0123456789ABCDEFGHIJKLMNOPQRSTUV".toCharArray();

    @Override
    public String encodeDocumentToString(Pay document) throws IOException {
        List<Payment> payments = document.getPayments();
        List<String> f = new ArrayList<>();
        f.add(""); // InvoiceID
        f.add(Integer.toString(payments.size()));
        for (Payment p : payments) {
            // In this stub, PaymentOptions becomes 1 whenever any option is set, whichever options
            // they are, whereas the by square format stores the chosen options as a bit mask
            // (payment order 1, standing order 2, direct debit 4).
            f.add(p.getPaymentOptions().isEmpty() ? "0" : "1"); // paymentorder
            f.add(number(p.getAmount()));
            f.add(text(p.getCurrencyCode()));
            f.add(date(p.getPaymentDueDate()));
            f.add(text(p.getVariableSymbol()));
            f.add(text(p.getConstantSymbol()));
            f.add(text(p.getSpecificSymbol()));
            f.add(""); // OriginatorsReferenceInformation
            f.add(""); // PaymentNote
            List<BankAccount> accounts = p.getBankAccounts();
            f.add(Integer.toString(accounts.size()));
            for (BankAccount a : accounts) {
                f.add(text(a.getIBAN()));
                f.add(text(a.getBIC()));
            }
            f.add("0"); // no StandingOrderExt
            f.add("0"); // no DirectDebitExt
        }
        // the 1.1.0 fields come after all payments: BeneficiaryName, BeneficiaryAddressLine1, BeneficiaryAddressLine2
        for (int i = 0; i < payments.size(); i++) {
            empty(f, 3);
        }
        return encode(TYPE_PAY, VERSION_PAY, 0, f);
    }

    @Override
    public String encodeDocumentToString(Invoice document) throws IOException {
        List<String> f = new ArrayList<>();
        f.add(text(document.getInvoiceID()));
        f.add(date(document.getIssueDate()));
        f.add(date(document.getTaxPointDate()));
        f.add(text(document.getOrderID()));
        f.add(""); // DeliveryNoteID
        f.add(text(document.getLocalCurrencyCode()));
        f.add(text(document.getForeignCurrencyCode()));
        f.add(number(document.getCurrRate()));
        f.add(number(document.getReferenceCurrRate()));

        SupplierParty supplier = document.getSupplierParty();
        party(f, supplier);
        PostalAddress address = supplier.getPostalAddress();
        f.add(text(address.getStreetName()));
        f.add(text(address.getBuildingNumber()));
        f.add(text(address.getCityName()));
        f.add(text(address.getPostalZone()));
        f.add(text(address.getState()));
        f.add(text(address.getCountry()));
        Contact contact = supplier.getContact();
        f.add(text(contact.getName()));
        f.add(text(contact.getTelephone()));
        f.add(text(contact.getEMail()));

        CustomerParty customer = document.getCustomerParty();
        party(f, customer);
        f.add(customer == null ? "" : text(customer.getPartyIdentification()));

        Integer lines = document.getNumberOfInvoiceLines();
        f.add(lines == null ? "" : lines.toString());
        f.add(text(document.getInvoiceDescription()));
        empty(f, 7); // SingleInvoiceLine

        List<TaxCategorySummary> summaries = orEmpty(document.getTaxCategorySummaries());
        f.add(Integer.toString(summaries.size()));
        for (TaxCategorySummary s : summaries) {
            f.add(number(s.getClassifiedTaxCategory()));
            f.add(number(s.getTaxExclusiveAmount()));
            f.add(number(s.getTaxAmount()));
            f.add(number(s.getAlreadyClaimedTaxExclusiveAmount()));
            f.add(number(s.getAlreadyClaimedTaxAmount()));
        }

        MonetarySummary monetary = document.getMonetarySummary();
        if (monetary == null) {
            empty(f, 2);
        } else {
            f.add(number(monetary.getPayableRoundingAmount()));
            f.add(number(monetary.getPaidDepositsAmount()));
        }

        int means = 0;
        for (PaymentMean m : document.getPaymentMeans()) {
            means |= meanBit(m);
        }
        f.add(means == 0 ? "" : Integer.toString(means));
        return encode(TYPE_INVOICE, VERSION_INVOICE, DOCUMENT_INVOICE, f);
    }

    private static void party(List<String> f, Party party) {
        if (party == null) {
            empty(f, 4);
            return;
        }
        f.add(text(party.getPartyName()));
        f.add(text(party.getCompanyTaxID()));
        f.add(text(party.getCompanyVATID()));
        f.add(text(party.getCompanyRegisterID()));
    }

    private static int meanBit(PaymentMean mean) {
        switch (mean) {
            case moneyTransfer:
                return 1;
            case cash:
                return 2;
            case cashOnDelivery:
                return 4;
            case other:
            default:
                return 64;
        }
    }

    private static String encode(int bysquareType, int version, int documentType, List<String> fields)
            throws IOException {
        byte[] payload = String.join("\t", fields).getBytes(StandardCharsets.UTF_8);
        int size = payload.length + 4;
        CRC32 crc = new CRC32();
        crc.update(payload);
        long sum = crc.getValue();
        byte[] data = new byte[size];
        data[0] = (byte) sum;
        data[1] = (byte) (sum >>> 8);
        data[2] = (byte) (sum >>> 16);
        data[3] = (byte) (sum >>> 24);
        System.arraycopy(payload, 0, data, 4, payload.length);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bysquareType << 4 | version);
        out.write(documentType << 4);
        out.write(size);
        out.write(size >>> 8);
        LZMA2Options options = new LZMA2Options();
        options.setDictSize(128 * 1024);
        options.setLcLp(3, 0);
        options.setPb(2);
        try (LZMAOutputStream lzma = new LZMAOutputStream(out, options, false)) {
            lzma.write(data);
        }
        return base32hex(out.toByteArray());
    }

    private static String base32hex(byte[] bytes) {
        StringBuilder s = new StringBuilder((bytes.length * 8 + 4) / 5);
        int buffer = 0;
        int bits = 0;
        for (byte b : bytes) {
            buffer = buffer << 8 | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                s.append(BASE32HEX[buffer >>> bits & 31]);
            }
            buffer &= (1 << bits) - 1;
        }
        if (bits > 0) {
            s.append(BASE32HEX[buffer << (5 - bits) & 31]);
        }
        return s.toString();
    }

    private static String text(String value) {
        return value == null ? "" : value.replace('\t', ' ');
    }

    private static String number(Double value) {
        return value == null ? "" : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static String date(Date value) {
        return value == null ? "" : new SimpleDateFormat("yyyyMMdd").format(value);
    }

    private static void empty(List<String> f, int count) {
        for (int i = 0; i < count; i++) {
            f.add("");
        }
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }
}
