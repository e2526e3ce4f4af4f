// Stand-in replacement for the by square library (com.bysquare): encodes the public by square format.
package com.bysquare.document.pay;

import java.util.ArrayList;

/**
 * Payments of a PAY by square document; the preferred one first.
 */
public class Payments extends ArrayList<Payment> {
}
