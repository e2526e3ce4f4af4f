// Stand-in replacement for the by square library (com.bysquare): encodes the public by square format.
package com.bysquare.document.invoice;

import java.util.ArrayList;

/**
 * VAT rate summaries of an invoice.
 */
public class TaxCategorySummaries extends ArrayList<TaxCategorySummary> {
}
