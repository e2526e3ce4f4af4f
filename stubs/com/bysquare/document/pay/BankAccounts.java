// Stand-in replacement for the by square library (com.bysquare): encodes the public by square format.
package com.bysquare.document.pay;

import java.util.ArrayList;

/**
 * Bank accounts of the payee.
 */
public class BankAccounts extends ArrayList<BankAccount> {
}
