/*
 * Robolectric tests exercise the pass query and redemption record screens, both the
 * NewQueryActivity and NewRedemptionRecordsActivity pair and the older QueryActivity and
 * RedemptionRecordsActivity. login fetches the model list through ApiManager and keeps the
 * M-COFFEE pass, which open passes to a screen as its "pass" extra. The helper query clicks the
 * query button and waits for an exact number of result rows, scrollToEnd fakes the end of a drag
 * on the last row to load the next page, and pickDate sets one end of a date range. Tests cover
 * each kind of search field, paging from 10 to 12 rows, date ranges, refused input and load
 * failures.
 */
package com.obravex.checkout.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obravex.checkout.AppTest;
import com.obravex.checkout.R;
import com.obravex.checkout.api.ApiManager;
import com.obravex.checkout.api.bodyitem.UpdatePointBodyItem;
import com.obravex.checkout.api.items.PassListItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.List;

public class QueryScreensTest extends AppTest {
    private PassListItem coffee;

    @Before
    public void login() throws Exception {
        loginAs("store01", "secret01", "123456");
        // The response item is cast unchecked to a pass list; if several items have puid M-COFFEE
        // the last one wins, and if none does, coffee stays null.
        for (PassListItem item : (List<PassListItem>) ApiManager.getModelList(RuntimeEnvironment.getApplication()).getResponseItem()) {
            if (item.puid.equals("M-COFFEE")) {
                coffee = item;
            }
        }
    }

    private <T extends Activity> T open(Class<T> screen) {
        // setup runs create, start and resume, so the screen has begun its first loads when this
        // returns.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("pass", coffee)).setup().get();
    }

    /** Runs a query and waits for that many result rows (the title row left out). */
    private static void query(Activity activity, RecyclerView results, int rows) {
        activity.findViewById(R.id.btnQuery).performClick();
        // The adapter's first row is a title, so 10 result rows means an item count of 11; no
        // dialog may be showing either, so the wait also waits out any dialog.
        waitFor(rows + " rows", () -> results.getAdapter() != null && results.getAdapter().getItemCount() - 1 == rows && !dialogShowing());
    }

    /** The list stops scrolling on its last row, which asks for the next page. */
    private static void scrollToEnd(RecyclerView results, int rows) throws Exception {
        // The always-true wait only serves as a pause between scrolling and the state changes
        // below.
        results.scrollToPosition(results.getAdapter().getItemCount() - 1);
        waitFor("layout", () -> true);
        // setScrollState is not public, so it is called by reflection; dragging then idle is the
        // state change a real drag ends with, which is what asks for the next page, taking 10 rows
        // to 12.
        Method state = RecyclerView.class.getDeclaredMethod("setScrollState", int.class);
        state.setAccessible(true);
        state.invoke(results, RecyclerView.SCROLL_STATE_DRAGGING);
        state.invoke(results, RecyclerView.SCROLL_STATE_IDLE);
        waitFor("next page", () -> results.getAdapter().getItemCount() - 1 == rows);
    }

    private static boolean failureShown(String text) {
        // True only when a dialog is showing and its message equals the text exactly.
        TextView message = dialogShowing() ? ShadowDialog.getLatestDialog().findViewById(android.R.id.message) : null;
        return message != null && text.equals(message.getText().toString());
    }

    /**
     * Month is zero-based as in DatePickerDialog, so 10 is November; idling after the positive
     * button lets the picked date reach the range dialog.
     */
    private static void pickDate(int viewId, android.app.Dialog rangeDialog, int year, int month, int day) {
        rangeDialog.findViewById(viewId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void passQueryByBarcodeTextRangeAndDateWithPaging() throws Exception {
        NewQueryActivity activity = open(NewQueryActivity.class);
        Spinner fields = activity.findViewById(R.id.spnField);
        // Five search fields are offered for this pass.
        waitFor("fields", () -> fields.getAdapter() != null && fields.getAdapter().getCount() == 5);
        // The first field's spinner row is built with a single child view.
        assertEquals(1, ((android.view.ViewGroup) fields.getAdapter().getView(0, null, fields)).getChildCount());
        RecyclerView results = activity.findViewById(R.id.recyclerPassData);
        TextView text = activity.findViewById(R.id.editText);

        text.setText("COF-0003");
        query(activity, results, 1);
        waitFor("layout", () -> results.findViewHolderForAdapterPosition(1) != null);
        // Adapter position 1 is the first result, since 0 is the title; clicking it copies the
        // barcode to the clipboard.
        results.findViewHolderForAdapterPosition(1).itemView.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("COF-0003", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        text.setText("");
        // An empty barcode lists every pass, 10 on the first page of 12.
        query(activity, results, 10);
        scrollToEnd(results, 12);

        fields.setSelection(1);
        waitFor("text field", () -> true);
        text.setText("member");
        // Field 1 is a text field, and "member" matches nine passes.
        query(activity, results, 9);

        fields.setSelection(3);
        waitFor("number field", () -> activity.findViewById(R.id.layoutPointInput).getVisibility() == android.view.View.VISIBLE);
        ((TextView) activity.findViewById(R.id.edtBegin)).setText("40");
        ((TextView) activity.findViewById(R.id.edtEnd)).setText("60");
        // Field 3 takes a number range, and 40 to 60 matches four passes.
        query(activity, results, 4);
        // a lone minus is no number: the range is refused as a reversed one is
        ((TextView) activity.findViewById(R.id.edtBegin)).setText("-");
        activity.findViewById(R.id.btnQuery).performClick();
        // The refusal dialog is shown at once, with no request made, so no wait is needed.
        TextView refused = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.query_point_alert_meg), refused.getText().toString());
        closeLatestDialogWith(DialogInterface.BUTTON_POSITIVE);

        fields.setSelection(4);
        waitFor("date field", () -> activity.findViewById(R.id.layoutDateInput).getVisibility() == android.view.View.VISIBLE);
        activity.findViewById(R.id.tvDateSelect).performClick();
        android.app.Dialog range = ShadowDialog.getLatestDialog();
        // November 3 to 6, 2026.
        pickDate(R.id.layoutDateStart, range, 2026, 10, 3);
        pickDate(R.id.layoutDateEnd, range, 2026, 10, 6);
        
        range.findViewById(R.id.btnDateConfirm).performClick();
        query(activity, results, 3);
        waitFor("layout", () -> results.findViewHolderForAdapterPosition(1) != null);
        // Every field line of the first result is gathered, one per line, so a failed assertion
        // prints them all.
        android.view.ViewGroup fieldRows = results.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layoutPassField);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < fieldRows.getChildCount(); i++) {
            shown.append(((TextView) fieldRows.getChildAt(i)).getText()).append('\n');
        }
        // A date field is shown as a short month name with the year at the end of its line.
        assertTrue(shown.toString(), shown.toString().contains("Joined: Nov ") && shown.toString().contains(", 2026\n"));

        // a range edited but not confirmed leaves the applied one as it was
        activity.findViewById(R.id.tvDateResult).performClick();
        android.app.Dialog unconfirmed = ShadowDialog.getLatestDialog();
        pickDate(R.id.layoutDateEnd, unconfirmed, 2026, 10, 30);
        unconfirmed.dismiss();
        // Still three rows, as the November 3 to 6 range still applies.
        query(activity, results, 3);
    }

    @Test
    public void redemptionRecordsByKeywordAndDateWithPagingThenSwitch() throws Exception {
        // Eleven point updates for COF-0001 and one for COF-0002 give the 10-then-12 paging and
        // the single COF-0002 row below.
        for (int i = 0; i < 12; i++) {
            ApiManager.updatePoint(RuntimeEnvironment.getApplication(), "C-POINTS",
                    new UpdatePointBodyItem(i < 11 ? "COF-0001" : "COF-0002", "Reward", 1));
        }
        NewRedemptionRecordsActivity activity = open(NewRedemptionRecordsActivity.class);
        Spinner campaigns = activity.findViewById(R.id.spnField);
        waitFor("campaigns", () -> campaigns.getAdapter() != null && campaigns.getAdapter().getCount() == 4);
        // Campaign index 2 is the one whose records are counted below.
        campaigns.setSelection(2);
        waitFor("selection", () -> true);
        RecyclerView results = activity.findViewById(R.id.recyclerRedemptionData);
        query(activity, results, 10);
        scrollToEnd(results, 12);

        ((TextView) activity.findViewById(R.id.etInput)).setText("COF-0002");
        query(activity, results, 1);
        waitFor("layout", () -> results.findViewHolderForAdapterPosition(1) != null);
        String date = ((TextView) results.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvRecordDate)).getText().toString();
        // A record date looks like "Nov 3, 2026, " followed by the time.
        assertTrue(date, date.matches("[A-Z][a-z]{2} \\d{1,2}, \\d{4}, .*"));

        activity.findViewById(R.id.tvDateSelect).performClick();
        android.app.Dialog range = ShadowDialog.getLatestDialog();
        pickDate(R.id.layoutDateStart, range, 2020, 0, 1);
        // January 1 to 2, 2020 leaves no records, so the query waits for zero rows.
        pickDate(R.id.layoutDateEnd, range, 2020, 0, 2);
        range.findViewById(R.id.btnDateConfirm).performClick();
        ((TextView) activity.findViewById(R.id.etInput)).setText("");
        query(activity, results, 0);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_change));
        assertEquals(NewQueryActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // Switching to the pass query also finishes this screen.
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void olderQueryScreensSearch() throws Exception {
        // One record for COF-0003 gives the single row the older records screen expects.
        ApiManager.updatePoint(RuntimeEnvironment.getApplication(), "C-POINTS", new UpdatePointBodyItem("COF-0003", "Reward", 5));
        QueryActivity query = open(QueryActivity.class);
        Spinner fields = query.findViewById(R.id.dynamicFields);
        waitFor("fields", () -> fields.getAdapter() != null && fields.getAdapter().getCount() > 1);
        ((TextView) query.findViewById(R.id.dynamicFieldValue)).setText("COF-0003");
        query.findViewById(R.id.searchPassBtn).performClick();
        ListView passes = query.findViewById(R.id.passDataList);
        waitFor("pass rows", () -> passes.getAdapter() != null && passes.getAdapter().getCount() == 1);

        // a pass whose field list fails to load can still be searched, by barcode
        PassListItem gone = new PassListItem();
        gone.puid = "M-GONE";
        gone.name = "Gone";
        // A pass unknown to the server makes the field list fail to load as the screen opens.
        QueryActivity lost = Robolectric.buildActivity(QueryActivity.class, new Intent().putExtra("pass", gone)).setup().get();
        String failed = lost.getString(R.string.failedToLoadPasses);
        waitFor("field list failure", () -> failureShown(failed));
        closeLatestDialogWith(DialogInterface.BUTTON_POSITIVE);
        lost.findViewById(R.id.searchPassBtn).performClick();
        // The barcode search on that pass fails too, with the same load-failure message.
        waitFor("search failure", () -> failureShown(failed));

        RedemptionRecordsActivity records = open(RedemptionRecordsActivity.class);
        Spinner campaigns = records.findViewById(R.id.campaignNames);
        waitFor("campaigns", () -> campaigns.getAdapter() != null && campaigns.getAdapter().getCount() == 4);
        campaigns.setSelection(2);
        waitFor("selection", () -> true);
        records.findViewById(R.id.searchRecordBtn).performClick();
        ListView rows = records.findViewById(R.id.recordList);
        // The older screen shows records in a ListView, one row here.
        waitFor("record rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
    }
}
