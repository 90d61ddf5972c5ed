/*
 * Settings screen that reads the login method, reviser index, channel, 5G flag and information
 * flag from its starting intent, fills a picker with channels, and answers clicks on its buttons.
 * The admin, operator and select buttons put their choice on the starting intent, hand it to
 * setResult and finish, while close finishes without calling setResult. The wireless channel panel
 * opens only for LOGIN_METHOD 101 with reviser_index 101. The image count buttons change
 * MainActivity.maxHistorySize directly, and the information switch writes a shared preference
 * flag.
 */
package com.mimero.dumanscanner_android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.annotation.SettingActivityHolder;
import app.frame.process.AppPrefs;

import java.util.ArrayList;

public class SettingActivity extends Activity implements View.OnClickListener {

    public LoopView channelLoopView;
    public TextView adminButton;
    public TextView operatorButton;
    public TextView closeButton;
    public TextView selectButton;
    public TextView imageCountText;
    public TextView imageCountAddButton;
    public TextView imageCountMinusButton;
    public Switch informationSwitch;
    /**
     * Channel value sent back by the select button; it starts at 1 and is not reassigned anywhere
     * in this class.
     */
    public int resultChannel = 1;
    public ArrayList<String> channelList;
    public LinearLayout wirelessChannelToggle;
    public LinearLayout wirelessChannelLayout;
    public LinearLayout settingTopLayout;
    public LinearLayout userControlLayout;
    /**
     * True while the channel panel stands in place of the top and user control layouts; each
     * permitted toggle click flips it.
     */
    public boolean channelPanelShown;

    public int loginMethod;
    public int reviserIndex;

    public boolean is5g;
    public int selectedChannel;

    public SettingActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_setting);
        channelLoopView = findViewById(R.id.wireless_channel_loopview);

        Intent intent = this.getIntent();
        // Both default to -1, so without these extras the check in onClick keeps the channel panel
        // locked.
        loginMethod = intent.getIntExtra("LOGIN_METHOD", -1);
        reviserIndex = intent.getIntExtra("reviser_index", -1);
        selectedChannel = intent.getIntExtra("channel", 1);

        channelList = new ArrayList<String>();
        is5g = intent.getBooleanExtra("is5g", false);
        // Only the 5G case fills the list. Otherwise the picker gets an empty list and
        // selectedChannel keeps the raw extra.
        if (is5g) {
            channelList.add(new String("5G CHANNEL 40"));
            channelList.add(new String("5G CHANNEL 44"));
            channelList.add(new String("5G CHANNEL 48"));
            channelList.add(new String("5G CHANNEL 149"));
            channelList.add(new String("5G CHANNEL 153"));
            channelList.add(new String("5G CHANNEL 157"));
            channelList.add(new String("5G CHANNEL 161"));
            channelList.add(new String("5G CHANNEL 165"));
        }

        // map the 5G channel number to its 1-based position in the list
        if (is5g) {
            for (int i = 0; i < channelList.size(); i++) {
                // Example: channel 149 matches "5G CHANNEL 149" at index 3, so selectedChannel
                // becomes 4. With no match the loop ends and the raw channel number stays.
                if (channelList.get(i).endsWith(new StringBuilder("").append(selectedChannel).toString())) {
                    selectedChannel = i+1;
                    break;
                }
            }
        }

        channelLoopView.setListener(new SettingActivityHolder(this));
        channelLoopView.setItems(channelList);
        channelLoopView.setTextSize(18);
        channelLoopView.setCyclic(false);
        // selectedChannel now holds a 1-based position, and setInitPosition takes a 0-based index,
        // so position 4 selects index 3.
        channelLoopView.setInitChannel(is5g, selectedChannel);
        channelLoopView.setInitPosition(selectedChannel-1);

        settingTopLayout = findViewById(R.id.setting_top_lay);

        wirelessChannelToggle = findViewById(R.id.show_wireless_channel);
        wirelessChannelToggle.setOnClickListener(this);
        wirelessChannelLayout = findViewById(R.id.wireless_channel_ly);
        userControlLayout = findViewById(R.id.user_control_lay);

        adminButton = findViewById(R.id.setting_admin);
        adminButton.setOnClickListener(this);
        operatorButton = findViewById(R.id.setting_operator);
        operatorButton.setOnClickListener(this);
        closeButton = findViewById(R.id.setting_close);
        closeButton.setOnClickListener(this);
        selectButton = findViewById(R.id.setting_select);
        selectButton.setOnClickListener(this);

        imageCountText = findViewById(R.id.setting_image_count);
        imageCountMinusButton = findViewById(R.id.setting_image_count_minus);
        imageCountMinusButton.setOnClickListener(this);
        imageCountAddButton = findViewById(R.id.setting_image_count_add);
        imageCountAddButton.setOnClickListener(this);

        informationSwitch = findViewById(R.id.setting_information);
        informationSwitch.setChecked(intent.getBooleanExtra("information", false));
        informationSwitch.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        Bundle bundle = new Bundle();
        Toast toast;

        switch (view.getId()) {
            case R.id.setting_admin:
                // Reuses the starting intent, so its original extras go back along with
                // LOGIN_METHOD 101.
                intent = this.getIntent();
                intent.putExtra("LOGIN_METHOD", 101);
                this.setResult(RESULT_OK, intent);

                // Set after setResult, on the same intent object that was passed to it.
                intent.putExtra("channel", -1);
                finish();
                break;
            case R.id.setting_operator:
                intent = this.getIntent();
                intent.putExtra("LOGIN_METHOD", 102);
                this.setResult(RESULT_OK, intent);

                intent.putExtra("channel", -1);
                finish();
                break;
            case R.id.setting_close:
                finish();
                break;
            case R.id.setting_select:
                intent = this.getIntent();
                // resultChannel is sent back, not the selectedChannel read in onCreate.
                bundle.putInt("channel", resultChannel);
                intent.putExtras(bundle);
                this.setResult(RESULT_OK, intent);

                finish();
                break;
            case R.id.show_wireless_channel:
                // Only LOGIN_METHOD 101 together with reviser_index 101 may toggle the panel. Any
                // other pair shows a short toast centred on screen and leaves every layout as it
                // is.
                if (loginMethod == 101 && reviserIndex == 101) {
                    // Showing the panel hides the top and user control layouts, and hiding it
                    // shows them again.
                    if (channelPanelShown) {
                        wirelessChannelLayout.setVisibility(View.GONE);
                        settingTopLayout.setVisibility(View.VISIBLE);
                        userControlLayout.setVisibility(View.VISIBLE);
                    } else {
                        wirelessChannelLayout.setVisibility(View.VISIBLE);
                        settingTopLayout.setVisibility(View.GONE);
                        userControlLayout.setVisibility(View.GONE);
                    }
                    channelPanelShown = !channelPanelShown;
                } else {
                    toast = Toast.makeText(SettingActivity.this, "没有操作权限", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                break;
            case R.id.setting_information:
                // MainActivity shows or hides the information as stored here when Settings closes.
                AppPrefs.getInstance(null).setFlag("SHOW_INFORMATION", informationSwitch.isChecked());
                break;
            case R.id.setting_image_count_add:
                // Steps the shared history size up through 100, 200, 500 and 1000. Any other
                // value, 1000 included, wraps to 100, and the label always shows the new value.
                switch (MainActivity.maxHistorySize) {
                    case 100:
                        imageCountText.setText("200");
                        MainActivity.maxHistorySize = 200;
                        break;
                    case 200:
                        imageCountText.setText("500");
                        MainActivity.maxHistorySize = 500;
                        break;
                    case 500:
                        imageCountText.setText("1000");
                        MainActivity.maxHistorySize = 1000;
                        break;
                    default:
                        imageCountText.setText("100");
                        MainActivity.maxHistorySize = 100;
                }
                break;
            case R.id.setting_image_count_minus:
                // Steps down from 1000 to 500 to 200. 100 wraps to 1000, and any other value, 200
                // included, becomes 100.
                switch (MainActivity.maxHistorySize) {
                    case 1000:
                        imageCountText.setText("500");
                        MainActivity.maxHistorySize = 500;
                        break;
                    case 500:
                        imageCountText.setText("200");
                        MainActivity.maxHistorySize = 200;
                        break;
                    case 100:
                        imageCountText.setText("1000");
                        MainActivity.maxHistorySize = 1000;
                        break;
                    default:
                        imageCountText.setText("100");
                        MainActivity.maxHistorySize = 100;
                }
                break;
        }
    }
}
