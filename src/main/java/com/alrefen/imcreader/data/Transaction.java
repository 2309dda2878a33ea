/*
 * Holds a transaction's id, token and ifs_id with getters and setters. The FIELD_NAME constants
 * spell the same names as the three fields, while the accessor names mix styles, such as
 * getTransID and getTrans_token.
 */
package com.alrefen.imcreader.data;

public class Transaction {
    public static final String FIELD_NAME_TRANS_ID = "trans_id";
    public static final String FIELD_NAME_TRANS_TOKEN = "trans_token";
    public static final String FIELD_NAME_IFS_ID = "ifs_id";

    private Long trans_id;
    private String trans_token;
    private String ifs_id;

    public String getIFS_id() {
        return ifs_id;
    }

    public Long getTransID() {
        return trans_id;
    }

    public String getTrans_token() {
        return trans_token;
    }

    public void setIFS_id(String ifs_id) {
        this.ifs_id = ifs_id;
    }

    public void setTransID(Long trans_id) {
        this.trans_id = trans_id;
    }

    public void setTrans_token(String trans_token) {
        this.trans_token = trans_token;
    }
}
