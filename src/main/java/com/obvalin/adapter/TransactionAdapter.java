/*
 * Shows wallet transactions as RecyclerView rows. Each row has an order reference, an optional
 * description and remarks, a debit or credit label with the amount to two decimals, and the
 * creation time shifted into the configured time zone. The adapter keeps the caller's list and
 * refills it in place on refresh, then rebinds every row. Every text in a row is rebuilt on each
 * bind, and optional lines are shown or hidden each time because holders are recycled.
 */
package com.obvalin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.Transaction;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Date;

/**
 * <h1>TransactionAdapter</h1>
 * Adapter for shows all order id and wallet balance
 */

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {

    /**
     * Scratch text shared across binds; each bind sets it before reading it, so no value carries
     * over between rows.
     */
    private String mString;
    private Context mContext;
    private ArrayList<Transaction> transactionList;

    public TransactionAdapter(Context context, ArrayList<Transaction> transactions) {
        // The caller's list is held directly, not copied; refreshAdapterDataSet clears and refills
        // it, so the caller's list changes too. Passing that same list in keeps it as it is.
        transactionList = transactions;
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_transaction, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The row is looked up by the holder's adapter position, not the position argument.
        Transaction data = transactionList.get(holder.getAdapterPosition());
        // A null or empty reference shows the n_a text after the order label.
        if (data.getReferenceId() != null && !data.getReferenceId().isEmpty()) {
            mString = Restring.getString(mContext, R.string.order_id) + " - " + data.getReferenceId();
        } else {
            mString = Restring.getString(mContext, R.string.order_id) + " - " + mContext.getString(R.string.n_a);
        }
        holder.tvOrderId.setText(mString);
        // The description line is made visible again on each bind because a recycled holder may
        // have hidden it for an earlier row.
        if (data.getDescription() != null && !data.getDescription().isEmpty()) {
            holder.tvDescriptionValue.setVisibility(View.VISIBLE);
            holder.tvDescriptionValue.setText(mContext.getString(R.string.description) + ": "
                    + data.getDescription());
        } else {
            holder.tvDescriptionValue.setVisibility(View.GONE);
        }
        if (data.getRemarks() != null && !data.getRemarks().isEmpty()) {
            holder.tvRemarksValue.setText(mContext.getString(R.string.remark) + ": "
                    + data.getRemarks());
            holder.tvRemarksValue.setVisibility(View.VISIBLE);
        } else {
            holder.tvRemarksValue.setVisibility(View.GONE);
        }
        // set debited amount and credit amount
        if (data.getTransactionType() == Constants.TransactionType.DEBIT) {
            mString = Restring.getString(mContext, R.string.debit).toUpperCase(Dependencies.getLocale(mContext));
        } else {
            mString = Restring.getString(mContext, R.string.credit).toUpperCase(Dependencies.getLocale(mContext));
        }
        // The debit or credit label is upper-cased in the app locale, then " - " and the amount
        // formatted to two decimals in that locale are appended.
        mString = mString + " - " + Utils.convertToTwoDecimal(data.getAmount(),Dependencies.getLocale(mContext));
        holder.tvWalletValue.setText(mString);

        // The creation time is shifted by the offset in minutes from Dependencies. The pattern
        // gives day, short month and year, a line break, then 12-hour time with the AM/PM marker.
        Date date = DateUtils.getInstance().convertTimeIntoTimezone(data.getCreationDatetime(),Dependencies.getTimeZoneInMinutes());
        holder.tvDate.setText(DateUtils.getInstance().getFormattedDate(date,"dd MMM yyyy\n hh:mm aa",Dependencies.getLocale(mContext)));
    }

    @Override
    public int getItemCount() {
        return transactionList.size();
    }

    public void refreshAdapterDataSet(ArrayList<Transaction> mTransactions) {
        if (transactionList != mTransactions) {
            transactionList.clear();
            transactionList.addAll(mTransactions);
        }
        // The adapter is notified even when the same list is passed in, so edits made to it in
        // place still reach the screen.
        notifyDataSetChanged();
    }

    /**
     * <h2>ViewHolder</h2>
     * ViewHolder for the list item of transactions.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvWalletValue;
        private TextView tvOrderId;
        private TextView tvDate;
        private TextView tvDescriptionValue;
        private TextView tvRemarksValue;

        ViewHolder(View view) {
            super(view);
            tvWalletValue = view.findViewById(R.id.tvWalletValue);
            tvOrderId = view.findViewById(R.id.tvOrderId);
            tvDate = view.findViewById(R.id.tvDate);
            tvDescriptionValue = view.findViewById(R.id.tvDescriptionValue);
            tvRemarksValue = view.findViewById(R.id.tvRemarksValue);
        }
    }

}
