package com.obvalin.model.kycdetails;

/**
 * The verification state Stripe reports for the fleet's account.
 */
public class Verification {

    private String status;
    private String details;
}
