/*
 * Lets the user type a place, lists the matching autocomplete predictions and returns the tapped
 * one to the calling activity. Each text change cancels any request still pending and clears the
 * shared predictions list. For non-empty text it then queries the autocomplete API with the
 * fleet's Google key, and the reply refills the same list that backs the adapter. A tap fetches
 * that prediction's place details. Once they carry a position, the screen sets an OK result
 * holding the description under "address" and a Location keyed by the Location class name, then
 * exits.
 */
package com.obvalin.utility.placeapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Restring;
import com.obvalin.model.subtask.Location;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Place search; opened by GetAddress for result 550, which reads back "address" and a
 * model.subtask.Location under its class name. Each change of the search text asks Google's place
 * autocomplete with the fleet's key; a tapped result's details give its position.
 */
public class PlaceSearchActivity extends BaseActivity {

    /**
     * The adapter is built over this very list, so every change to it must be followed by
     * notifyDataSetChanged for the rows to redraw.
     */
    private final ArrayList<AutoComplete.Prediction> predictions = new ArrayList<>();
    private ArrayAdapter<AutoComplete.Prediction> adapter;
    private Call<AutoComplete> search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_search);
        EditText etSearch = findViewById(R.id.etSearch);
        etSearch.setHint(Restring.getString(this, R.string.search_place_hint));
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so input of only spaces counts as empty and just clears the
                // list.
                search(s.toString().trim());
            }
        });
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, predictions);
        ListView lvPlaces = findViewById(R.id.lvPlaces);
        lvPlaces.setAdapter(adapter);
        lvPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter draws from, so it picks the
                // prediction shown in the tapped row.
                returnPlace(predictions.get(position));
            }
        });
        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Transition.exit(PlaceSearchActivity.this);
            }
        });
    }

    private String googleKey() {
        // The key is read from the app-wide fleet info on every request rather than cached, so a
        // changed key is used by the next search.
        return AppManager.getInstance().getFleetInfo().getMap().getGoogleKey();
    }

    /** Lists the places matching the text; a newer text replaces the answer still awaited. */
    private void search(String input) {
        // Cancelling the earlier call keeps a slower reply for older text from adding its
        // predictions to the list meant for the newer text.
        if (search != null) search.cancel();
        predictions.clear();
        adapter.notifyDataSetChanged();
        // The list is cleared before this check, so erasing the text leaves an empty list and
        // sends no request.
        if (input.isEmpty()) return;
        CommonParams params = new CommonParams.Builder().add("input", input).add("key", googleKey()).build();
        search = RestClient.getGoogleApiInterface(this).getAddressFromGooglePlaceApi(params.getMap());
        search.enqueue(new Callback<AutoComplete>() {
            @Override
            public void onResponse(Call<AutoComplete> call, Response<AutoComplete> response) {
                // The isCanceled check drops any reply whose text has since been replaced. A null
                // body or a status other than OK leaves the list empty.
                if (call.isCanceled() || response.body() == null || !response.body().isOk()) return;
                predictions.addAll(response.body().getPredictions());
                adapter.notifyDataSetChanged();
            }

            // Failures are ignored, so the list simply stays empty for this text.
            @Override
            public void onFailure(Call<AutoComplete> call, Throwable t) {
            }
        });
    }

    /** Returns the tapped place, its position from the place details. */
    private void returnPlace(final AutoComplete.Prediction prediction) {
        CommonParams params = new CommonParams.Builder().add("place_id", prediction.getPlaceId()).add("key", googleKey()).build();
        RestClient.getGoogleApiInterface(this).getPlaceDetailsFromPlaceID(params.getMap()).enqueue(new Callback<PlaceDetails>() {
            @Override
            public void onResponse(Call<PlaceDetails> call, Response<PlaceDetails> response) {
                // A missing body, a non-OK status or a missing position ends the callback without
                // setting a result, so the screen stays open and the user can tap again.
                if (response.body() == null || !response.body().isOk() || response.body().getResult().getLatLng() == null) return;
                Location location = new Location(prediction.getDescription(), response.body().getResult().getLatLng());
                Intent result = new Intent();
                result.putExtra("address", prediction.getDescription());
                // The extra's key is the Location class's full name, and the caller must use the
                // same key to read the Location back.
                result.putExtra(Location.class.getName(), location);
                setResult(RESULT_OK, result);
                Transition.exit(PlaceSearchActivity.this);
            }

            @Override
            public void onFailure(Call<PlaceDetails> call, Throwable t) {
            }
        });
    }
}
