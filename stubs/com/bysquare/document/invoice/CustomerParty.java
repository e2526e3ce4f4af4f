// Stand-in replacement for the by square library (com.bysquare): encodes the public by square format.
package com.bysquare.document.invoice;

/**
 * Customer of an invoice.
 */
public class CustomerParty extends Party {

    private String partyIdentification;

    public String getPartyIdentification() {
        return partyIdentification;
    }

    public void setPartyIdentification(String partyIdentification) {
        this.partyIdentification = partyIdentification;
    }
}
