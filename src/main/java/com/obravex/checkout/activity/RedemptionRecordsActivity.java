/*
 * Shows a paged list of redemption records for one pass taken from the intent extra "pass",
 * filtered by the campaign picked in the spinner and by an optional barcode keyword. init reads
 * the pass, then getCampaigns fills the spinner, fetching the campaigns first when the pass has
 * none. Picking a campaign sets the campaign id and redeem type, and the redeem type decides which
 * of the five loaders runs. search resets the shared records list, startIndex and noData, and the
 * scroll listener requests the next page of 10 once the list settles at its bottom. Each loader
 * queries on a worker thread, appends to records and updates the count and adapter on the UI
 * thread, while failures reach onHandleMessage as HANDLER_FAIL.
 */
package com.obravex.checkout.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.obravex.checkout.R;
import com.obravex.checkout.adapter.NewRecordAdapter;
import com.obravex.checkout.api.ApiManager;
import com.obravex.checkout.api.Response;
import com.obravex.checkout.api.bodyitem.QueryRecordDataBodyItem;
import com.obravex.checkout.api.items.PassListItem;
import com.obravex.checkout.api.items.RedeemRecordItem;
import com.obravex.checkout.api.items.RedeemRecordResponseItem;
import com.obravex.checkout.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class RedemptionRecordsActivity extends BaseActivity {
	private Spinner campaignNames;
	private EditText barcode;
	private Button searchRecordBtn;
	private ListView recordList;
	private TextView count;
	private NewRecordAdapter recordAdapter;
	
	private int[] campaignIds;
	/**
	 * Set from the selected campaign; search and the scroll listener both switch on it to pick a
	 * loader.
	 */
	private String redeemType;
	private String campaignIdToSearch;
	/**
	 * Keyword captured when search runs, so later pages keep using it even if the text field is
	 * edited afterwards.
	 */
	private String barcodeToSearch;
	/**
	 * Offset of the page being requested: search resets it to 0 and each extra page adds 10.
	 */
	private int startIndex = 0;
	/**
	 * Set once a page returns fewer than 10 records, which blocks further paging until the next
	 * search clears it.
	 */
	private boolean noData = false;
	/**
	 * Holds every page loaded so far; the loaders append to it on their worker threads and hand
	 * the same list to the adapter.
	 */
	private List<RedeemRecordItem> records = new ArrayList<>();

	private MenuItem menuItem;

	/**
	 * The pass from the intent; getCampaigns may fill in its campaignItems later.
	 */
	private PassListItem model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redemption_records);
		initToolbar();
		findViews();
		setListener();
		// init has to run after findViews, because it sets the adapter on recordList and fills the
		// spinner.
		init();
	}
	
	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		switch (msg.what) {
		// Loaders post HANDLER_FAIL on failure. The text is shown in a dialog, and confirming it
		// closes this screen.
		case HANDLER_FAIL:
			createBaseDlg(msg.obj.toString(), R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					RedemptionRecordsActivity.this.finish();
				}
			});
			break;
		}
	}
	
	private void findViews() {
		campaignNames = findViewById(R.id.campaignNames);
		barcode = findViewById(R.id.barcode);
		searchRecordBtn = findViewById(R.id.searchRecordBtn);
		count = findViewById(R.id.count);
		recordList = findViewById(R.id.recordList);
	}
	
	private void setListener() {
		campaignNames.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes model.campaignItems directly, which lines up because
				// getCampaigns builds the spinner array from that list in the same order.
				campaignIdToSearch = model.campaignItems.get(position).campaignId;
				redeemType = model.campaignItems.get(position).redeemType;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		searchRecordBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search();
			}
		});
		
		recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a row copies that record's barcode to the clipboard as plain text.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("barcode", recordAdapter.getRecords().get(position).barcode);
				clipboard.setPrimaryClip(clip);
		        // Below Android 13 (TIRAMISU) a toast confirms the copy; from 13 on the system
		        // shows its own clipboard notice, so none is added.
		        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
		        	Toast.makeText(RedemptionRecordsActivity.this, R.string.barcodeIsCopied, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		recordList.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Remembers whether the last onScroll call saw the final row on screen; it is read
			// when scrolling stops.
			boolean isBottom = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int status) {
				LogUtil.d("status > " + status);
				// A page is requested only when scrolling has stopped, the end of the list is
				// visible and the last page was full. For example, after the pages at 0 and 10
				// each return 10 rows, stopping at the bottom asks for startIndex 20.
				if (status == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& !noData && isBottom) {
					startIndex += 10;
					switch (redeemType) {
						case "CheckIn":
							searchCheckInRecordData(campaignIdToSearch, barcodeToSearch, startIndex);
							break;
						case "Stamp":
							searchStampRecordData(campaignIdToSearch, barcodeToSearch, startIndex);
							break;
						case "Reward":
							searchPointRecordData(campaignIdToSearch, barcodeToSearch, startIndex);
							break;
						case "Prepay":
							searchCreditRecordData(campaignIdToSearch, barcodeToSearch, startIndex);
							break;
						case "OneRedeem":
							searchOneRedeemRecordData(campaignIdToSearch, barcodeToSearch, startIndex);
							break;
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Calls with no adapter or an empty list leave isBottom unchanged. For example,
				// with 20 items, first visible 15 and 5 visible, 15 + 5 == 20, so the bottom has
				// been reached.
				if (view.getAdapter() != null
						&& totalItemCount != 0) {
					if (totalItemCount == firstVisibleItem + visibleItemCount) {
						isBottom = true;
					} else {
						isBottom = false;
					}
				}
			}
		});
	}
	
	private void search() {
		// Nothing can be searched until the campaigns have loaded.
		if (model.campaignItems == null
				|| model.campaignItems.size() <= 0) {
			return;
		}
		// Clears the old results and paging state before the first page, so a new search starts at
		// offset 0 with paging enabled again.
		barcodeToSearch = barcode.getText().toString();
		records.clear();
		recordAdapter.setRecords(records);
		startIndex = 0;
		noData = false;
		count.setText("");
		// A redeemType outside these five values sends no request.
		switch (redeemType) {
		case "CheckIn":
			searchCheckInRecordData(campaignIdToSearch, barcodeToSearch, startIndex);
			break;
		case "Stamp":
			searchStampRecordData(campaignIdToSearch, barcodeToSearch, startIndex);
			break;
		case "Reward":
			searchPointRecordData(campaignIdToSearch, barcodeToSearch, startIndex);
			break;
		case "Prepay":
			searchCreditRecordData(campaignIdToSearch, barcodeToSearch, startIndex);
			break;
		case "OneRedeem":
			searchOneRedeemRecordData(campaignIdToSearch, barcodeToSearch, startIndex);
			break;
		}
		hideSoftKeyBoard();
	}
	
	/**
	 * Loads one page of check-in records on a background thread and appends it to records. A null
	 * response item posts HANDLER_FAIL, which closes the screen.
	 */
	private void searchCheckInRecordData(String campaignId, String barcode, int startIndex) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
				QueryRecordDataBodyItem bodyItem = new QueryRecordDataBodyItem();
				// The keyword is set only when it is non-empty, so an empty field queries without
				// a filter.
				bodyItem.startIndex = startIndex;
				if (barcode != null
						&& barcode.length() > 0) {
					bodyItem.keyword = barcode;
				}
				// Blocks this worker thread; the loading indicator stays up until the call
				// returns.
				Response queryResponse = ApiManager.searchCheckInRecordData(RedemptionRecordsActivity.this, campaignId, new Gson().toJson(bodyItem));
				handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
				if (queryResponse.getResponseItem() != null) {
					RedeemRecordResponseItem responseItem = (RedeemRecordResponseItem) queryResponse.getResponseItem();
					// A page with fewer than 10 records is treated as the last one.
					if (responseItem.records.size() < 10) {
						noData = true;
					}
					// Appended off the UI thread, and then the same list is passed to the adapter
					// on the UI thread.
					records.addAll(responseItem.records);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The label shows numRecords from the response, formatted with the
							// totalRecords string, not the number of rows loaded so far.
							count.setText(getResources().getString(R.string.totalRecords, responseItem.numRecords));
							recordAdapter.setRedeemType("CheckIn");
							recordAdapter.setRecords(records);
							if (noData) {
								Toast.makeText(RedemptionRecordsActivity.this, R.string.noMoreData, Toast.LENGTH_LONG).show();
							}
						}
					});
					return;
				}
				Message message = new Message();
				message.what = HANDLER_FAIL;
				message.obj = getString(R.string.failedToLoadPasses);
				handler.sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * Follows the same flow as searchCheckInRecordData, using the stamp records query and tagging
	 * the adapter as Stamp.
	 */
	private void searchStampRecordData(String campaignId, String barcode, int startIndex) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
				QueryRecordDataBodyItem bodyItem = new QueryRecordDataBodyItem();
				bodyItem.startIndex = startIndex;
				if (barcode != null
						&& barcode.length() > 0) {
					bodyItem.keyword = barcode;
				}
				Response queryResponse = ApiManager.searchStampRecordData(RedemptionRecordsActivity.this, campaignId, new Gson().toJson(bodyItem));
				handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
				if (queryResponse.getResponseItem() != null) {
					RedeemRecordResponseItem responseItem = (RedeemRecordResponseItem) queryResponse.getResponseItem();
					if (responseItem.records.size() < 10) {
						noData = true;
					}
					records.addAll(responseItem.records);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							count.setText(getResources().getString(R.string.totalRecords, responseItem.numRecords));
							recordAdapter.setRedeemType("Stamp");
							recordAdapter.setRecords(records);
							if (noData) {
								Toast.makeText(RedemptionRecordsActivity.this, R.string.noMoreData, Toast.LENGTH_LONG).show();
							}
						}
					});
					return;
				}
				Message message = new Message();
				message.what = HANDLER_FAIL;
				message.obj = getString(R.string.failedToLoadPasses);
				handler.sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * Follows the same flow as searchCheckInRecordData, using the point records query and tagging
	 * the adapter as Reward.
	 */
	private void searchPointRecordData(String campaignId, String barcode, int startIndex) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
				QueryRecordDataBodyItem bodyItem = new QueryRecordDataBodyItem();
				bodyItem.startIndex = startIndex;
				if (barcode != null
						&& barcode.length() > 0) {
					bodyItem.keyword = barcode;
				}
				Response queryResponse = ApiManager.searchPointRecordData(RedemptionRecordsActivity.this, campaignId, new Gson().toJson(bodyItem));
				handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
				if (queryResponse.getResponseItem() != null) {
					RedeemRecordResponseItem responseItem = (RedeemRecordResponseItem) queryResponse.getResponseItem();
					if (responseItem.records.size() < 10) {
						noData = true;
					}
					records.addAll(responseItem.records);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							count.setText(getResources().getString(R.string.totalRecords, responseItem.numRecords));
							recordAdapter.setRedeemType("Reward");
							recordAdapter.setRecords(records);
							if (noData) {
								Toast.makeText(RedemptionRecordsActivity.this, R.string.noMoreData, Toast.LENGTH_LONG).show();
							}
						}
					});
					return;
				}
				Message message = new Message();
				message.what = HANDLER_FAIL;
				message.obj = getString(R.string.failedToLoadPasses);
				handler.sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * Follows the same flow as searchCheckInRecordData, sending ApiManager.searchPointRecordData
	 * and tagging the adapter as Prepay.
	 */
	private void searchCreditRecordData(String campaignId, String barcode, int startIndex) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
				QueryRecordDataBodyItem bodyItem = new QueryRecordDataBodyItem();
				bodyItem.startIndex = startIndex;
				if (barcode != null
						&& barcode.length() > 0) {
					bodyItem.keyword = barcode;
				}
				Response queryResponse = ApiManager.searchPointRecordData(RedemptionRecordsActivity.this, campaignId, new Gson().toJson(bodyItem));
				handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
				if (queryResponse.getResponseItem() != null) {
					RedeemRecordResponseItem responseItem = (RedeemRecordResponseItem) queryResponse.getResponseItem();
					if (responseItem.records.size() < 10) {
						noData = true;
					}
					records.addAll(responseItem.records);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							count.setText(getResources().getString(R.string.totalRecords, responseItem.numRecords));
							recordAdapter.setRedeemType("Prepay");
							recordAdapter.setRecords(records);
							if (noData) {
								Toast.makeText(RedemptionRecordsActivity.this, R.string.noMoreData, Toast.LENGTH_LONG).show();
							}
						}
					});
					return;
				}
				Message message = new Message();
				message.what = HANDLER_FAIL;
				message.obj = getString(R.string.failedToLoadPasses);
				handler.sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * Follows the same flow as searchCheckInRecordData, using the one-redeem query and tagging the
	 * adapter as OneRedeem.
	 */
	private void searchOneRedeemRecordData(String campaignId, String barcode, int startIndex) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
				QueryRecordDataBodyItem bodyItem = new QueryRecordDataBodyItem();
				bodyItem.startIndex = startIndex;
				if (barcode != null
						&& barcode.length() > 0) {
					bodyItem.keyword = barcode;
				}
				Response queryResponse = ApiManager.searchOneRedeemRecordData(RedemptionRecordsActivity.this, campaignId, new Gson().toJson(bodyItem));
				handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
				if (queryResponse.getResponseItem() != null) {
					RedeemRecordResponseItem responseItem = (RedeemRecordResponseItem) queryResponse.getResponseItem();
					if (responseItem.records.size() < 10) {
						noData = true;
					}
					records.addAll(responseItem.records);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							count.setText(getResources().getString(R.string.totalRecords, responseItem.numRecords));
							recordAdapter.setRedeemType("OneRedeem");
							recordAdapter.setRecords(records);
							if (noData) {
								Toast.makeText(RedemptionRecordsActivity.this, R.string.noMoreData, Toast.LENGTH_LONG).show();
							}
						}
					});
					return;
				}
				Message message = new Message();
				message.what = HANDLER_FAIL;
				message.obj = getString(R.string.failedToLoadPasses);
				handler.sendMessage(message);
			}
		}).start();
	}
	
	private void hideSoftKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard only while an input is accepting text, using the window token of the
		// view that has focus.
		if(imm.isAcceptingText()) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	private void init() {
		LogUtil.d("init");
		// The pass must arrive as a Serializable extra named "pass"; the adapter, the title and
		// getCampaigns all read from it.
		model = (PassListItem) getIntent().getSerializableExtra("pass");
		recordAdapter = new NewRecordAdapter(this, model);
		recordList.setAdapter(recordAdapter);
		setTitle(model.name);
		getCampaigns(model);
	}
	
	/**
	 * If the pass carries no campaigns, they are fetched on a background thread and this method
	 * runs again once they arrive. An empty or failed result posts HANDLER_FAIL. Otherwise the
	 * spinner is filled with the campaign names.
	 */
	private void getCampaigns(PassListItem model) {
		if (model.campaignItems == null
				|| model.campaignItems.size() <= 0) {
			LogUtil.d("getCampaigns is null");
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					handler.sendEmptyMessage(HANDLER_SHOW_LOADING);
					Response response = ApiManager.getCampaigns(RedemptionRecordsActivity.this, model.puid);
					handler.sendEmptyMessage(HANDLER_DISMISS_LOADING);
					if (response.getResponseItem() != null) {
						// Stored on the model so that the rerun posted below takes the branch that
						// fills the spinner.
						model.campaignItems = (List) response.getResponseItem();
						if (model.campaignItems == null
								|| model.campaignItems.size() <= 0) {
							Message message = new Message();
							message.what = HANDLER_FAIL;
							message.obj = getString(R.string.error_load_campaign);
							handler.sendMessage(message);
						} else {
							// Reruns this method through the handler instead of on this worker
							// thread, and this time it finds the campaigns present.
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									getCampaigns(model);
								}
							});
						}
					} else {
						Message message = new Message();
						message.what = HANDLER_FAIL;
						message.obj = getString(R.string.error_load_campaign);
						handler.sendMessage(message);
					}
				}
			}).start();
			return;
		}
		int campaignCount = model.campaignItems.size();
		String[] campaignArray = new String[campaignCount];
		campaignIds = new int[campaignCount];
		for (int i = 0; i < campaignArray.length; i++) {
			campaignArray[i] = model.campaignItems.get(i).name;
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, campaignArray);
		dataAdapter.setDropDownViewResource(R.layout.spinner_item);
		campaignNames.setAdapter(dataAdapter);
		// With a single campaign the id and type are set here directly; with several, the
		// spinner's selection listener sets them.
		if (model.campaignItems.size() == 1) {
			campaignIdToSearch = model.campaignItems.get(0).campaignId;
			redeemType = model.campaignItems.get(0).redeemType;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		LogUtil.d("onCreateOptionsMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.query, menu);
		// The first item of the query menu is retitled as Close; onOptionsItemSelected finishes
		// the screen when menu_right_btn is chosen.
		menuItem = menu.getItem(0);
		menuItem.setTitle(R.string.close);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();

		if (id == R.id.menu_right_btn) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}
}
