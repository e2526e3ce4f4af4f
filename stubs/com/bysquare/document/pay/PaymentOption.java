// Stand-in replacement for the by square library (com.bysquare): encodes the public by square format.
package com.bysquare.document.pay;

/**
 * Payment option (PaymentOptions bit 1: payment order).
 */
public enum PaymentOption {
    paymentorder
}
