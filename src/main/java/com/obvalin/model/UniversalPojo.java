/*
 * Carries the reply to a request in one flat object: a status and counts, ids, an access token,
 * fleet profile and image references, registration state, and lists of tags, teams, languages,
 * transfers and countries. Only tags and status have setters, so the other fields are filled
 * outside these methods, and any never filled read as 0 or null.
 */
package com.obvalin.model;

import com.obvalin.model.kycdetails.StripeCountry;
import com.obvalin.model.kycdetails.Transfer;
import com.obvalin.model.multilingual.Language;

import java.util.ArrayList;

public class UniversalPojo {

    private long job_id;
    // filled status of the fleet calendar inputs
    private int fleet_calendar__edit_status;
    // filled status of the fleet calendar inputs
    private int fleet_calendar__view_status;
    private int insertedID;
    private int total_count;
    private int status;
    private String access_token;
    // Profile Info
    private FleetInfo fleet_info;
    private String fleetImage;
    private String ref_image;

    private String ref_doc;
    private int registration_status;

    private ArrayList<String> tags;
    private ArrayList<String> teams;

    private ArrayList<CustomField> signup_template_items;
    private ArrayList<Language> languages;

    private ArrayList<Transfer> transfer_history;
    private ArrayList<StripeCountry> countries;

    // Support Info
    private String email;

    /**
     * Returns the long id as decimal text, so an unset id reads "0".
     */
    public String getJob_id() {
        return job_id + "";
    }

    public int getFleet_calendar__edit_status() {
        return this.fleet_calendar__edit_status;
    }

    public int getFleet_calendar__view_status() {
        return this.fleet_calendar__view_status;
    }

    /**
     * Same int-to-text conversion: 0 becomes "0", never null.
     */
    public String getInsertedID() {
        return insertedID + "";
    }


    public String getAccessToken() {
        return access_token;
    }

    public String getFleetImage() {
        return fleetImage;
    }

    /**
     * Returns ref_image, not fleetImage; the two image fields are kept separately.
     */
    public String getImageUrl() {
        return ref_image;
    }

    public int getRegistration_status() {
        return registration_status;
    }


    public FleetInfo getFleet_info() {
        return fleet_info;
    }

    public ArrayList<String> getTeams() {
        return teams;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public String getRef_doc() {
        return ref_doc;
    }

    public String getSupportEmail() {
        return email;
    }

    public ArrayList<Language> getLanguages() {
        return languages;
    }

    /**
     * Lists are returned as stored, without a copy, and are null when never filled, so callers
     * must check before iterating.
     */
    public ArrayList<StripeCountry> getStripeCountry() {
        return countries;
    }

    public ArrayList<Transfer> getStripeTransfers() {
        return transfer_history;
    }

    public int getTotalCount() {
        return total_count;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;

    }
}
