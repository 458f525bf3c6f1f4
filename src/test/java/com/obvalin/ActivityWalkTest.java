/*
 * Opens a set of activities one after another with extras shaped like those their callers pass,
 * and checks three things for each: it shows an expected text, it has a given view, and it has not
 * started finishing. The fixture builds a signed-in fleet, a delivery task, an earnings report and
 * a list of parent tasks. The task carries a checklist field, a table field, an optional field and
 * invoice extras. All of them come from JSON written with single quotes, which json swaps for
 * double quotes. Each walk entry maps an activity class to its bundle, a view id and a text, and
 * the loop opens them in insertion order. The second test opens the earnings summary without a
 * task and expects a tap on continue to finish it.
 */
package com.obvalin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.obvalin.activities.CheckListActivity;
import com.obvalin.activities.EarningDetailsActivity;
import com.obvalin.activities.EditImageActivity;
import com.obvalin.activities.InvoiceWebView;
import com.obvalin.activities.RelatedTaskActivity;
import com.obvalin.activities.SubTaskActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaskEarningDetailsActivity;
import com.obvalin.model.CustomField;
import com.obvalin.model.Extras;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import courier.BackendServer;

/** Opens each screen that no job test reaches yet with the extras its real callers pass, and checks it shows its layout. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWalkTest {

    private static final Gson GSON = new Gson();

    private static <T> T json(String json, Class<T> type) {
        // Every single quote becomes a double quote, so values must not contain apostrophes. The
        // Java text \\' in the checklist data is the two characters \' and becomes \", an escaped
        // quote inside the data string.
        return GSON.fromJson(json.replace('\'', '"'), type);
    }

    @Test
    public void everyScreenOpensWithItsCallersExtras() throws Exception {
        BackendServer server = TestApp.startServer();
        Context ctx = RuntimeEnvironment.getApplication();
        io.paperdb.Paper.init(ctx);
        FleetInfo fleet = json("{'fleet_id':'101','user_id':7,'name':'Maria Jensen','access_token':'t','registration_status':1,'is_available':'1'}", FleetInfo.class);
        Dependencies.saveAccessToken(ctx, "t");
        // The fleet and its access token are stored before any screen opens, so screens that read
        // the signed-in fleet or token find them.
        AppManager.getInstance().setFleetInfo(fleet);

        String fields = "'fields':{'custom_field':[{'label':'Packing','template_id':'Delivery','data_type':'Checklist','app_side':'1','data':'[{\\'value\\':\\'Box\\',\\'check\\':\\'1\\'}]'},"
                + "{'label':'Items','template_id':'Delivery','data_type':'Table','app_side':'1','data':{'head':[],'body':[]}}],"
                + "'app_optional_fields':[{'label':'images_caption','required':'1','value':'1'}],'extras':{'invoice_html':'<p>Invoice 5002</p>'}}";
        String delivery = "{'job_id':5002,'job_type':'1','job_status':'2','has_pickup':'0','has_delivery':'1','vertical':'0',"
                + "'customer_username':'Tom Reilly','customer_phone':'+61 400 555 002','job_address':'48 Oxford St, Paddington NSW',"
                + "'job_latitude':'-33.8840','job_longitude':'151.2260','job_delivery_datetime':'2026-12-18 10:00:00',"
                + "'pickup_delivery_relationship':'5001','related_job_count':3,'order_id':'ORD-5001'," + fields + "}";
        Task task = json(delivery, Task.class);
        JobEarningsReport report = json("{'formula_fields':[{'key':'Base','value':'10.00'}],'customer_formula_fields':[{'key':'Fare','value':'12.50'}],"
                + "'total_fields':'10.00','total_distance':'4.2 km','total_duration':'18 min'}", JobEarningsReport.class);
        CustomField checklist = task.getFields().getCustom_field().get(0);
        CustomField table = task.getFields().getCustom_field().get(1);
        // String replace changes every occurrence of 5002, so the two copies get job ids 5001 and
        // 5003 and their invoice text changes too. Together with the task itself this gives three
        // tasks, matching related_job_count 3.
        ArrayList<Task> parents = new ArrayList<>(Arrays.asList(json(delivery.replace("5002", "5001"), Task.class),
                task, json(delivery.replace("5002", "5003"), Task.class))); // related_job_count tasks: no reload needed

        // class -> {the extras its real caller puts (caller in the comment), a view id of its layout, a text it shows}
        Map<Class<? extends Activity>, Object[]> walk = new LinkedHashMap<>();
        // One variable is reused for every entry; each map value keeps the bundle it held when
        // put, because b is then pointed at a new Bundle.
        Bundle b;
        b = new Bundle(); // CustomFieldCheckList:100-112
        b.putParcelable(Task.class.getName(), task);
        b.putParcelable(CustomField.class.getName(), checklist);
        walk.put(CheckListActivity.class, new Object[]{b, R.id.rvCheckList, "Box"});
        // Copying the checklist bundle keeps the task and replaces only the custom field with the
        // table, leaving the checklist entry's bundle unchanged.
        b = new Bundle(b);
        b.putParcelable(CustomField.class.getName(), table);
        walk.put(SubTaskActivity.class, new Object[]{b, R.id.rvCheckList, "Items"});
        b = new Bundle(); // TaskEarningDetailsActivity:283-289
        b.putParcelable(JobEarningsReport.class.getName(), report);
        b.putString("task_id", "5002");
        b.putString("show_details", "pricing");
        walk.put(EarningDetailsActivity.class, new Object[]{b, R.id.tvDetails, "12.50"});
        b = new Bundle(); // TaskDetailsActivity:1890-1896
        b.putString("image", "/sdcard/none.jpg");
        b.putBoolean("required", true);
        walk.put(EditImageActivity.class, new Object[]{b, R.id.etCaptions, "Add a caption"});
        b = new Bundle(); // TaskDetailsActivity:3991-3994
        b.putParcelable(Extras.class.getName(), task.getFields().getExtras());
        // putParcelable with null still stores the key, with a null value.
        b.putParcelable("next_task", null);
        walk.put(InvoiceWebView.class, new Object[]{b, R.id.webViewInvoice, "View invoice"});
        b = new Bundle(); // TaskDetailsActivity:1596-1600
        b.putParcelable(Task.class.getName(), task);
        b.putBoolean("reload_related_task", false);
        b.putParcelableArrayList("parent_tasks_list", parents);
        walk.put(RelatedTaskActivity.class, new Object[]{b, R.id.imgNextTask, "5002"});
        b = new Bundle(); // TasksAsListAdapter:274-311
        b.putParcelable(Task.class.getName(), task);
        b.putBoolean("is_task_in_progress", false);
        b.putBoolean("is_filter_available", false);
        b.putParcelableArrayList("parent_tasks_list", parents);
        walk.put(TaskDetailsActivity.class, new Object[]{b, R.id.tvHeader, "Order ID #ORD-5001"});
        b = new Bundle(); // TaskDetailsActivity:1558-1567
        b.putParcelable(Task.class.getName(), task);
        b.putString("show_details", "earning");
        b.putBoolean("change_rating", true);
        b.putParcelable(FleetInfo.class.getName(), fleet);
        b.putParcelable(JobEarningsReport.class.getName(), report);
        b.putParcelable("next_task", null);
        b.putParcelableArrayList("parent_tasks_list", parents);
        walk.put(TaskEarningDetailsActivity.class, new Object[]{b, R.id.tvTotalDistance, "4.2 km"});

        // The LinkedHashMap keeps insertion order, so screens open in the order they were added
        // and the first failing assertion names the earliest broken screen.
        for (Map.Entry<Class<? extends Activity>, Object[]> screen : walk.entrySet()) {
            // In each entry's array, index 0 is the bundle, index 1 the view id and index 2 the
            // text to look for.
            Intent intent = new Intent(ctx, screen.getKey()).putExtras((Bundle) screen.getValue()[0]);
            Activity activity = Robolectric.buildActivity(screen.getKey(), intent).setup().get();
            String name = screen.getKey().getSimpleName();
            // The assertion message names both the screen and the expected text, so a failure
            // shows which entry broke.
            assertTrue(name + " shows " + screen.getValue()[2], TestApp.idleUntil(
                    () -> TestApp.texts(activity.getWindow().getDecorView()).contains(screen.getValue()[2]), 5000));
            assertNotNull(name + " has its layout", activity.findViewById((Integer) screen.getValue()[1]));
            // A screen that rejects its extras by finishing at once would fail here even if it had
            // drawn its layout.
            assertFalse(name + " stays open", activity.isFinishing());
        }
        server.stop();
    }

    @Test
    public void theEarningsSummaryOpenedWithoutATaskShowsItsReportAndContinues() throws Exception {
        Bundle b = new Bundle();
        // The report holds only distance and duration, and the extras hold no Task, so the screen
        // must work without a task.
        b.putParcelable(JobEarningsReport.class.getName(), json("{'total_distance':'4.2 km','total_duration':'18 min'}", JobEarningsReport.class));
        b.putBoolean("change_rating", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskEarningDetailsActivity.class).putExtras(b);
        Activity summary = Robolectric.buildActivity(TaskEarningDetailsActivity.class, intent).setup().get();
        assertTrue(TestApp.shows(summary, "4.2 km"));
        summary.findViewById(R.id.btnContinue).performClick();
        // With change_rating true and no task, continue must still close the summary at once.
        assertTrue(summary.isFinishing());
    }
}
