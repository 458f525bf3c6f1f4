/*
 * Carries one task's earnings report and passes it between Android components as a Parcel. The
 * has* checks let callers find out whether the driver or customer breakdown has any rows before
 * reading the lists, which may be null. Each FormulaField is a label and amount pair, and both
 * classes write their fields in the same order that their Parcel constructors read them.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The earnings report of one task: the driver's formula fields (earning), the customer's formula
 * fields (pricing), the driver's total and the task's distance and duration.
 */
public class JobEarningsReport implements Parcelable {

    private ArrayList<FormulaField> formula_fields;
    private ArrayList<FormulaField> customer_formula_fields;
    /**
     * Totals and measures stay as the strings received; no numeric parsing or formatting happens
     * here.
     */
    private String total_fields;
    private String total_distance;
    private String total_duration;

    /**
     * Both lists use FormulaField.CREATOR, so swapping their read order would go undetected and
     * silently exchange the driver and customer rows.
     */
    protected JobEarningsReport(Parcel in) {
        formula_fields = in.createTypedArrayList(FormulaField.CREATOR);
        customer_formula_fields = in.createTypedArrayList(FormulaField.CREATOR);
        total_fields = in.readString();
        total_distance = in.readString();
        total_duration = in.readString();
    }

    public static final Creator<JobEarningsReport> CREATOR = new Creator<JobEarningsReport>() {
        @Override
        public JobEarningsReport createFromParcel(Parcel in) {
            return new JobEarningsReport(in);
        }

        @Override
        public JobEarningsReport[] newArray(int size) {
            return new JobEarningsReport[size];
        }
    };

    public boolean hasFormulaFields() {
        // Returns false for both null and empty, so a true result means getFormula_fields can be
        // iterated without a null check.
        return formula_fields != null && !formula_fields.isEmpty();
    }

    public ArrayList<FormulaField> getFormula_fields() {
        return formula_fields;
    }

    public boolean hasCustomerFormulaFields() {
        // The same rule as hasFormulaFields, applied to the customer's pricing rows.
        return customer_formula_fields != null && !customer_formula_fields.isEmpty();
    }

    public ArrayList<FormulaField> getCustomer_formula_fields() {
        return customer_formula_fields;
    }

    /**
     * The driver's total for the task.
     */
    public String getTotal_fields() {
        return total_fields;
    }

    public String getTotal_distance() {
        return total_distance;
    }

    public String getTotal_duration() {
        return total_duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is recorded by writeTypedList and comes back as null from
        // createTypedArrayList.
        dest.writeTypedList(formula_fields);
        dest.writeTypedList(customer_formula_fields);
        dest.writeString(total_fields);
        dest.writeString(total_distance);
        dest.writeString(total_duration);
    }

    /**
     * One line of a report: its label and its amount.
     */
    public static class FormulaField implements Parcelable {

        private String key;
        private String value;

        /**
         * Reads key and then value, the order that writeToParcel writes them.
         */
        protected FormulaField(Parcel in) {
            key = in.readString();
            value = in.readString();
        }

        public static final Creator<FormulaField> CREATOR = new Creator<FormulaField>() {
            @Override
            public FormulaField createFromParcel(Parcel in) {
                return new FormulaField(in);
            }

            @Override
            public FormulaField[] newArray(int size) {
                return new FormulaField[size];
            }
        };

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(key);
            dest.writeString(value);
        }
    }
}
