package com.obvalin.model.kycdetails;

/**
 * A country Stripe Connect supports.
 */
public class StripeCountry {

    private String country_code;
    private String country_name;
}
