/*
 * Binds rows of a scan-record cursor into cards. swapCursor looks up the column positions by name,
 * newView builds each card and its holder, and bindView fills the holder from the row. The action
 * text picks the content: a distribution success shows the mail address, a distribution failure
 * adds nothing, and every other action shows a stamp value, a balance change or a redeem status,
 * chosen by the type and status columns. On a pad the cards sit two per line, and bindView sets
 * each card's margins and top padding from its place in that grid.
 */
package com.obravex.checkout.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.cursoradapter.widget.CursorAdapter;

import com.obravex.checkout.Consts;
import com.obravex.checkout.R;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.utils.LayoutUtil;
import com.obravex.checkout.utils.LogUtil;
import com.obravex.checkout.utils.StringUtil;

public class RecordAdapter extends CursorAdapter {
    /**
     * Cards per line. It stays 1 unless the constructor detects a pad, where it becomes 2.
     */
    private int itemPerLine = 1;
    /**
     * Pixel margins set only on a pad. margin is the gap beside a neighbouring card, and
     * marginBoarder is the grid's outer edge. On a phone they stay 0 and bindView never reads
     * them.
     */
    private int margin;
    private int marginBoarder;
    private int marginTop;
    private int marginBottom;
    private String storeName;

    /**
     * Column positions in the current cursor, so bindView never searches by name per row. They are
     * set only in swapCursor and stay 0 until a non-empty cursor passes through it. A column the
     * cursor lacks gives -1.
     */
    int indexPassName;
    int indexAction;
    int indexDate;
    int indexCreateTime;
    int indexBarcode;
    int indexMailTo;
    int indexRedeemName;
    int indexModification;
    int indexValue;
    int indexStatus;
    int indexType;

    /**
     * Detects the device kind once, so itemPerLine and the margins stay fixed for the adapter's
     * life.
     */
    public RecordAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        storeName = prefs.getString("storeNumber", "");

        if (SysManager.isPad(context)) {
            itemPerLine = 2;
            margin = (int) (LayoutUtil.dp2px(context, 6));
            marginBoarder = (int) (LayoutUtil.dp2px(context, 16));
            marginTop = (int) (LayoutUtil.dp2px(context, 2));
            marginBottom = (int) (LayoutUtil.dp2px(context, 10));
        }
    }

    /**
     * The view must come from newView, since its ViewHolder tag is cast without a check.
     */
    @Override
    public void bindView(View v, Context context, Cursor cursor) {

        int position = cursor.getPosition();
        LogUtil.d("=========================" + position + "============================start");
        ViewHolder tag = (ViewHolder) v.getTag();

        String passName = cursor.getString(indexPassName);
        String action = cursor.getString(indexAction);
        String barcode = cursor.getString(indexBarcode);

        // A missing or empty action counts as Redeem and falls into the default branch. Any other
        // text must match a RecordAction constant name exactly, or valueOf throws
        // IllegalArgumentException.
        if (action == null || action.equals("")) {
            action = Consts.RecordAction.Redeem.toString();
        }
        Consts.RecordAction recordAction = Consts.RecordAction.valueOf(action);
        int status = cursor.getInt(indexStatus);

        // Cards are recycled, so the three optional views are hidden first. Each branch then shows
        // only the ones it fills.
        tag.tvRedeemStatus.setVisibility(View.GONE);
        tag.tvRewardTitle.setVisibility(View.GONE);
        tag.tvReward.setVisibility(View.GONE);

        LogUtil.d("recordAction " + recordAction);

        // The default branch covers every action except CreateDistributeSuccess and
        // CreateDistributeFail, including the Redeem fallback.
        switch (recordAction) {
            default:
            {
                String redeemName = cursor.getString(indexRedeemName);
                String modification = cursor.getString(indexModification);
                tag.tvCampaignName.setText(redeemName);

                int type = cursor.getInt(indexType);
                LogUtil.d("type > " + type);
                LogUtil.d("scanStatusData > " + status);

                if (type == Consts.REDEEM_TYPE_STAMP) {
                    LogUtil.d("stamp");

                    tag.tvRewardTitle.setVisibility(View.VISIBLE);
                    tag.tvReward.setVisibility(View.VISIBLE);
                    tag.tvRewardTitle.setText(R.string.stamp);
                    // The layout's colours, which a recycled stored-value row may have changed.
                    tag.tvRewardTitle.setTextColor(context.getResources().getColor(R.color.black_9));
                    tag.tvReward.setTextColor(context.getResources().getColor(R.color.black_2));
                    // A stamp point shows the stored modification text; a stamp reward shows a
                    // fixed reward label.
                    switch (status) {
                        case Consts.SCAN_STATUS_STAMP_POINT:
                            tag.tvReward.setText(modification);
                            break;
                        case Consts.SCAN_STATUS_STAMP_REWARD:
                            tag.tvReward.setText(R.string.stamp_reward);
                            break;
                    }
                } else if (type == Consts.REDEEM_TYPE_BALANCE) {
                    LogUtil.d("balance");
                    tag.tvRewardTitle.setVisibility(View.VISIBLE);
                    tag.tvReward.setVisibility(View.VISIBLE);

                    // The status titles the value as prepaid or as points. The amount text is the
                    // modification either way.
                    switch (status) {
                        case Consts.SCAN_STATUS_PREPAID:
                            tag.tvRewardTitle.setText(R.string.prepaid);
                            break;
                        case Consts.SCAN_STATUS_POINTS:
                            tag.tvRewardTitle.setText(R.string.points);
                            break;
                    }
                    tag.tvReward.setText(modification);

                    // A modification containing a minus sign takes the fail colour and anything
                    // else the success colour. For example, "-20" uses scanner_result_fail and
                    // "15" uses scanner_result_success.
                    if (modification.indexOf("-") == -1) {
                        tag.tvRewardTitle.setTextColor(context.getResources().getColor(R.color.scanner_result_success));
                        tag.tvReward.setTextColor(context.getResources().getColor(R.color.scanner_result_success));
                    } else {
                        tag.tvRewardTitle.setTextColor(context.getResources().getColor(R.color.scanner_result_fail));
                        tag.tvReward.setTextColor(context.getResources().getColor(R.color.scanner_result_fail));
                    }
                }
                else {
                    // Any type other than stamp or balance shows a status badge, with text and
                    // background taken from the four status cases.
                    tag.tvRedeemStatus.setVisibility(View.VISIBLE);
                    switch (status) {
                        case Consts.SCAN_STATUS_REDEEM_SUCCESSFULLY:
                            tag.tvRedeemStatus.setText(R.string.record_filter_status_successed);
                            tag.tvRedeemStatus.setBackgroundColor(context.getResources().getColor(R.color.scanner_result_success));
                            break;

                        case Consts.SCAN_STATUS_REDEEM_FAILED:
                            tag.tvRedeemStatus.setText(R.string.record_filter_status_failed);
                            tag.tvRedeemStatus.setBackgroundColor(context.getResources().getColor(R.color.scanner_result_fail));
                            break;

                        case Consts.SCAN_STATUS_UNREDEEM_FAILED:
                            tag.tvRedeemStatus.setText(R.string.record_filter_status_unredeemed_fail);
                            tag.tvRedeemStatus.setBackgroundColor(context.getResources().getColor(R.color.scanner_result_fail));
                            break;

                        case Consts.SCAN_STATUS_UNREDEEM_SUCCESSFULLY:
                            tag.tvRedeemStatus.setText(R.string.record_filter_status_unredeemed);
                            tag.tvRedeemStatus.setBackgroundColor(context.getResources().getColor(R.color.scanner_result_redeemed));
                            break;
                    }
                }
            }
                break;

            case CreateDistributeSuccess:
            {
                String mailTo = cursor.getString(indexMailTo);
                LogUtil.d("mail to " + mailTo);

                tag.tvCampaignName.setText(mailTo);
                tag.tvCampaignName.setTextColor(context.getResources().getColor(R.color.green_1));

            }
            break;

            case CreateDistributeFail:
            break;
        }


        // On a phone only row 0 gets the top padding. On a pad every card in the first line gets
        // it, so with two per line that is positions 0 and 1.
        if (!SysManager.isPad(context)) {
            if (position == 0) {
                tag.vTopPadding.setVisibility(View.VISIBLE);
            } else {
                tag.vTopPadding.setVisibility(View.GONE);
            }
        } else {

            if (position < itemPerLine) {
                tag.vTopPadding.setVisibility(View.VISIBLE);
            } else {
                tag.vTopPadding.setVisibility(View.GONE);
            }

            // The params are changed in place. The cast throws unless the card sits in a
            // LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((CardView) v.findViewById(R.id.cardView)).getLayoutParams();
            // The column is position % itemPerLine, and the outer margin goes on the left of the
            // first column and the right of the last. With two per line, position 4 gives column 0
            // (left) and position 3 gives column 1 (right). The middle case applies only with more
            // than two per line.
            if (position%itemPerLine == 0) {
                params.setMargins(marginBoarder, marginTop, margin, marginBottom);
            } else if (position%itemPerLine == itemPerLine - 1) {
                params.setMargins(margin, marginTop, marginBoarder, marginBottom);
            } else {
                params.setMargins(margin, marginTop, margin, marginBottom);
            }
        }

        long date = cursor.getLong(indexDate);
        tag.tvTime.setText(StringUtil.toDateTimeString(date));
        tag.tvName.setText(passName);
        tag.tvBarcode.setText(barcode);

        LogUtil.d("=========================" + position + "============================end");
    }

    /**
     * Inflates item_record without a parent and stores its child views in a ViewHolder tag, which
     * bindView reads on every later bind. The holder's cardView field is left unset.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_record, null);
        ViewHolder tag = new ViewHolder();
        tag.vTopPadding = v.findViewById(R.id.vTopPadding);
        tag.tvTime = v.findViewById(R.id.tvTime);
        tag.tvName = v.findViewById(R.id.tvName);
        tag.tvCampaignName = v.findViewById(R.id.tvCampaignName);
        tag.tvBarcode = v.findViewById(R.id.tvBarcode);
        tag.tvRedeemStatus = v.findViewById(R.id.tvRedeemStatus);
        tag.tvRewardTitle = v.findViewById(R.id.tvRewardTitle);
        tag.tvReward = v.findViewById(R.id.tvReward);

        v.setTag(tag);

        return v;
    }

    /**
     * Only a non-null cursor with at least one row refreshes the indexes. A null or empty cursor
     * keeps the old ones, but then there are no rows to bind.
     */
    @Override
    public Cursor swapCursor(Cursor newCursor) {
        if(newCursor != null && newCursor.moveToFirst()) {
            indexPassName = newCursor.getColumnIndex("passName");
            indexAction = newCursor.getColumnIndex("action");
            indexDate = newCursor.getColumnIndex("scanDate");
            indexCreateTime = newCursor.getColumnIndex("createTime");
            indexBarcode = newCursor.getColumnIndex("barcode");
            indexMailTo = newCursor.getColumnIndex("mailto");
            indexRedeemName = newCursor.getColumnIndex("redeemName");
            indexModification = newCursor.getColumnIndex("modification");
            indexValue = newCursor.getColumnIndex("value");
            indexStatus = newCursor.getColumnIndex("scanStatus");
            indexType = newCursor.getColumnIndex("type");
        }

        return super.swapCursor(newCursor);
    }

    public class ViewHolder {
        public View vTopPadding;
        public TextView tvTime;
        public TextView tvName;
        public TextView tvCampaignName;
        public TextView tvBarcode;
        public TextView tvRedeemStatus;
        public View cardView;
        public TextView tvRewardTitle;
        public TextView tvReward;
    }
}
