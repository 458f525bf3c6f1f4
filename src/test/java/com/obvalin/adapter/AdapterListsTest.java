package com.obvalin.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obvalin.TestApp;
import com.obvalin.model.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Lists that no screen shows yet, each in a list on a plain screen, as a screen would show them. */
@RunWith(RobolectricTestRunner.class)
public class AdapterListsTest {

    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

    /** Puts the adapter in a list on the screen and returns the list once it has laid out its rows. */
    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        list.setAdapter(adapter);
        screen.setContentView(list);
        TestApp.frame();
        return list;
    }

    @Test
    public void additionalHistoryWithNoDataYetShowsNoRows() {
        assertEquals(0, show(new AdditionalHistoryAdapter(null)).getChildCount());
    }

    @Test
    public void transactionsRefreshedWithTheListTheyWereGivenStayShown() {
        ArrayList<Transaction> transactions = new ArrayList<>(Arrays.asList(new Gson().fromJson(
                "[{'reference_id':'ORD-1','transaction_type':1,'amount':'12.5','creation_datetime':'2026-12-18 10:00:00'},"
                        + "{'reference_id':'ORD-2','transaction_type':2,'amount':'40','creation_datetime':'2026-12-18 11:00:00'}]",
                Transaction[].class)));
        TransactionAdapter adapter = new TransactionAdapter(screen, transactions);
        RecyclerView list = show(adapter);

        adapter.refreshAdapterDataSet(transactions); // the caller updated its own list and hands it back
        TestApp.frame();
        assertEquals(2, transactions.size());
        assertEquals(2, list.getChildCount());
    }
}
