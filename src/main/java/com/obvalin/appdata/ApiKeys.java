/*
 * Shared string constants, each the literal key name used for a request or payload field; every
 * value is the lowercase snake_case form of its constant name. Being interface fields, they are
 * implicitly public, static and final, so they can be referenced directly or inherited by
 * implementing classes.
 */
package com.obvalin.appdata;

public interface ApiKeys {
    String FIRST_NAME = "first_name";
    String LAST_NAME = "last_name";
    String ACCESS_TOKEN = "access_token";
    String ACCOUNT_ID = "account_id";
    String APP_TYPE = "app_type";
    String LANG = "lang";
    String TIMEZONE = "timezone";
    String LIMIT = "limit";
    String OFFSET = "offset";
    String IP = "ip";
    String REFERENCE_ID = "reference_id";
    String JOB_ID = "job_id";
    String NAME = "name";
    String RIGHT_TYPE = "right_type";
    String OTP = "otp";
    String FLEET_ID = "fleet_id";
    String COMMENTS = "comments";
    String STARTING_DATE = "starting_date";
    String ENDING_DATE = "ending_date";
    String COPY_REQUESTED = "copy_requested";
    String TERMS_AND_CONDITIONS = "terms_and_conditions";
    String OFFERING = "offering";
    String BUSINESS_NAME = "business_name";
    String BUSINESS_TAX_ID = "business_tax_id";
    /**
     * SSN_NUMBER and SSN are two separate keys with different string values, so the right one must
     * be picked for each payload.
     */
    String SSN_NUMBER = "ssn_number";
    String SSN = "ssn";
    String BANK_ACCOUNT_NUMBER = "bank_account_number";
    String BANK_ACCOUNT_TYPE = "bank_account_type";
    String ROUTING_NUMBER = "routing_number";
    String BANK_ACCOUNT_CURRENCY = "bank_account_currency";
    String BANK_ACCOUNT_COUNTRY = "bank_account_country";
    String STRIPE_DOC = "stripe_doc";
    String SIGNED_NAME = "signed_name";
    String STRIPE_PURPOSE = "stripe_purpose";
    /**
     * The date of birth is carried as three separate keys for day, month and year rather than one
     * date string.
     */
    String DOB_DAY = "dob_day";
    String DOB_MONTH = "dob_month";
    String DOB_YEAR = "dob_year";
    String TRANSACTION_TYPE = "transaction_type";
    String WALLET_TYPE = "wallet_type";
}
