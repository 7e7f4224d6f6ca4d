/*
 * Collects a list of signed amounts on a keypad and applies them to one starting balance: whole
 * points for the action "Reward", or two-decimal prepaid credit for "Prepay". The mode is chosen
 * once from the fragment arguments in init. Digit keys build the pending entry in tvItem, and the
 * plus, minus and done keys commit it to the BalanceItemAdapter of the current mode. The adapter's
 * NotifyCallBack feeds its running sum into setFinal, which redraws the total. showNegative and
 * setFinal keep the confirm button and the right menu item disabled while the result is negative
 * or nothing has changed. Confirming shows a dialog and, on yes, hands the adapter's summed
 * change, not the new balance, to the hosting BaseScanActivity.
 */
package com.obravex.checkout.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obravex.checkout.R;
import com.obravex.checkout.adapter.BalanceItemAdapter;
import com.obravex.checkout.api.items.FieldItem;
import com.obravex.checkout.dialog.DialogManager;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.scanner.BaseScanActivity;
import com.obravex.checkout.utils.LogUtil;
import com.obravex.checkout.utils.StringUtil;
import com.shamanland.fonticon.FontIconView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.List;

/**
 * Keypad screen for adjusting a points ("Reward") or prepaid credit ("Prepay") balance through a
 * list of signed entries. curPoint and curCredit hold the starting balance, and the adapter holds
 * the entered changes.
 */
public class BalanceFragment extends BaseFragment implements View.OnClickListener {
	private TextView			tvAction, tvItem, tvCurrent, tvTotal, tvCurrentTitle, tvNotice, tvTips, tvBarcode;
	private ListView			lvItems;
	private Button				btnOne, btnZero, btnTwo, btnThree, btnFour, btnFive, btnSix, btnSeven,
								btnEight, btnNight, btnDot, btnConfirm;
	private FontIconView		btnDone, btnReduce, btnPlus, btnBack;
	private View				rootView;
	private Dialog				dialog;
	private LinearLayout		layoutInput;
	private MenuItem			menuItem;
	private ImageView			thumbnail;
	/**
	 * Only the adapter for the action read in init is created and the other stays null, so each
	 * use is picked by curMode.
	 */
	private BalanceItemAdapter	pointAdapter;
	private BalanceItemAdapter	creditAdapter;
	
	private List<FieldItem>		fields;
	private String				thumbnailUrl;
	
	/**
	 * Values of curMode; they decide which adapter, starting balance and number format each method
	 * uses.
	 */
	private final int			TYPE_POINT	= 1;
	private final int			TYPE_CREDIT	= 2;
	private int					curMode;
	/**
	 * Starting balances read from the "finalValue" argument; only the one for the current mode is
	 * set, and every total shown is this value plus the adapter's sum.
	 */
	private double				curPoint	= 0.0f, curCredit = 0.0f;
	/**
	 * Argument flags, both defaulting to true, that decide whether the plus and minus keys stay
	 * enabled.
	 */
	private boolean				canIncrease, canDecrease;
	
	/**
	 * Withdraws this fragment's menu contribution so its right-hand button does not stay on the
	 * activity after detaching.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		setHasOptionsMenu(false);
	}
	
	/**
	 * Clears the menu so only the balance menu shows. Its right button starts disabled until
	 * showNegative or setFinal enables it, and it is hidden when SysManager.isPad reports a pad.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
		inflater.inflate(R.menu.balance, menu);
		menuItem = menu.findItem(R.id.menu_right_btn);
		menuItem.setEnabled(false);
		if (SysManager.isPad(getActivity())) {
			menuItem.setVisible(false);
		}
	}
	
	/**
	 * The right menu button opens the same confirmation dialog as btnConfirm; every item still
	 * goes on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case R.id.menu_right_btn:
				clickConfirm();
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The order matters: initViews fills the view fields and setListener attaches the clicks. Only
	 * then can init read the arguments and simulate a sign key press.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		rootView = inflater.inflate(R.layout.fragment_balance, null);
		
		initViews();
		setListener();
		init();
		
		return rootView;
	}
	
	/**
	 * Back hands this fragment to the activity's dismissBalance.
	 */
	@Override
	public void onBackPressed() {
		((BaseScanActivity) getActivity()).dismissBalance(this);
	}
	
	/**
	 * Reads the arguments and sets the mode. A missing, empty or unrecognised campaign action
	 * shows an error toast and finishes the whole activity, and finalValue defaults to zero. When
	 * neither increase nor decrease is allowed, the scanner is reset after a toast, but setup
	 * still goes on with both sign keys disabled.
	 */
	private void init() {
		
		fields = (List<FieldItem>) getArguments().getSerializable("fields");
		thumbnailUrl = getArguments().getString("thumbnail");
		showPassInfo();
		
		String compaignAction = getArguments().getString("compaignAction");
		String barcode = getArguments().getString("barcode");
		
		if (null == compaignAction || compaignAction.equals("")) {
			SysManager.showToast(getActivity(), R.string.unknownError);
			getActivity().finish();
			return;
		}
		if (!StringUtil.isEmpty(barcode)) {
			tvBarcode.setText(barcode);
		}
		
		if (compaignAction.equals("Reward")) {// Points
			pointAdapter = new BalanceItemAdapter(getActivity(), new BalanceItemAdapter.NotifyCallBack() {
				
				@Override
				public void notifyFinal(double newFinal) {
					setFinal(newFinal);
					
				}
			}, false);
			
			curPoint = getArguments().getDouble("finalValue", 0.0f);
			pointAdapter.setBalance(curPoint);
			
			switchMode(TYPE_POINT);
			
		} else if (compaignAction.equals("Prepay")) {// Credit
			
			curCredit = getArguments().getDouble("finalValue", 0.0f);
			
			creditAdapter = new BalanceItemAdapter(getActivity(), new BalanceItemAdapter.NotifyCallBack() {
				
				@Override
				public void notifyFinal(double newFinal) {
					setFinal(newFinal);
					
				}
			}, true);
			
			creditAdapter.setBalance(curCredit);
			
			switchMode(TYPE_CREDIT);
			
		} else {
			SysManager.showToast(getActivity(), R.string.unknownError);
			getActivity().finish();
			return;
		}
		
		// The keypad stays locked until a sign key is pressed; the performClick further down
		// unlocks it.
		enableButtons(false);
		btnConfirm.setEnabled(false);
		
		canIncrease = getArguments().getBoolean("canIncrease", true);
		canDecrease = getArguments().getBoolean("canDecrease", true);
		if (!canIncrease && !canDecrease) {
			SysManager.showToast(getActivity(), R.string.try_again);
			((BaseScanActivity) getActivity()).resetScanner();
		}
		
		if (!canIncrease) {
			btnPlus.setEnabled(false);
		}
		if (!canDecrease) {
			btnReduce.setEnabled(false);
		}
		
		// This is turned on only after switchMode has run, so menuItem is still null during that
		// first showNegative call.
		setHasOptionsMenu(true);
		
		// Puts the keypad into "+" mode, or "-" mode when increases are not allowed, with the
		// digit keys enabled. The clickDone it triggers returns at once because the entry is still
		// "0", so no item is added. It must run after setListener, which is why init comes last in
		// onCreateView.
		if (canIncrease) {
			btnPlus.performClick();
		} else if (canDecrease) {
			btnReduce.performClick();
		}
		
	}
	
	private void setListener() {
		btnZero.setOnClickListener(this);
		btnOne.setOnClickListener(this);
		btnTwo.setOnClickListener(this);
		btnThree.setOnClickListener(this);
		btnFour.setOnClickListener(this);
		btnFive.setOnClickListener(this);
		btnSix.setOnClickListener(this);
		btnSeven.setOnClickListener(this);
		btnEight.setOnClickListener(this);
		btnNight.setOnClickListener(this);
		btnDot.setOnClickListener(this);
		
		btnPlus.setOnClickListener(this);
		btnReduce.setOnClickListener(this);
		
		btnDone.setOnClickListener(this);
		
		btnBack.setOnClickListener(this);
		
		btnConfirm.setOnClickListener(this);
		rootView.findViewById(R.id.layout_pass_information).setOnClickListener(this);
	}
	
	private void initViews() {
		btnZero = rootView.findViewById(R.id.btnZero);
		btnOne = rootView.findViewById(R.id.btnOne);
		btnTwo = rootView.findViewById(R.id.btnTwo);
		btnThree = rootView.findViewById(R.id.btnThree);
		btnFour = rootView.findViewById(R.id.btnFour);
		btnFive = rootView.findViewById(R.id.btnFive);
		btnSix = rootView.findViewById(R.id.btnSix);
		btnSeven = rootView.findViewById(R.id.btnSeven);
		btnEight = rootView.findViewById(R.id.btnEight);
		btnNight = rootView.findViewById(R.id.btnNight);
		btnDot = rootView.findViewById(R.id.btnDot);
		
		btnPlus = rootView.findViewById(R.id.btnPlus);
		btnReduce = rootView.findViewById(R.id.btnReduce);
		
		btnDone = rootView.findViewById(R.id.btnDone);
		
		btnBack = rootView.findViewById(R.id.btnBack);
		
		layoutInput = rootView.findViewById(R.id.layoutInput);
		
		btnConfirm = rootView.findViewById(R.id.btnConfirm);
		
		tvAction = rootView.findViewById(R.id.tvAction);
		tvItem = rootView.findViewById(R.id.tvItem);
		tvCurrent = rootView.findViewById(R.id.tvCurrent);
		tvTotal = rootView.findViewById(R.id.tvTotal);
		tvCurrentTitle = rootView.findViewById(R.id.tvCurrentTitle);
		tvNotice = rootView.findViewById(R.id.tvNotice);
		
		lvItems = rootView.findViewById(R.id.lvItems);
		
		tvTips = rootView.findViewById(R.id.tvTips);
		tvBarcode = rootView.findViewById(R.id.tvBarcode);
		
		thumbnail = rootView.findViewById(R.id.thumbnail);
	}
	
	/**
	 * Appends a digit to the pending entry, replacing "0" rather than extending it so no leading
	 * zeros appear. With a dot, at most two decimals are accepted: "12.3" gives 4 minus 2 = 2 and
	 * takes the digit, while "12.34" gives 3 and the digit is ignored. Without a dot, entries stop
	 * at 8 characters.
	 */
	private void clickNumber(int number) {
		String str;
		if (tvItem.getText().toString().equals("0")) {
			tvItem.setText(number + "");
			btnBack.setEnabled(true);
			btnDone.setEnabled(true);
		} else {
			str = tvItem.getText().toString();
			int index = str.indexOf(".");
			if (index != -1) {
				int length = str.length();
				if (length - index > 2) {
					return;
				}
			} else {
				if (str.length() >= 8) {
					return;
				}
			}
			
			tvItem.append(number + "");
			btnDone.setEnabled(true);
			btnBack.setEnabled(true);
		}
	}
	
	/**
	 * Adds a decimal point only if none is present, so "0" becomes "0."; enableButtons enables the
	 * dot key only in credit mode.
	 */
	private void clickDot() {
		String str;
		str = tvItem.getText().toString();
		int index = str.indexOf(".");
		if (index != -1) {
			return;
		}
		tvItem.append(".");
		
	}
	
	/**
	 * Deletes the last character; removing the only one resets the entry to "0" and disables done
	 * and back again.
	 */
	private void clickBack() {
		String str;
		if (tvItem.getText().toString().equals("0")) {
			return;
		} else {
			str = tvItem.getText().toString();
			if (str.length() == 1) {
				tvItem.setText("0");
				btnDone.setEnabled(false);
				btnBack.setEnabled(false);
			} else {
				String newStr = str.substring(0, str.length() - 1);
				tvItem.setText(newStr);
			}
		}
	}
	
	/**
	 * Commits the pending entry as one adapter item, signed by the current tvAction text, then
	 * resets the keypad. "0" and "0." are skipped, and a trailing dot is padded, so "5." is stored
	 * as "5.00".
	 */
	private void clickDone() {
		String amountStr;
		amountStr = tvItem.getText().toString();
		if (amountStr.equals("0") || amountStr.equals("0.")) {
			return;
		}
		
		if (amountStr.endsWith(".")) {
			amountStr += "00";
		}
		
		boolean isPlus = tvAction.getText().toString().equals("+");
		
		BalanceItemAdapter.BalanceItem item = new BalanceItemAdapter.BalanceItem();
		item.baseItem = amountStr;
		item.isPlus = isPlus;
		item.itemSize = 1;
		
		switch (curMode) {
			case TYPE_POINT:
				pointAdapter.addItem(item);
				pointAdapter.notifyDataSetChanged();
				break;
			
			case TYPE_CREDIT:
				creditAdapter.addItem(item);
				creditAdapter.notifyDataSetChanged();
				break;
		}
		
		tvItem.setText("0");
		tvTips.setVisibility(View.GONE);
		lvItems.setVisibility(View.VISIBLE);
		
		btnDone.setEnabled(false);
		btnBack.setEnabled(false);
	}
	
	/**
	 * Locks or unlocks the digit keys. Done and back stay off while the entry is "0", even when
	 * enabling, since there is nothing to commit or delete. The dot key is only changed in credit
	 * mode, so points stay whole numbers.
	 */
	private void enableButtons(boolean enable) {
		btnZero.setEnabled(enable);
		btnOne.setEnabled(enable);
		btnTwo.setEnabled(enable);
		btnThree.setEnabled(enable);
		btnFour.setEnabled(enable);
		btnFive.setEnabled(enable);
		btnSix.setEnabled(enable);
		btnSeven.setEnabled(enable);
		btnEight.setEnabled(enable);
		btnNight.setEnabled(enable);
		btnBack.setEnabled(enable);
		
		if (tvItem.getText().toString().equals("0")) {
			btnDone.setEnabled(false);
			btnBack.setEnabled(false);
		}
		
		if (curMode == TYPE_CREDIT) {
			btnDot.setEnabled(enable);
		}
		
	}
	
	/**
	 * Sets the mode and redraws from scratch: resets the entry, shows the starting balance and its
	 * sum with the adapter total, binds the adapter, and shows either the list or the empty tips.
	 * Points are cast to int, so 12.7 shows as 12. Credit uses two fixed decimals without
	 * grouping, so 1234.5 shows as 1234.50 with the default locale's separator.
	 */
	private void switchMode(int mode) {
		curMode = mode;
		tvItem.setText("0");
		switch (curMode) {
			case TYPE_POINT:
				tvCurrentTitle.setText(R.string.currentPoints);
				tvCurrent.setText(((int) curPoint) + "");
				int newTotal = (int) (curPoint + pointAdapter.getTotal());
				tvTotal.setText(newTotal + "");
				
				lvItems.setAdapter(pointAdapter);
				
				showNegative(newTotal < 0);
				
				btnDot.setEnabled(false);
				
				if (pointAdapter.getCount() == 0) {
					tvTips.setVisibility(View.VISIBLE);
					lvItems.setVisibility(View.GONE);
				} else {
					tvTips.setVisibility(View.GONE);
					lvItems.setVisibility(View.VISIBLE);
				}
				
				break;
			
			case TYPE_CREDIT:
				tvCurrentTitle.setText(R.string.currentPrepaid);
				NumberFormat formater = NumberFormat.getInstance();
				formater.setMaximumFractionDigits(2);
				formater.setMinimumFractionDigits(2);
				formater.setGroupingUsed(false);
				
				double finalValue = (curCredit + creditAdapter.getTotal());
				tvCurrent.setText(formater.format(curCredit));
				tvTotal.setText(formater.format(finalValue));
				
				lvItems.setAdapter(creditAdapter);
				
				showNegative(finalValue < 0);
				
				// In credit mode the dot key follows whether btnDone is visible, not whether it is
				// enabled.
				boolean isEnable = btnDone.getVisibility() == View.VISIBLE ? true : false;
				btnDot.setEnabled(isEnable);
				
				if (creditAdapter.getCount() == 0) {
					tvTips.setVisibility(View.VISIBLE);
					lvItems.setVisibility(View.GONE);
				} else {
					tvTips.setVisibility(View.GONE);
					lvItems.setVisibility(View.VISIBLE);
				}
				
				break;
		}
		
	}
	
	/**
	 * Drops every item of the current mode along with the pending entry, and shows the tips in
	 * place of the list.
	 */
	private void clickClear() {
		tvItem.setText("0");
		btnDone.setEnabled(false);
		btnBack.setEnabled(false);
		
		lvItems.setVisibility(View.GONE);
		tvTips.setVisibility(View.VISIBLE);
		
		switch (curMode) {
			case TYPE_POINT:
				pointAdapter.clearItems();
				pointAdapter.notifyDataSetChanged();
				break;
			
			case TYPE_CREDIT:
				creditAdapter.clearItems();
				creditAdapter.notifyDataSetChanged();
				break;
		}
		
	}
	
	/**
	 * Receives the adapter's summed change and redraws the total as starting balance plus
	 * newValue. Points are truncated to int, so 100 and -30.0 give 70, and credit uses two
	 * decimals. A negative result disables confirm; otherwise showNegative recomputes it, and a
	 * zero change forces confirm and the menu item off because confirming would change nothing.
	 */
	private void setFinal(double newValue) {
		int finalValue;
		double dFinalValue;
		switch (curMode) {
			case TYPE_POINT:
				finalValue = (int) (curPoint + newValue);
				
				NumberFormat formater = NumberFormat.getInstance();
				formater.setGroupingUsed(false);
				tvTotal.setText(formater.format(finalValue));
				
				if (finalValue < 0) {
					showNegative(true);
				} else {
					showNegative(false);
					if (newValue == 0) {
						btnConfirm.setEnabled(false);
						menuItem.setEnabled(false);
					}
				}
				
				break;
			
			case TYPE_CREDIT:
				dFinalValue = curCredit + newValue;
				
				formater = NumberFormat.getInstance();
				formater.setMaximumFractionDigits(2);
				formater.setMinimumFractionDigits(2);
				formater.setGroupingUsed(false);
				tvTotal.setText(formater.format(dFinalValue));
				
				if (dFinalValue < 0) {
					showNegative(true);
				} else {
					showNegative(false);
					if (newValue == 0) {
						btnConfirm.setEnabled(false);
						menuItem.setEnabled(false);
					}
				}
				
				break;
		}
		
		// The list is swapped for the tips once it holds no rows.
		if (lvItems.getCount() == 0) {
			lvItems.setVisibility(View.GONE);
			tvTips.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Fills the confirmation dialog with the before and after values of the current mode and hides
	 * the other mode's row.
	 */
	private void clickConfirm() {
		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_balance_confirm, null, false);
		
		if (curMode == TYPE_POINT) {
			int newTotal = (int) (curPoint + pointAdapter.getTotal());
			((TextView) view.findViewById(R.id.tvPointFrom)).setText(" " + ((int) curPoint) + " ");
			((TextView) view.findViewById(R.id.tvPointTo)).setText(" " + newTotal);
			
			view.findViewById(R.id.layoutCredit).setVisibility(View.GONE);
		} else {
			double finalValue = (curCredit + creditAdapter.getTotal());
			NumberFormat formater = NumberFormat.getInstance();
			formater.setMaximumFractionDigits(2);
			formater.setMinimumFractionDigits(2);
			formater.setGroupingUsed(false);
			((TextView) view.findViewById(R.id.tvCreditFrom)).setText(" " + formater.format(curCredit) + " ");
			((TextView) view.findViewById(R.id.tvCreditTo)).setText(" " + formater.format(finalValue));
			
			view.findViewById(R.id.layoutPoint).setVisibility(View.GONE);
		}
		
		DialogManager.createDialog(getActivity(), getString(R.string.are_you_sure), view,
				getString(R.string.yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						setHasOptionsMenu(false);
						if (curMode == TYPE_POINT) {
							((BaseScanActivity) getActivity()).balanceReturn(pointAdapter.getTotal());
						} else {
							((BaseScanActivity) getActivity()).balanceReturn(creditAdapter.getTotal());
						}
						
					}
				}, getString(R.string.no), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				}, true, null).show();
		
	}
	
	/**
	 * Shows or hides the negative-balance notice and sets the confirm button and menu item to
	 * match. When the total is not negative, confirming is allowed only if the adapter has at
	 * least one item and isNegative is false. menuItem is checked for null because switchMode
	 * calls this from init before the options menu exists.
	 */
	private void showNegative(boolean show) {
		tvNotice.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			if (null != menuItem) {
				menuItem.setEnabled(false);
			}
			
			btnConfirm.setEnabled(false);
		} else {
			boolean isEnable;
			if (curMode == TYPE_POINT) {
				LogUtil.d("pointAdapter.isNegative() > " + pointAdapter.isNegative());
				isEnable = !pointAdapter.isNegative();
				if (pointAdapter.getCount() == 0) {
					isEnable = false;
				}
				
				if (null != menuItem) {
					menuItem.setEnabled(isEnable);
				}
				
				btnConfirm.setEnabled(isEnable);
			} else {
				LogUtil.d("creditAdapter.isNegative() > " + creditAdapter.isNegative());
				isEnable = !creditAdapter.isNegative();
				if (creditAdapter.getCount() == 0) {
					isEnable = false;
				}
				
				if (null != menuItem) {
					menuItem.setEnabled(isEnable);
				}
				
				btnConfirm.setEnabled(isEnable);
			}
		}
		
	}
	
	/**
	 * Routes every key. Plus and minus first unlock the keypad and set the sign, then commit the
	 * pending entry with that new sign. For example, with "5" typed under "+", pressing minus
	 * stores 5 as a minus item.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.btnZero:
				clickNumber(0);
				break;
			
			case R.id.btnOne:
				clickNumber(1);
				break;
			
			case R.id.btnTwo:
				clickNumber(2);
				break;
			
			case R.id.btnThree:
				clickNumber(3);
				break;
			
			case R.id.btnFour:
				clickNumber(4);
				break;
			
			case R.id.btnFive:
				clickNumber(5);
				break;
			
			case R.id.btnSix:
				clickNumber(6);
				break;
			
			case R.id.btnSeven:
				clickNumber(7);
				break;
			
			case R.id.btnEight:
				clickNumber(8);
				break;
			
			case R.id.btnNight:
				clickNumber(9);
				break;
			
			case R.id.btnDot:
				clickDot();
				break;
			
			case R.id.btnPlus:
				enableButtons(true);
				tvAction.setText("+");
				
				clickDone();
				break;
			
			case R.id.btnReduce:
				enableButtons(true);
				tvAction.setText("-");
				
				clickDone();
				break;
			
			case R.id.btnDone:
				clickDone();
				break;
			
			case R.id.btnBack:
				clickBack();
				break;
			
			case R.id.btnClear:
				clickClear();
				break;
			
			case R.id.btnConfirm:
				clickConfirm();
				break;
			
			case R.id.btnInformationI:
			case R.id.layout_pass_information:
				((BaseScanActivity) getActivity()).showPassInfoDialog();
				break;
			
		}
	}
	
	/**
	 * Loads the thumbnail only when pass fields were passed and a thumbnail URL is set. A worker
	 * thread fetches the image and decodes only its bounds. A Runnable posted to handler then sets
	 * the view's width to keep the image's aspect ratio at the view's fixed height. A height of 60
	 * and a 300 by 150 image give a width of 120. Picasso meanwhile loads the picture itself into
	 * the same view.
	 */
	protected void showPassInfo() {
		if (null == fields || fields.size() == 0) {
			return;
		}
		
		if (!StringUtil.isEmpty(thumbnailUrl)) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					final BitmapFactory.Options options = new BitmapFactory.Options();
					// inJustDecodeBounds fills outWidth and outHeight without allocating the
					// bitmap.
					options.inJustDecodeBounds = true;
					try {
						BitmapFactory.decodeStream(new URL(thumbnailUrl).openStream(), null, options);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					final int imageHeight = options.outHeight;
					final int imageWidth = options.outWidth;
					
					// The layout change goes through handler because Android views must not be
					// changed from this worker thread.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) thumbnail.getLayoutParams();
							// image size is unknown when the download failed
							if (imageHeight > 0) {
								params.width = (params.height * imageWidth) / imageHeight;
							}
							thumbnail.setLayoutParams(params);
							thumbnail.setVisibility(View.VISIBLE);
						}
					});
					
				}
			}).start();
			
			thumbnail.setVisibility(View.VISIBLE);
			Picasso.with(getActivity()).load(thumbnailUrl).into(thumbnail);
		}
		
	}
	
}
