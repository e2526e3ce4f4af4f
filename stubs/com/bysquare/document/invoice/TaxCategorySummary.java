// Stand-in replacement for the by square library (com.bysquare): encodes the public by square format.
package com.bysquare.document.invoice;

/**
 * Summary of one VAT rate; the rate is a fraction (0.2 for 20 %).
 */
public class TaxCategorySummary {

    private Double classifiedTaxCategory;
    private Double taxExclusiveAmount;
    private Double taxAmount;
    private Double alreadyClaimedTaxExclusiveAmount;
    private Double alreadyClaimedTaxAmount;

    public Double getClassifiedTaxCategory() {
        return classifiedTaxCategory;
    }

    public void setClassifiedTaxCategory(Double classifiedTaxCategory) {
        this.classifiedTaxCategory = classifiedTaxCategory;
    }

    public Double getTaxExclusiveAmount() {
        return taxExclusiveAmount;
    }

    public void setTaxExclusiveAmount(Double taxExclusiveAmount) {
        this.taxExclusiveAmount = taxExclusiveAmount;
    }

    public Double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(Double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public Double getAlreadyClaimedTaxExclusiveAmount() {
        return alreadyClaimedTaxExclusiveAmount;
    }

    public void setAlreadyClaimedTaxExclusiveAmount(Double alreadyClaimedTaxExclusiveAmount) {
        this.alreadyClaimedTaxExclusiveAmount = alreadyClaimedTaxExclusiveAmount;
    }

    public Double getAlreadyClaimedTaxAmount() {
        return alreadyClaimedTaxAmount;
    }

    public void setAlreadyClaimedTaxAmount(Double alreadyClaimedTaxAmount) {
        this.alreadyClaimedTaxAmount = alreadyClaimedTaxAmount;
    }
}
