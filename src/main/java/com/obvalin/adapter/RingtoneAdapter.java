/*
 * Lists the device's ringtones as tappable rows, headed by a default entry, and records the chosen
 * one as the notification tone. getRingtoneList queries RingtoneManager and fills two parallel
 * lists, titles and URIs, where the same index in both describes one tone. The row list and the
 * URI list that the click handler reads must come from the same call. Each bound row is marked by
 * comparing its title with the saved tone name from AppManager. A tap saves the URI and name, then
 * calls closeNotificationSoundChooser on the context, which must therefore be a SettingsActivity.
 */
package com.obvalin.adapter;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.SettingsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;

import java.util.ArrayList;

public class RingtoneAdapter extends RecyclerView.Adapter<RingtoneAdapter.ViewHolder> {

    private RingtoneManager ringtoneManager;
    private Context context;
    private ArrayList<String> mArrayList;
    /**
     * Holds the row titles the adapter shows. The constructor's second getRingtoneList call makes
     * it the same list object as ringtoneNameList, so row index n matches ringtoneUriList index n.
     */
    private ArrayList<String> mFilteredList;
    private ArrayList<String> ringtoneNameList;
    private ArrayList<String> ringtoneUriList;
    private AppManager appManager;
    private Constants.AppLanguage[] appLanguages;

    /**
     * getRingtoneList runs twice, and each run rebuilds ringtoneNameList and ringtoneUriList.
     * After construction those fields therefore belong to the second run, the one stored in
     * mFilteredList.
     */
    public RingtoneAdapter(Context context) {
        this.context = context;
        this.mArrayList = getRingtoneList();
        this.mFilteredList = getRingtoneList();
        appManager = AppManager.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ringtone_row, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        viewHolder.tvRingtone.setText(mFilteredList.get(position));

        // The highlight matches by title, so if two tones share a title, both rows show the blue
        // marker.
        if (appManager.getNotificationToneName(context).equals((mFilteredList.get(position)))) {
            viewHolder.imgRightArrow.setImageResource(R.drawable.ic_right_traingle_blue);
        } else {
            viewHolder.imgRightArrow.setImageResource(R.drawable.ic_right_triangle_black);
        }


        viewHolder.rlRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 holds a null URI, so choosing the default row saves null as the tone and
                // the default title as its name.
                appManager.setNotificationTone(context, ringtoneUriList.get(position));
                appManager.setNotificationToneName(context, ringtoneNameList.get(position));
                ((SettingsActivity) context).closeNotificationSoundChooser(viewHolder.tvRingtone.getText().toString());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFilteredList.size();
    }

    private ArrayList<String> getRingtoneList() {
        ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = ringtoneManager.getCursor();
        ringtoneUriList = new ArrayList<>();
        ringtoneNameList = new ArrayList<>();
        ringtoneNameList.add(Restring.getString(context, R.string.default_text));
        // The null URI at index 0 pairs with the default title, which keeps both lists aligned
        // with the cursor rows that follow from index 1.
        ringtoneUriList.add(null);
        while (cursor.moveToNext()) {
            String ringtoneName = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            Log.e("getRingtoneList: ", ringtoneName);
            // String concatenation stores the Uri's text form. The tone at cursor position 0 lands
            // at list index 1, because the default entry sits first.
            String ringtoneUri = "" + ringtoneManager.getRingtoneUri(cursor.getPosition());
            Log.e("getRingtoneUriList: ", ringtoneUri);
            ringtoneNameList.add(ringtoneName);
            ringtoneUriList.add(ringtoneUri);
        }
        // This manager was built on a context, not an activity, so its cursor is closed here.
        cursor.close();
        return ringtoneNameList;
    }

    /**
     * Callback invoked when a ringtone has been chosen.
     */
    public interface RingtoneSelected {
        void closeNotificationSoundChooser(String toneName);
    }

    /**
     * View holder class to hold the state of recycler view.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout rlRingtone;
        private ImageView imgRightArrow;
        private TextView tvRingtone;

        ViewHolder(View itemView) {
            super(itemView);
            rlRingtone = itemView.findViewById(R.id.rlRingtone);
            imgRightArrow = itemView.findViewById(R.id.imgRightArrow);
            tvRingtone = itemView.findViewById(R.id.tvRingtone);
        }
    }
}
