// Stand-in replacement for the by square library (com.bysquare): encodes the public by square format.
package com.bysquare;

import com.bysquare.document.invoice.Invoice;
import com.bysquare.document.pay.Pay;

import java.io.IOException;

/**
 * Encodes a by square document into the text of its QR code.
 */
public interface IBysquareEncoder {

    /** PAY by square. */
    String encodeDocumentToString(Pay document) throws IOException;

    /** INVOICE by square. */
    String encodeDocumentToString(Invoice document) throws IOException;
}
