package hu.am2.today.ui;

import static hu.am2.today.TestDb.HOUR;
import static hu.am2.today.TestDb.insert;
import static hu.am2.today.TestDb.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import hu.am2.today.R;
import hu.am2.today.utils.AlarmHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("hu.am2.today");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        settle();
        return activity;
    }

    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowText(Activity activity, int position, int viewId) {
        TextView text = row(activity, position).findViewById(viewId);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void launcherOpensTaskListWithEmptyView() {
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void listsUndoneTasksHighestOrderFirstWithFutureAlertTime() {
        long alert = System.currentTimeMillis() + 5 * HOUR;
        insert("low", 1 << 20, 0, false, false);
        insert("high", 2 << 20, alert, false, false);
        insert("done", 3 << 20, 0, false, true);
        insert("past alert", 1 << 19, System.currentTimeMillis() - HOUR, false, false);
        MainActivity activity = launch();
        assertEquals(3, activity.mainAdapter.getItemCount());
        assertEquals("high", rowText(activity, 0, R.id.task_name));
        assertEquals(AlarmHelper.formatDate(alert) + " @ " + AlarmHelper.formatTime(alert),
                rowText(activity, 0, R.id.alarm_time));
        assertEquals("low", rowText(activity, 1, R.id.task_name));
        assertNull(rowText(activity, 1, R.id.alarm_time));
        assertNull(rowText(activity, 2, R.id.alarm_time));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void newTaskButtonOpensEditorWithOrderAboveTheTop() {
        insert("top", 5 << 20, 0, false, false);
        MainActivity activity = launch();
        activity.findViewById(R.id.new_task_fab).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(6L << 20, next.getLongExtra("hu.am2.today.extra.ORDER", -1));
    }

    @Test
    public void asksForOverlayPermissionAndToastsWhenStillMissing() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:hu.am2.today", asked.getDataString());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noRequestWhenOverlayIsAllowed() {
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(shadowOf(launch()).getNextStartedActivityForResult() == null);
    }
}
