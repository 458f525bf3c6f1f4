/*
 * Shows one row per FleetHistoryData day with its formatted date and total task count, and tags
 * the first row with a colored today label when its date is the current day. updateData swaps the
 * backing list and rebinds every row. A row tap either hands that day's raw date string to the
 * OnDateClickListener given at construction or, when the day has no tasks, shows an info snackbar.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Restring;
import com.obvalin.databinding.LayoutFleetHistoryBinding;
import com.obvalin.model.FleetHistoryData;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class FleetHistoryAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<FleetHistoryAdapter.ViewHolder> {
    private final static String TAG = FleetHistoryAdapter.class.getSimpleName();
    private Activity activity;
    private ArrayList<FleetHistoryData> historyDatas;
    private FleetHistoryAdapter.OnDateClickListener listener;


    public FleetHistoryAdapter(@NonNull Activity activity, ArrayList<FleetHistoryData> historyDatas, @NonNull FleetHistoryAdapter.OnDateClickListener listener) {
        this.activity = activity;
        this.historyDatas = historyDatas;
        this.listener = listener;
    }

    /**
     * Replaces the list reference rather than copying it, and notifyDataSetChanged rebinds every
     * visible row; a null list makes getItemCount report zero rows.
     */
    public void updateData(ArrayList<FleetHistoryData> fleetHistoryDatas) {
        this.historyDatas = fleetHistoryDatas;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_fleet_history, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Only position 0 is checked against today: its date string is parsed through DateUtils
        // and the resulting millisecond time goes to the platform's isToday.
        if (position == 0 && android.text.format.DateUtils.isToday(DateUtils.getInstance().getDate(historyDatas.get(position).getDate()).getTime())) {
            holder.historyBinding.tvTimeAndType.setText(historyDatas.get(position).getFormattedDate());
            holder.historyBinding.tvTimeAndType.append("  ");
            holder.historyBinding.tvTimeAndType.append(getColoredString(Restring.getString(activity, R.string.today), ContextCompat.getColor(activity, R.color.status_successful)));
        } else {
            // Every other row, and a first row that is not today, gets the plain formatted date
            // without a label.
            holder.historyBinding.tvTimeAndType.setText(historyDatas.get(position).getFormattedDate());
        }
        holder.historyBinding.tvAddress.setText(Restring.getString(activity, R.string.total_task) + ": " + historyDatas.get(position).getTotalTasks());

    }

    @Override
    public int getItemCount() {
        return (this.historyDatas == null) ? 0 : this.historyDatas.size();
    }

    public class ViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        LayoutFleetHistoryBinding historyBinding;

        ViewHolder(View itemView) {
            super(itemView);
            historyBinding = DataBindingUtil.bind(itemView);
            // The listener is attached once per holder and reads getAdapterPosition at click time,
            // so a recycled holder acts on the row it currently shows.
            historyBinding.rlTask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Total tasks arrives as a string; a value that does not parse as an
                        // integer is caught below and the tap then does nothing beyond printing
                        // the stack trace.
                        if (Integer.parseInt(historyDatas.get(getAdapterPosition()).getTotalTasks()) > 0) {
                            listener.onClickItem(historyDatas.get(getAdapterPosition()).getDate());
                        } else {
                            String msg;
                            // English builds a no-found message around the task term returned by
                            // callTaskas; other languages use one fixed no-data string.
                            if (AppManager.getInstance().isEnglishLanguage(activity)) {
                                msg = Restring.getString(activity, R.string.no_text) + " " + AppManager.getInstance().callTaskas(activity) + " " + Restring.getString(activity, R.string.found_text);
                            } else {
                                msg = Restring.getString(activity, R.string.no_data_found);
                            }
                            Utils.snackBar(activity, msg, Utils.SNACKBAR_INFO);
                        }
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The span covers every character, and text added at either edge stays uncolored.
     */
    private Spannable getColoredString(String text, int color) {
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Implemented by the host to receive the date of a day that has at least one task.
     */
    public interface OnDateClickListener {
        void onClickItem(String date);
    }
}
