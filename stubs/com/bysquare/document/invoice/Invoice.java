// Stand-in replacement for the by square library (com.bysquare): encodes the public by square format.
package com.bysquare.document.invoice;

import java.util.Date;
import java.util.List;

/**
 * INVOICE by square document (document type: invoice).
 */
public class Invoice {

    private String invoiceID;
    private Date issueDate;
    private Date taxPointDate;
    private String orderID;
    private String localCurrencyCode;
    private String foreignCurrencyCode;
    private Double currRate;
    private Double referenceCurrRate;
    private SupplierParty supplierParty;
    private CustomerParty customerParty;
    private String invoiceDescription;
    private Integer numberOfInvoiceLines;
    private TaxCategorySummaries taxCategorySummaries;
    private MonetarySummary monetarySummary;
    private List<PaymentMean> paymentMeans;

    public String getInvoiceID() {
        return invoiceID;
    }

    public void setInvoiceID(String invoiceID) {
        this.invoiceID = invoiceID;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public Date getTaxPointDate() {
        return taxPointDate;
    }

    public void setTaxPointDate(Date taxPointDate) {
        this.taxPointDate = taxPointDate;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getLocalCurrencyCode() {
        return localCurrencyCode;
    }

    public void setLocalCurrencyCode(String localCurrencyCode) {
        this.localCurrencyCode = localCurrencyCode;
    }

    public String getForeignCurrencyCode() {
        return foreignCurrencyCode;
    }

    public void setForeignCurrencyCode(String foreignCurrencyCode) {
        this.foreignCurrencyCode = foreignCurrencyCode;
    }

    public Double getCurrRate() {
        return currRate;
    }

    public void setCurrRate(Double currRate) {
        this.currRate = currRate;
    }

    public Double getReferenceCurrRate() {
        return referenceCurrRate;
    }

    public void setReferenceCurrRate(Double referenceCurrRate) {
        this.referenceCurrRate = referenceCurrRate;
    }

    public SupplierParty getSupplierParty() {
        return supplierParty;
    }

    public void setSupplierParty(SupplierParty supplierParty) {
        this.supplierParty = supplierParty;
    }

    public CustomerParty getCustomerParty() {
        return customerParty;
    }

    public void setCustomerParty(CustomerParty customerParty) {
        this.customerParty = customerParty;
    }

    public String getInvoiceDescription() {
        return invoiceDescription;
    }

    public void setInvoiceDescription(String invoiceDescription) {
        this.invoiceDescription = invoiceDescription;
    }

    public Integer getNumberOfInvoiceLines() {
        return numberOfInvoiceLines;
    }

    public void setNumberOfInvoiceLines(Integer numberOfInvoiceLines) {
        this.numberOfInvoiceLines = numberOfInvoiceLines;
    }

    public TaxCategorySummaries getTaxCategorySummaries() {
        return taxCategorySummaries;
    }

    public void setTaxCategorySummaries(TaxCategorySummaries taxCategorySummaries) {
        this.taxCategorySummaries = taxCategorySummaries;
    }

    public MonetarySummary getMonetarySummary() {
        return monetarySummary;
    }

    public void setMonetarySummary(MonetarySummary monetarySummary) {
        this.monetarySummary = monetarySummary;
    }

    public List<PaymentMean> getPaymentMeans() {
        return paymentMeans;
    }

    public void setPaymentMeans(List<PaymentMean> paymentMeans) {
        this.paymentMeans = paymentMeans;
    }
}
