package tangram.eos.print.qrcode;

import com.bysquare.BysquareEncoder;
import com.bysquare.IBysquareEncoder;
import com.bysquare.document.pay.BankAccount;
import com.bysquare.document.pay.BankAccounts;
import com.bysquare.document.pay.Pay;
import com.bysquare.document.pay.Payment;
import com.bysquare.document.pay.PaymentOption;
import com.bysquare.document.pay.Payments;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import tangram.services.Utils;

/**
 * Vytvori data QR kodu do Slovenskej platby vo formate BySquare.
 */
public final class QrPaySquareSk {

    /**
     * Holds static helpers only, so no instance is ever created.
     */
    private QrPaySquareSk() {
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
            String ss) throws Exception {
        // The same precondition as the CZ variant: a missing IBAN or amount gives null and nothing
        // is encoded.
        if (Utils.isEmpty(iban) || null == amount) {
            return null;
        }
        // The document always holds exactly one payment with one bank account.
        Payment payment = createPayment(iban, bic, amount, currency, dueDate, vs, ks, ss);
        Payments payments = new Payments();
        payments.add(payment);
        Pay pay = new Pay();
        pay.setPayments(payments);

        IBysquareEncoder bySquareEncoder = new BysquareEncoder();
        return bySquareEncoder.encodeDocumentToString(pay);
    }

    /**
     * The due date is typed as java.util.Date, so the java.sql.Date from the caller is passed
     * through as it is.
     */
    private static Payment createPayment(String bankIban,
            String bankBic,
            BigDecimal amount,
            String currencyCode,
            java.util.Date paymentDueDate,
            String variableSymbol,
            String constantSymbol,
            String specificSymbol) {
        BankAccounts bankAccounts = new BankAccounts();
        bankAccounts.add(createBankAccount(bankIban, bankBic));

        List<PaymentOption> paymentOptions = new ArrayList<>();
        // Only a payment order is offered as the payment option.
        paymentOptions.add(PaymentOption.paymentorder);

        Payment payment = new Payment();
        payment.setPaymentOptions(paymentOptions);
        // The amount is not rounded here, unlike the CZ variant. The amount is converted to double
        // as it is.
        payment.setAmount(decimalToDouble(amount));
        payment.setCurrencyCode(currencyCode);
        payment.setPaymentDueDate(paymentDueDate);
        payment.setVariableSymbol(variableSymbol);
        payment.setConstantSymbol(constantSymbol);
        payment.setSpecificSymbol(specificSymbol);
        payment.setBankAccounts(bankAccounts);
        return payment;
    }

    private static BankAccount createBankAccount(String bankIban, String bankBic) {
        BankAccount bankAccount = new BankAccount();
        bankAccount.setIBAN(bankIban);
        // BIC may be null and is set unchanged.
        bankAccount.setBIC(bankBic);
        return bankAccount;
    }

    private static Double decimalToDouble(BigDecimal value) {
        return value == null ? null : value.doubleValue();
    }

}
