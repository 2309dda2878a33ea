/*
 * Gson-mapped currency with a code and a symbol, ordered by its symbol.
 */
package com.alrefen.imcreader.data;

import com.google.gson.annotations.SerializedName;

public class CurrencyModel implements Comparable<CurrencyModel> {

    /**
     * SerializedName keeps the JSON key fixed even if the field is renamed.
     */
    @SerializedName("currencyCode")
    private String currencyCode;

    @SerializedName("currencySymbol")
    private String currencySymbol;


    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }


    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    /**
     * Orders by symbol text with String.compareTo, so "$" sorts before "€". A null symbol on
     * either side throws NullPointerException.
     */
    @Override
    public int compareTo(CurrencyModel o) {
        return getCurrencySymbol().compareTo(o.getCurrencySymbol());
    }
}
