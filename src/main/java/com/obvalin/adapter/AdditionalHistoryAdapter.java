/*
 * Shows key and value pairs of additional history data in a RecyclerView through data binding.
 * Each row displays the key as given and a value formatted by getValue according to the entry's
 * type. The context captured in onCreateViewHolder is what getValue uses for string formatting, so
 * rows are bound only after a holder has been created.
 */
package com.obvalin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.databinding.LayoutAddtionalInfoBinding;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class AdditionalHistoryAdapter extends RecyclerView.Adapter<AdditionalHistoryAdapter.ViewHolder> {

    private static final String TAG = AdditionalHistoryAdapter.class.getSimpleName();
    private Context context;
    private ArrayList<AdditionalResponseModel.Datum> arrayList;

    public AdditionalHistoryAdapter(ArrayList<AdditionalResponseModel.Datum> arrayList) {
        this.arrayList = arrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.layout_addtional_info, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.addtionalInfoBinding.tvText.setText(arrayList.get(position).getKey());
        holder.addtionalInfoBinding.tvTextValue.setText(getValue(position));
    }

    @Override
    public int getItemCount() {
        return arrayList == null ? 0 : arrayList.size();
    }

    /**
     * Type 1 maps a status value to its StatusType text, and type 2 parses the value as a double
     * and formats it as money with rupees_value_format, so "1500" passes through the money decimal
     * format first. Other types return the raw value, and a non-numeric value for type 2 throws
     * NumberFormatException.
     */
    private String getValue(int position) {
        int type = arrayList.get(position).getType();
        String value = arrayList.get(position).getValue();
        switch (type) {
            case Constants.AdditionalKeysType.STATUS:
                value = Constants.StatusType.getStatusByValue(value).StatusType;
                break;
            case Constants.AdditionalKeysType.FARE:
                value = context.getString(R.string.rupees_value_format,
                        Utils.getMoneyDecimalFormat().format(Double.parseDouble(value)));
                break;
            default:
                break;
        }

        return value;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private LayoutAddtionalInfoBinding addtionalInfoBinding;

        ViewHolder(View itemView) {
            super(itemView);
            addtionalInfoBinding = DataBindingUtil.bind(itemView);
        }
    }

}
