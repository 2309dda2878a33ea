/*
 * Declares saving receipts and looking them up: all receipts, by type, by SKU, or by SKU and id
 * together. It also declares a duplicateReceipt call that takes and returns a receipt.
 */
package com.alrefen.imcreader.data;

import java.util.List;

public interface PurchasedReceiptDao {
    void saveReceipt(PurchasedReceipt purchasedReceipt);
    List<PurchasedReceipt> getAllReceipts();
    List<PurchasedReceipt> getReceiptsByType(String receiptType);
    List<PurchasedReceipt> getReceiptsWithSku(String receiptSku);
    PurchasedReceipt getReceipt(String receiptSku, Long receiptID);
    PurchasedReceipt duplicateReceipt(PurchasedReceipt receipt);
}
