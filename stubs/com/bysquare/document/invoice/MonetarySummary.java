// Stand-in replacement for the by square library (com.bysquare): encodes the public by square format.
package com.bysquare.document.invoice;

/**
 * Monetary summary of an invoice.
 */
public class MonetarySummary {

    private Double payableRoundingAmount;
    private Double paidDepositsAmount;

    public Double getPayableRoundingAmount() {
        return payableRoundingAmount;
    }

    public void setPayableRoundingAmount(Double payableRoundingAmount) {
        this.payableRoundingAmount = payableRoundingAmount;
    }

    public Double getPaidDepositsAmount() {
        return paidDepositsAmount;
    }

    public void setPaidDepositsAmount(Double paidDepositsAmount) {
        this.paidDepositsAmount = paidDepositsAmount;
    }
}
