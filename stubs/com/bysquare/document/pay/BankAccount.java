// Stand-in replacement for the by square library (com.bysquare): encodes the public by square format.
package com.bysquare.document.pay;

/**
 * Bank account of the payee.
 */
public class BankAccount {

    private String iban;
    private String bic;

    public String getIBAN() {
        return iban;
    }

    public void setIBAN(String iban) {
        this.iban = iban;
    }

    public String getBIC() {
        return bic;
    }

    public void setBIC(String bic) {
        this.bic = bic;
    }
}
