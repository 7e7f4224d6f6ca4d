/*
 * Shows a loyalty stamp card and lets the operator punch extra stamps or redeem a reward, passing
 * the outcome to the hosting BaseScanActivity. onCreateView reads the card from the fragment
 * arguments, binds views and then takes one of two paths: a full card goes straight to the reward
 * image, while any other card lays out a strip of stamp views and builds a cover bitmap on a
 * worker thread before marking each stamp's state on the main thread. Taps on stamps move the
 * pending count finalValue up or down one slot at a time, and checkRewardable, the confirm button
 * and the reward button all read that shared count. Each stamp view carries a ViewHolder tag;
 * stamps already on the card have their tag cleared, which makes them inert.
 */
package com.obravex.checkout.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obravex.checkout.R;
import com.obravex.checkout.api.items.QueryStampResponseItem;
import com.obravex.checkout.dialog.DialogManager;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.scanner.BaseScanActivity;
import com.obravex.checkout.utils.LayoutUtil;
import com.obravex.checkout.utils.LogUtil;
import com.obravex.checkout.utils.Utilities;
import com.squareup.picasso.Picasso;

public class StampCardFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Card state read from the "stamp_item" argument; point is the stamps already on the card and
     * stampAmount is the number of slots.
     */
    private QueryStampResponseItem stampItem;

    private View rootView;
    private TextView tvBarcode;
    private Button btnConfirm;
    private Button btnReward;
    private ImageView ivBG;
    private TextView tvCnt;
    private RelativeLayout layoutStampStrip;
    private RelativeLayout layoutPoint;
    /**
     * One view per slot, indexed by slot position; each ViewHolder.id equals its index here.
     */
    private View[] viewStamps;

    /**
     * Written on the worker thread in onCreateView and read by initStampStatus only after the
     * handler posts back.
     */
    private Bitmap coverBitmap;
    /**
     * Bound to the Looper of the thread that constructs the fragment; it carries the worker
     * thread's result back to that thread.
     */
    private Handler handler = new Handler();

    /**
     * Pending stamp count. It starts at stampItem.point, so finalValue - point is the number of
     * stamps added in this session.
     */
    private int finalValue = 0;
    /**
     * True when the card arrived already full (point equals stampAmount).
     */
    private boolean isReward = false;

    /**
     * True while the reward image is shown in place of the stamp strip.
     */
    private boolean isRewardViewInit = false;
    /**
     * Reward level chosen by initRewardView; stays 0 if no level has been reached.
     */
    private int rewardLevel = 0;

    /**
     * True when the pending count differs from point, so redeeming must also send the added
     * stamps.
     */
    private boolean isUpdate = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.layout_stampcard, null);
        stampItem =
                (QueryStampResponseItem) getArguments().getSerializable(
                        "stamp_item");
        findViews();
        setListener();
        initViews();

        finalValue = stampItem.point;
        isReward = stampItem.point == stampItem.stampAmount;

        // A full card has nothing to punch, so the stamp strip is never built.
        if (isReward) {
            hideStampsView();
            initRewardView();
        } else {
            // Confirm stays disabled until a tap changes the pending count.
            btnConfirm.setEnabled(false);
            initStampView(stampItem.stampAmount);

            // The cover bitmap is derived from the punched-stamp image tinted with the
            // black_1_alpha70 colour. The work runs off the main thread, and the stamp states are
            // applied only once it has finished.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        coverBitmap =
                                Utilities.getImageShapeWithColor(stampItem.stampPunched,
                                        getResources().getColor(R.color.black_1_alpha70));
                    } catch (Exception exception) {
                        LogUtil.e(exception);
                        // If the bitmap fails, punched stamps simply get no cover image.
                        coverBitmap = null;
                    }

                    // View changes must run on the thread that owns the views, so initStampStatus
                    // is posted through the handler.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            initStampStatus();
                        }
                    });
                }
            }).start();
        }

        checkRewardable();

        return rootView;
    }

    @Override
    public void onBackPressed() {
        // When the reward view was opened from a card that is not full, Back returns to the stamp
        // strip. Otherwise the activity dismisses this fragment.
        if (isRewardViewInit && !isReward) {
            showStampsView();
            isRewardViewInit = false;
        } else {
            ((BaseScanActivity) getActivity()).dismissBalance(this);
        }
    }

    /**
     * Shows the reward button when the card is full or finalValue has reached any reward level;
     * the first matching level is enough. For example, levels [5, 10] with finalValue 6 shows it.
     * Null levels, or none reached, hides it.
     */
    private void checkRewardable() {
        if (isReward) {
            btnReward.setVisibility(View.VISIBLE);
        } else {
            if (stampItem.stampRewardLevels != null) {
                for (int rewardLevel : stampItem.stampRewardLevels) {
                    if (finalValue >= rewardLevel) {
                        btnReward.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }

            btnReward.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the background with the reward image. When there are several rewards, stampRewards
     * and stampRewardLevels are read as parallel lists.
     */
    private void initRewardView() {
        isRewardViewInit = true;

        tvCnt.setText(R.string.stamp_count_msg2);

        if (stampItem.stampRewards != null && stampItem.stampRewards.size() != 0) {
            // multiple reward levels
            int index = 0;
            // Keeps the last level in list order that finalValue reaches. For example, levels [5,
            // 10] with finalValue 12 gives index 1 and rewardLevel 10. If none is reached, index
            // stays 0 and rewardLevel keeps its old value.
            for (int i = 0; i < stampItem.stampRewardLevels.size(); i++) {
                if (finalValue >= stampItem.stampRewardLevels.get(i)) {
                    rewardLevel = stampItem.stampRewardLevels.get(i);
                    index = i;
                }
            }
            Picasso.with(getActivity()).load(stampItem.stampRewards.get(index)).into(ivBG);
        } else {
            // single reward level
            Picasso.with(getActivity()).load(stampItem.stampReward).into(ivBG);
        }
    }

    private void hideStampsView() {
        btnConfirm.setVisibility(View.GONE);

        if (viewStamps != null) {
            for (View viewStamp : viewStamps) {
                if (viewStamp != null) {
                    viewStamp.setVisibility(View.GONE);
                }
            }
        }

        tvCnt.setText(Html.fromHtml(""));

        // INVISIBLE rather than GONE, so the prompt keeps its space and the layout does not shift.
        rootView.findViewById(R.id.tvPrompt).setVisibility(View.INVISIBLE);
    }

    private void showStampsView() {
        btnConfirm.setVisibility(View.VISIBLE);

        if (viewStamps != null) {
            for (View viewStamp : viewStamps) {
                if (viewStamp != null) {
                    viewStamp.setVisibility(View.VISIBLE);
                }
            }
        }

        String point = getString(R.string.stamp_count_msg1, stampItem.point);
        tvCnt.setText(Html.fromHtml(point));

        rootView.findViewById(R.id.tvPrompt).setVisibility(View.VISIBLE);
        // The reward view replaced the background, so the stamp background is loaded again.
        Picasso.with(getActivity()).load(stampItem.stampBackground).into(ivBG);
    }

    private void initViews() {

        finalValue = stampItem.point;
        String point = getString(R.string.stamp_count_msg1, stampItem.point);
        tvCnt.setText(Html.fromHtml(point));
        tvBarcode.setText(stampItem.barcode);
    }

    private void setListener() {
        btnConfirm.setOnClickListener(this);
        btnReward.setOnClickListener(this);
    }

    private void findViews() {
        layoutStampStrip = rootView.findViewById(R.id.layoutStampStrip);
        layoutPoint = rootView.findViewById(R.id.layoutPoint);
        btnConfirm = rootView.findViewById(R.id.btnConfirm);
        btnReward = rootView.findViewById(R.id.btnReward);
        ivBG = rootView.findViewById(R.id.ivBG);
        tvCnt = rootView.findViewById(R.id.tvCnt);
        tvBarcode = rootView.findViewById(R.id.tvBarcode);
    }

    /**
     * Sizes the strip to the screen and places amt stamp views inside it by absolute margins.
     */
    private void initStampView(int amt) {
        viewStamps = new View[amt];
        DisplayMetrics metrics = LayoutUtil.getScreenDisplayMetrics(getActivity());

        float margin = getActivity().getResources().getDimension(R.dimen.scanner_stamp_strip_padding);
        // Strip width is the screen width minus the padding on both sides. Its height keeps a
        // 288:750 ratio; a width of 700 gives a height of 268.
        int width = (int) (metrics.widthPixels - margin * 2);
        int height = 288 * width / 750;
        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) layoutStampStrip.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layoutStampStrip.setLayoutParams(layoutParams);
        Picasso.with(getActivity()).load(stampItem.stampBackground).into(ivBG);

        // With an odd count, the extra stamp goes at the right end, drawn larger and centred
        // vertically.
        int oddNo = amt % 2 == 1 ? 1 : 0;
        int size = 0;
        int bigger_size = 0;
        // Up to 7 stamps use 17.5% and 22.5% of the width, and 8 to 12 use 15% and 20%. Above 12,
        // the size is fitted to the row: for amt 15 and width 700, 700 / (7 + 1.3 + 1) gives 75,
        // with a larger stamp of 97.
        if (amt <= 7) {
            size = (int) (0.175 * width);
            bigger_size = (int) (0.225 * width);
        } else if (amt > 12) {
            size = (int) (width / (amt / 2 + oddNo * 1.3 + 1));
            bigger_size = (int) (size * 1.3);
        } else {
            size = (int) (0.15 * width);
            bigger_size = (int) (0.2 * width);
        }
        int vertical_margin = 0;
        int h_margin = 0;
        // Up to 4 stamps sit in one row with equal gaps. Larger counts use two rows of amt / 2
        // stamps plus the odd one. For example, amt 10, width 700 and height 268 give size 105, a
        // vertical gap of (268 - 210) / 3 = 19 and a horizontal gap of (700 - 525) / 6 = 29.
        if (amt <= 4) {
            h_margin = (width - size * amt) / (amt + 1);
        } else {
            vertical_margin = (height - size * 2) / 3;
            h_margin = (width - size * (amt / 2) - bigger_size * oddNo) / (amt / 2 + oddNo + 1);
        }

        LogUtil.d("stamp strip width : " + width);
        LogUtil.d("stamp strip height : " + height);
        LogUtil.d("stamp size : " + size);
        LogUtil.d("large stamp size : " + bigger_size);
        LogUtil.d("vertical margin : " + vertical_margin);
        LogUtil.d("horizontal margin : " + h_margin);

        for (int i = 0; i < amt; i++) {
            RelativeLayout.LayoutParams params = null;
            if (amt <= 4) {
                params = new RelativeLayout.LayoutParams(size, size);
                params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

                // The left offset skips i stamps and i + 1 gaps.
                params.setMargins(i * size + (i + 1) * h_margin, 0, 0, 0);
            } else {
                int line_item = amt / 2;

                if (oddNo != 0 && i == amt - 1) {
                    params = new RelativeLayout.LayoutParams(bigger_size, bigger_size);
                    params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    // The odd stamp starts after the full column of line_item stamps and their
                    // gaps.
                    params.setMargins(line_item * size + (line_item + 1) * h_margin, 0, 0, 0);
                } else {
                    params = new RelativeLayout.LayoutParams(size, size);

                    // l is the column and v the row; for i 7 with line_item 5, that gives column
                    // 2, row 1.
                    int l = i % line_item;
                    int v = i / line_item;

                    params.setMargins((l + 1) * h_margin + l * size,
                            (v + 1) * vertical_margin + v * size, 0, 0);
                }
            }

            View itemView =
                    LayoutInflater.from(getActivity()).inflate(R.layout.layout_stamp_point, null);

            // The tag marks this view as a stamp for onClick and stores its slot index for the
            // neighbour updates.
            ViewHolder holder = new ViewHolder();
            holder.id = i;
            holder.ivStampPoint = itemView.findViewById(R.id.ivStampPoint);
            holder.ivAdd = itemView.findViewById(R.id.ivAdd);

            itemView.setTag(holder);
            itemView.setOnClickListener(this);
            // Stamps start disabled; initStampStatus enables only the next empty slot.
            itemView.setEnabled(false);
            viewStamps[i] = itemView;

            itemView.setLayoutParams(params);
            layoutPoint.addView(itemView);
        }
    }

    /**
     * For point 3 of 10, slots 0 to 2 are punched, covered and locked, slot 3 is enabled, and the
     * rest stay disabled.
     */
    private void initStampStatus() {
        for (int i = 0; i < stampItem.stampAmount; i++) {
            if (i < stampItem.point) {
                setStampCheck(viewStamps[i], true, false, false, false);
                ViewHolder holder = (ViewHolder) viewStamps[i].getTag();
                holder.ivAdd.setImageBitmap(coverBitmap);
                holder.ivAdd.setVisibility(View.VISIBLE);
                // Clearing the tag locks the stamp: setStampCheck then skips it and onClick routes
                // it to the id switch, so existing stamps cannot be undone.
                viewStamps[i].setTag(null);
            } else if (i == stampItem.point) {
                setStampCheck(viewStamps[i], false, true, false, false);
            } else {
                setStampCheck(viewStamps[i], false, false, false, false);
            }
        }
    }

    /**
     * Applies one slot's punched or enabled state and, when asked, adjusts the slots on either
     * side. Those nested calls pass false for both triggers, so the recursion goes only one level
     * deep.
     */
    private void setStampCheck(View itemView, boolean isChecked, boolean enabled,
            boolean isTriggerLast, boolean isTriggerNext) {
        ViewHolder holder = (ViewHolder) itemView.getTag();
        // Locked slots have no holder and are left unchanged.
        if (holder == null) {
            return;
        }

        holder.isChecked = isChecked;
        if (isChecked) {
            Picasso.with(getActivity()).load(stampItem.stampPunched).into(holder.ivStampPoint);
        } else {
            Picasso.with(getActivity()).load(stampItem.stampUnpunched).into(holder.ivStampPoint);
        }
        itemView.setEnabled(enabled);

        // The add marker shows on the enabled empty slot. It also shows when the card has no
        // limitType and fewer than stampCountAllowed stamps have been added.
        if ((enabled && !isChecked)
                || (stampItem.limitType == null && finalValue - stampItem.point < stampItem.stampCountAllowed)) {
            holder.ivAdd.setVisibility(View.VISIBLE);
        } else {
            holder.ivAdd.setVisibility(View.GONE);
        }

        // Punching locks the previous slot as punched, while unpunching re-enables it so it can be
        // undone next. Slot 0 has no previous slot, and a locked previous slot ignores the call.
        if (isTriggerLast && holder.id != 0) {
            View viewLast = viewStamps[holder.id - 1];
            if (isChecked) {
                setStampCheck(viewLast, true, false, false, false);
            } else {
                setStampCheck(viewLast, true, true, false, false);
            }
        }
        // Punching enables the next slot, while unpunching disables it; the last slot has no next
        // slot.
        if (isTriggerNext && holder.id + 1 != stampItem.stampAmount) {
            View viewNext = viewStamps[holder.id + 1];
            if (isChecked) {
                setStampCheck(viewNext, false, true, false, false);
            } else {
                setStampCheck(viewNext, false, false, false, false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only stamp views carry a tag; the buttons and locked stamps fall through to the id
        // switch.
        if (v.getTag() != null) {
            // sub-view
            ViewHolder holder = (ViewHolder) v.getTag();

            // Check whether exceed limitType
            if (stampItem.limitType != null
                    && finalValue - stampItem.point == stampItem.stampCountAllowed
                    && holder.id == finalValue) {
                // A period-limited card that has already added stampCountAllowed stamps rejects a
                // tap on the next empty slot. For example, with point 3, 2 allowed and finalValue
                // 5, a tap on slot 5 shows the toast, while a tap on slot 4 can still undo. Any
                // limitType other than weekly or monthly is reported as daily.
                String limitTime;
                switch (stampItem.limitType) {
                case "PER_WEEK":
                    limitTime = getString(R.string.stamp_weekly);
                    break;
                case "PER_MONTH":
                    limitTime = getString(R.string.stamp_monthly);
                    break;
                default:
                    limitTime = getString(R.string.stamp_daily);
                    break;
                }

                String errorMsg =
                        String.format(getString(R.string.stamp_exceed_limit), limitTime,
                                stampItem.numOfLimit);
                SysManager.showToast(getActivity(), errorMsg);
                return;
            }

            // Tapping empty slot 3 sets finalValue to 4, and tapping it again sets finalValue back
            // to 3.
            boolean isChecked = !holder.isChecked;
            if (isChecked) { // click last point, finalValue plus 1
                finalValue = holder.id + 1;
            } else {
                finalValue = holder.id;
            }

            // Past the allowance, only the previous neighbour is updated and the next slot is left
            // as it is.
            if (stampItem.limitType != null && finalValue - stampItem.point > stampItem.stampCountAllowed) {
                setStampCheck(v, isChecked, true, true, false);
            } else {
                setStampCheck(v, isChecked, true, true, true);
            }

            // Confirm and isUpdate follow whether any stamps are pending.
            if (finalValue - stampItem.point == 0) {
                btnConfirm.setEnabled(false);
                isUpdate = false;
            } else {
                btnConfirm.setEnabled(true);
                isUpdate = true;
            }

            checkRewardable();
        } else {
            switch (v.getId()) {
            case R.id.btnConfirm: {
                clickConfirm();
                break;
            }
            case R.id.btnReward: {
                // The first tap opens the reward view and the second redeems. With pending stamps,
                // the count added and rewardLevel are sent together; otherwise only the reward is
                // sent.
                if (isRewardViewInit) {
                    if (isUpdate) {
                        ((BaseScanActivity) getActivity()).stampUpdateAndReward(finalValue
                                - stampItem.point, rewardLevel);
                    } else {
                        ((BaseScanActivity) getActivity()).stampReward(rewardLevel);
                    }
                } else {
                    hideStampsView();
                    initRewardView();
                }
                break;
            }
            case R.id.btnInformationI: {
                showPassInformation();
                break;
            }
            default:
                break;
            }

        }
    }

    /**
     * Opens the pass information dialog without the thumbnail; its only button cancels the dialog.
     */
    private void showPassInformation() {

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // stamp card does not need thumbnail photo
        View customView = layoutInflater.inflate(R.layout.dialog_pass_information, null);
        ((ImageView) customView.findViewById(R.id.ivThumbnail)).setVisibility(View.GONE);

        LinearLayout layoutFields = customView.findViewById(R.id.layoutFields);

        DialogManager.createDialog(getActivity(), null, customView, getString(R.string.sure),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }, null, null, true, null).show();
    }

    /**
     * Asks the operator to confirm the change from point to finalValue. Yes passes both the new
     * total and the count added; for example, 3 to 5 calls stampReturn(5, 2).
     */
    private void clickConfirm() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View viewDialog = inflater.inflate(R.layout.dialog_punch_confirm, null, false);
        TextView tvPointFrom = viewDialog.findViewById(R.id.tvPointFrom);
        tvPointFrom.setText(" " + stampItem.point + " ");
        TextView tvPointTo = viewDialog.findViewById(R.id.tvPointTo);
        tvPointTo.setText(" " + finalValue);

        DialogManager.createDialog(getActivity(), getString(R.string.are_you_sure),
                viewDialog, getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((BaseScanActivity) getActivity()).stampReturn(finalValue,
                                finalValue - stampItem.point);
                    }
                }, getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, true, null).show();
    }

    /**
     * Per-stamp state stored as the view's tag; id is the slot index and isChecked records whether
     * the slot is punched now.
     */
    class ViewHolder {
        int id;
        ImageView ivStampPoint;
        ImageView ivAdd;
        boolean isChecked = false;

        int nextIndex;
        int lastIndex;
    }
}
