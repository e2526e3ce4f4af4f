// Stand-in replacement for the by square library (com.bysquare): encodes the public by square format.
package com.bysquare.document.invoice;

/**
 * Supplier of an invoice.
 */
public class SupplierParty extends Party {

    private PostalAddress postalAddress;
    private Contact contact;

    public PostalAddress getPostalAddress() {
        return postalAddress;
    }

    public void setPostalAddress(PostalAddress postalAddress) {
        this.postalAddress = postalAddress;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }
}
