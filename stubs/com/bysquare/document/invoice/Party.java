// Stand-in replacement for the by square library (com.bysquare): encodes the public by square format.
package com.bysquare.document.invoice;

/**
 * Party of an invoice: company or person.
 */
public class Party {

    private String partyName;
    private String companyTaxID;
    private String companyVATID;
    private String companyRegisterID;

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public String getCompanyTaxID() {
        return companyTaxID;
    }

    public void setCompanyTaxID(String companyTaxID) {
        this.companyTaxID = companyTaxID;
    }

    public String getCompanyVATID() {
        return companyVATID;
    }

    public void setCompanyVATID(String companyVATID) {
        this.companyVATID = companyVATID;
    }

    public String getCompanyRegisterID() {
        return companyRegisterID;
    }

    public void setCompanyRegisterID(String companyRegisterID) {
        this.companyRegisterID = companyRegisterID;
    }
}
