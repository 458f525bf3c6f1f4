package com.obvalin.model.kycdetails;

/**
 * A payout Stripe made to the fleet.
 */
public class Transfer {

    private String amount;
    private String currency;
    private String created;
    private String status;
}
