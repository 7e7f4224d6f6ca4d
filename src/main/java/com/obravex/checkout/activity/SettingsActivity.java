/*
 * Shows the settings screen: the stored account and store names, the sequence preference, a sound
 * toggle and the app version, read from PrefManager and the package manager. Each row is wired to
 * a SysManager navigation or action call. initUi does all lookups, reads and listener setup, and
 * it runs in onCreate and again in every onResume. Because of that, values changed on another
 * screen, such as the account or sequence screen, are shown again when the user comes back. The
 * record row forwards the "passes" extra that the launching intent carried.
 */
package com.obravex.checkout.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obravex.checkout.Consts;
import com.obravex.checkout.R;
import com.obravex.checkout.manager.PrefManager;
import com.obravex.checkout.manager.SysManager;
import com.obravex.checkout.utils.LogUtil;

import java.util.List;

public class SettingsActivity extends BaseActivity {

    private TextView accountText;
    private TextView storeNumberText;
    private LinearLayout accountBtn;
    private LinearLayout sequenceBtn;
    private TextView sequenceText;
    private SwitchCompat soundSwitchBtn;
    private LinearLayout versionBtn;
    private TextView versionText;
    private LinearLayout contactUsBtn;
    private LinearLayout recordBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUi, because every findViewById inside it would
        // otherwise return null and the first setText would throw.
        setContentView(R.layout.activity_settings);

        initUi();
        initToolbarWithBack();
        setTitle(R.string.settings);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading preferences here refreshes the texts after a return from another settings
        // screen. Setting listeners again replaces the earlier ones on the same views instead of
        // adding more.
        initUi();
    }

    private void initUi() {
        // account section
        accountText = findViewById(R.id.accountText);
        // Missing account or store values show as empty text rather than failing.
        accountText.setText(PrefManager.getInstance(this).getString("scannerAccount", ""));
        storeNumberText = findViewById(R.id.storeNumberText);
        storeNumberText.setText(PrefManager.getInstance(this).getString("accountStoreName", ""));
        accountBtn = findViewById(R.id.accountBtn);
        accountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SysManager.gotoAccountActivity(SettingsActivity.this);
            }
        });

        // sequence section
        sequenceBtn = findViewById(R.id.sequenceBtn);
        sequenceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SysManager.gotoSequenceActivity(SettingsActivity.this);
            }
        });
        sequenceText = findViewById(R.id.sequenceText);
        // A missing preference counts as campaigns first. Any other value than the two sequence
        // types leaves the text as laid out.
        final int sequenceSetting = PrefManager.getInstance(this).getInt("sequenceSetting", Consts.SEQUENCE_TYPE_CAMPAIGNS_FIRST);
        switch (sequenceSetting) {
            case Consts.SEQUENCE_TYPE_CAMPAIGNS_FIRST:
                sequenceText.setText(R.string.display_campaigns_first);
                break;
            case Consts.SEQUENCE_TYPE_PASS_FIRST:
                sequenceText.setText(R.string.read_pass_first);
                break;
        }

        // sound section
        soundSwitchBtn = findViewById(R.id.soundSwitchBtn);
        // Sound counts as on when the preference is unset. On the first pass setChecked runs
        // before any listener exists, so the initial state is not written back to preferences.
        soundSwitchBtn.setChecked(PrefManager.getInstance(this).getBoolean("soundSetting", true));
        soundSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.d("onCheckedChanged > " + isChecked);
                // Each toggle is saved at once, so no separate save step is needed when leaving
                // the screen.
                PrefManager.getInstance(SettingsActivity.this).put("soundSetting", isChecked, true);
            }
        });

        // versionBtn section
        versionBtn = findViewById(R.id.versionBtn);
        versionText = findViewById(R.id.versionText);
        // The version name comes from this app's own package info with no extra flags. If the
        // lookup fails, the text keeps its layout value and only the stack trace is printed.
        try {
            versionText.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SysManager.gotoPlayStore(SettingsActivity.this);
            }
        });

        // contact section
        contactUsBtn = findViewById(R.id.contactUsBtn);
        contactUsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SysManager.contactUs(SettingsActivity.this);
            }
        });

        // record section
        recordBtn = findViewById(R.id.recordBtn);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra is read at click time from the intent that started this screen. If the
                // starter supplied no "passes" extra, null is passed on as is.
                List passes = (List) getIntent().getSerializableExtra("passes");
                SysManager.gotoPassRecord(SettingsActivity.this, passes);
            }
        });
    }

}
