/*
 * Holds one purchase record: the SKU bought, its type, token, user and price, plus start, end and
 * final end values and a trial flag. Values are set field by field through setters and read back
 * through getters, with no checks or derived values.
 */
package com.alrefen.imcreader.data;

public class PurchasedReceipt {
    /**
     * These are the two receipt type strings. PurchasedReceiptDao.getReceiptsByType takes such a
     * type string.
     */
    public static final String RECEIPT_TYPE_ISSUE = "issue";
    public static final String RECEIPT_TYPE_SUBSCRIPTION = "subscription";

    private Long receiptID;
    private String receiptSKU;
    /**
     * The three date fields are boxed Longs and may be null. This class fixes no unit for them.
     */
    private Long receiptStartDate;
    private Long receiptEndDate;
    private Long finalEndDate;
    private boolean hasTrial;
    private String receiptType;
    private String receiptToken;
    private String receiptUser;
    /**
     * Price is stored as text, not a number, so comparing or summing prices needs parsing first.
     */
    private String receiptPrice;

    public Long getFinalEndDate() {
        return finalEndDate;
    }

    public Long getReceiptEndDate() {
        return receiptEndDate;
    }

    public Long getReceiptID() {
        return receiptID;
    }

    public String getReceiptPrice() {
        return receiptPrice;
    }

    public String getReceiptSKU() {
        return receiptSKU;
    }

    public Long getReceiptStartDate() {
        return receiptStartDate;
    }

    public String getReceiptToken() {
        return receiptToken;
    }

    public String getReceiptType() {
        return receiptType;
    }

    public String getReceiptUser() {
        return receiptUser;
    }

    /**
     * Reads the trial flag that setHasTrail writes.
     */
    public boolean hasTrial(){
        return hasTrial;
    }

    public void setFinalEndDate(Long finalEndDate) {
        this.finalEndDate = finalEndDate;
    }

    public void setHasTrail(boolean hasTrial) {
        this.hasTrial = hasTrial;
    }

    public void setReceiptEndDate(Long receiptEndDate) {
        this.receiptEndDate = receiptEndDate;
    }

    public void setReceiptID(Long receiptID) {
        this.receiptID = receiptID;
    }

    public void setReceiptPrice(String receiptPrice) {
        this.receiptPrice = receiptPrice;
    }

    public void setReceiptSKU(String receiptSKU) {
        this.receiptSKU = receiptSKU;
    }

    public void setReceiptStartDate(Long receiptStartDate) {
        this.receiptStartDate = receiptStartDate;
    }

    public void setReceiptToken(String receiptToken) {
        this.receiptToken = receiptToken;
    }

    public void setReceiptType(String receiptType) {
        this.receiptType = receiptType;
    }

    public void setReceiptUser(String receiptUser) {
        this.receiptUser = receiptUser;
    }
}
