// Stand-in replacement for the by square library (com.bysquare): encodes the public by square format.
package com.bysquare.document.invoice;

/**
 * Means of payment of an invoice.
 */
public enum PaymentMean {
    moneyTransfer,
    cash,
    cashOnDelivery,
    other
}
