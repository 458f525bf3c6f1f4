/*
 * Holds one wallet transaction parsed from JSON, with @SerializedName mapping the snake_case keys
 * onto camelCase fields.
 */
package com.obvalin.model;

import com.google.gson.annotations.SerializedName;

/**
 * One wallet transaction. transaction_type 1 is a debit, anything else a credit.
 */
public class Transaction {

    @SerializedName("reference_id")
    private String referenceId;
    private String description;
    private String remarks;
    @SerializedName("transaction_type")
    private int transactionType;
    private String amount;
    @SerializedName("creation_datetime")
    private String creationDatetime;

    public String getReferenceId() {
        return referenceId;
    }

    public String getDescription() {
        return description;
    }

    public String getRemarks() {
        return remarks;
    }

    /**
     * The code is returned unconverted; a missing key leaves the int default 0, which counts as a
     * credit.
     */
    public int getTransactionType() {
        return transactionType;
    }

    /**
     * Kept as the received string; no numeric parsing happens here.
     */
    public String getAmount() {
        return amount;
    }

    /**
     * The UTC time of the transaction.
     */
    public String getCreationDatetime() {
        return creationDatetime;
    }
}
