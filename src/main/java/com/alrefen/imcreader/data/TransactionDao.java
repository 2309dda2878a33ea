/*
 * Declares adding a transaction, reading one by user string, and attaching an ifs value for a
 * user.
 */
package com.alrefen.imcreader.data;

public interface TransactionDao {
    Transaction getTransaction(String user);
    void addIFStoTransaction(String ifs, String user);
    void addTransaction(Transaction transactionDetails);
}
