/*
 * Lets the user choose whether campaigns or passes come first, stored as the int preference
 * "sequenceSetting" with campaigns first as the default. The two radio buttons behave as one
 * group: checking one unchecks the other and saves its value, and tapping either row checks its
 * button.
 */
package com.obravex.checkout.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.obravex.checkout.Consts;
import com.obravex.checkout.R;
import com.obravex.checkout.manager.PrefManager;

public class SequenceActivity extends BaseActivity {
	private LinearLayout campaignFirstBtn;
	private LinearLayout passFirstBtn;
	private RadioButton campaignRdo;
	private RadioButton passRdo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sequence);
		initToolbarWithBack();
		setTitle(R.string.sequence_title);
		initUi();
	}

	private void initUi() {
		campaignFirstBtn = findViewById(R.id.campaignFirstBtn);
		passFirstBtn = findViewById(R.id.passFirstBtn);
		campaignRdo = findViewById(R.id.campaignRdo);
		passRdo = findViewById(R.id.passRdo);
		
		// Shows the saved choice; a stored value that matches neither constant leaves both buttons
		// unchecked.
		int sequence = PrefManager.getInstance(this).getInt("sequenceSetting", Consts.SEQUENCE_TYPE_CAMPAIGNS_FIRST);
		switch (sequence) {
		case Consts.SEQUENCE_TYPE_CAMPAIGNS_FIRST:
			campaignRdo.setChecked(true);
			break;
		case Consts.SEQUENCE_TYPE_PASS_FIRST:
			passRdo.setChecked(true);
			break;
		}
		
		campaignRdo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the button that became checked saves its value; the unchecked callback this
				// causes on the other button does nothing.
				if (isChecked) {
					passRdo.setChecked(false);
					PrefManager.getInstance(SequenceActivity.this).put("sequenceSetting", Consts.SEQUENCE_TYPE_CAMPAIGNS_FIRST, true);
				}
			}
		});
		
		passRdo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					campaignRdo.setChecked(false);
					PrefManager.getInstance(SequenceActivity.this).put("sequenceSetting", Consts.SEQUENCE_TYPE_PASS_FIRST, true);
				}
			}
		});
		
		// The whole row is clickable, and checking its radio button runs the listener above, which
		// saves the choice.
		campaignFirstBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				campaignRdo.setChecked(true);
			}
		});
		passFirstBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				passRdo.setChecked(true);
			}
		});
	}
}
