// Stand-in replacement for the by square library (com.bysquare): encodes the public by square format.
package com.bysquare.document.pay;

/**
 * PAY by square document.
 */
public class Pay {

    private Payments payments;

    public Payments getPayments() {
        return payments;
    }

    public void setPayments(Payments payments) {
        this.payments = payments;
    }
}
