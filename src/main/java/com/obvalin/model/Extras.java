package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Extra data of a task: "invoice" marks that the task has an invoice, and get_extras returns its
 * HTML as "invoice_html".
 */
public class Extras implements Parcelable {

    private String invoice;
    private String invoice_html;

    protected Extras(Parcel in) {
        invoice = in.readString();
        invoice_html = in.readString();
    }

    public static final Creator<Extras> CREATOR = new Creator<Extras>() {
        @Override
        public Extras createFromParcel(Parcel in) {
            return new Extras(in);
        }

        @Override
        public Extras[] newArray(int size) {
            return new Extras[size];
        }
    };

    public String getInvoice_html() {
        return invoice_html;
    }

    /**
     * Callers set "" once get_extras returned no invoice, so the task is no longer treated as
     * having one.
     */
    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    /**
     * True when the invoice marker is present, not empty and not "0".
     */
    public boolean hasInvoice() {
        return invoice != null && !invoice.trim().isEmpty() && !"0".equals(invoice.trim());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(invoice);
        dest.writeString(invoice_html);
    }
}
