/*
 * Shows and edits the home-screen widget settings: the update period, what a tap on the widget
 * does, and its transparency. All three live in the "update" preferences file. Each change is
 * committed there at once and also broadcast under one of the action strings below, with the new
 * value as an extra. The rows and slider are only wired up when at least one of three widget
 * preference files reports a placed widget. That check is made once in onCreate, before initView
 * builds the screen.
 */
package com.obbelix.narweather.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obbelix.narweather.R;

public class WidgetSettingAct extends Activity implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Broadcast actions sent whenever the user picks a new update period, click behaviour or
     * transparency.
     */
    public static final String WIDGET_SETTING_UPDATE_PERIOD = "widget_setting_update_period";
    public static final String WIDGET_SETTING_UPDATE_CLICK = "widget_setting_update_widget_click";
    public static final String WIDGET_SETTING_UPDATE_TRANSPARENT = "widget_setting_update_transparent";
    private TextView autoUpdate_title;
    private TextView autoUpdate_content;
    private TextView widgetClick_title;
    private TextView widgetClick_content;
    private TextView transparent_title;
    private TextView transparent_num;
    private RelativeLayout autoUpdate;
    private RelativeLayout widgetClick;
    private SeekBar seekBar;

    /**
     * Set once in onCreate from isHasWidget; initView reads it to decide whether the controls
     * respond.
     */
    boolean hasWidget = false;


    public String TO_ENTER_APP = "enter_app";
    public String TO_REMINDER_ACT = "reminder_act";
    public String TO_CLOCK_ACT = "to_clock";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(this, R.layout.act_widget_setting, null);
        Window window = getWindow();
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setFlags(flag, flag);
        setContentView(view);
        // Must be computed before initView, which branches on it.
        hasWidget = isHasWidget();
        Log.i("widget", "onCreate: " + hasWidget);
        initView();
    }

    private boolean isHasWidget() {
        // Each of the three preference files holds its own "has_widget" flag, which defaults to
        // false when absent; the result is true if any one of them is set.
        SharedPreferences spB = getSharedPreferences("app_widgetB", Context.MODE_PRIVATE);
        SharedPreferences spE = getSharedPreferences("app_widgetE", Context.MODE_PRIVATE);
        SharedPreferences spG = getSharedPreferences("app_widgetG", Context.MODE_PRIVATE);
        boolean has_widgetB = spB.getBoolean("has_widget", false);
        boolean has_widgetE = spE.getBoolean("has_widget", false);
        boolean has_widgetG = spG.getBoolean("has_widget", false);
        Log.i("widget", "isHasWidget: " + has_widgetB + " " + has_widgetE + " " + has_widgetG);
        return has_widgetB || has_widgetE || has_widgetG;

    }


    private void initView() {
        SharedPreferences sp = getSharedPreferences("update", Context.MODE_PRIVATE);
        findViewById(R.id.tag_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText("桌面小部件");
        autoUpdate_title = (TextView) findViewById(R.id.title1);
        widgetClick_title = (TextView) findViewById(R.id.title2);
        transparent_title = (TextView) findViewById(R.id.title3);
        autoUpdate = (RelativeLayout) findViewById(R.id.layout1);
        widgetClick = (RelativeLayout) findViewById(R.id.layout2);

        autoUpdate_content = (TextView) findViewById(R.id.content1);
        widgetClick_content = (TextView) findViewById(R.id.content2);
        transparent_num = (TextView) findViewById(R.id.content3);

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        TextView no_widget_title = (TextView) findViewById(R.id.no_widget_title);
        TextView setting_desc = (TextView) findViewById(R.id.act_widget_setting_des);


        // The period is stored as a count of hours; any value other than 1 or 2 is displayed as
        // every 3 hours.
        long update_period = sp.getLong("update_period", 1);
        String update_widget = sp.getString("widget_click", "popup_reminder");

        if (update_period == 1) {
            autoUpdate_content.setText("1小时1次");
        } else if (update_period == 2) {
            autoUpdate_content.setText("2小时1次");
        } else {
            autoUpdate_content.setText("3小时1次");
        }

        // Any stored click value other than "popup_reminder" is shown as opening the app.
        if (update_widget.equals("popup_reminder")) {
            widgetClick_content.setText("弹出提醒窗");
        } else {
            widgetClick_content.setText("进入App");
        }

        int transparent = sp.getInt("transparent", 0);
        // The slider is set before its listener is attached below, so restoring the saved value
        // neither rewrites the preference nor sends a broadcast.
        seekBar.setProgress(transparent);
        transparent_num.setText(transparent + "%");

        // Without a widget, the rows get no click listeners and grey text, so neither popup menu
        // can be opened, and the slider gets no listener.
        if (hasWidget) {
            autoUpdate.setOnClickListener(this);
            widgetClick.setOnClickListener(this);
            seekBar.setOnSeekBarChangeListener(this);
            autoUpdate.setClickable(true);
            widgetClick.setClickable(true);
            autoUpdate_title.setTextColor(getResources().getColor(R.color.i_remind_list_select_title_color));
            autoUpdate_content.setTextColor(getResources().getColor(R.color.i_remind_list_select_content_color));
            widgetClick_title.setTextColor(getResources().getColor(R.color.i_remind_list_select_title_color));
            widgetClick_content.setTextColor(getResources().getColor(R.color.i_remind_list_select_content_color));
            no_widget_title.setVisibility(View.GONE);
            setting_desc.setText(R.string.act_widget_setting_title_widget_desc);
        } else {
            autoUpdate.setOnClickListener(null);
            widgetClick.setOnClickListener(null);
            autoUpdate_title.setTextColor(Color.parseColor("#c6c6c6"));
            autoUpdate_content.setTextColor(Color.parseColor("#dcdcdc"));
            widgetClick_content.setTextColor(Color.parseColor("#dcdcdc"));
            widgetClick_title.setTextColor(Color.parseColor("#c6c6c6"));
            no_widget_title.setVisibility(View.VISIBLE);
            setting_desc.setText(R.string.act_widget_setting_title_no_widget_desc);
        }


    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Both intents are built on each call, but only the one matching the chosen item is sent.
        Intent updateIntent = new Intent(WIDGET_SETTING_UPDATE_PERIOD);
        Intent clickIntent = new Intent(WIDGET_SETTING_UPDATE_CLICK);
        SharedPreferences sp = getSharedPreferences("update", Context.MODE_PRIVATE);
        switch (item.getItemId()) {
            case R.id.auto_update_one:
                // The preference keeps the hour count, while the broadcast carries milliseconds:
                // 1000 * 60 * 60 is 3,600,000 ms for one hour. The two- and three-hour items send
                // 7,200,000 and 10,800,000.
                sp.edit().putLong("update_period", 1L).commit();
                autoUpdate_content.setText("1小时1次");
                updateIntent.putExtra("update_period", 1000 * 60 * 60L);
                sendBroadcast(updateIntent);
                Log.i("update", "onMenuItemClick: fadf");
                break;

            case R.id.auto_update_two:
                sp.edit().putLong("update_period", 2L).commit();
                autoUpdate_content.setText("2小时1次");
                updateIntent.putExtra("update_period", 1000 * 60 * 60 * 2L);
                sendBroadcast(updateIntent);
                break;

            case R.id.auto_update_three:
                sp.edit().putLong("update_period", 3L).commit();
                autoUpdate_content.setText("3小时1次");
                updateIntent.putExtra("update_period", 1000 * 60 * 60 * 3L);
                sendBroadcast(updateIntent);

                break;

            case R.id.popup_reminder:
                // The tap choice is saved and broadcast under the same "widget_click" key with the
                // same string value.
                sp.edit().putString("widget_click", "popup_reminder").commit();
                widgetClick_content.setText("弹出提醒窗");
                clickIntent.putExtra("widget_click", "popup_reminder");
                Log.i("cacaca", "onMenuItemClick: zhixing");
                sendBroadcast(clickIntent);
                break;

            case R.id.enter_app:
                sp.edit().putString("widget_click", "enter_app").commit();
                widgetClick_content.setText("进入App");
                clickIntent.putExtra("widget_click", "enter_app");
                sendBroadcast(clickIntent);
                break;

            default:
                break;
        }
        // Returning false reports the item as not handled; the choice has already been saved,
        // shown and broadcast above.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout1:
                // Each row opens its own popup anchored to its title, and onMenuItemClick in this
                // activity handles whichever item is chosen.
                PopupMenu popup1 = new PopupMenu(this, autoUpdate_title);
                MenuInflater menuInflater = popup1.getMenuInflater();
                menuInflater.inflate(R.menu.setting_menu, popup1.getMenu());
                popup1.setOnMenuItemClickListener(this);
                popup1.show();
                break;

            case R.id.layout2:
                PopupMenu popup2 = new PopupMenu(this, widgetClick_title);
                MenuInflater inflater = this.getMenuInflater();
                inflater.inflate(R.menu.widget_click_menu, popup2.getMenu());
                popup2.setOnMenuItemClickListener(this);
                popup2.show();
                break;

            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs on every progress step, so dragging commits the preference and sends a broadcast
        // for each intermediate value; progress 40, for example, is shown as "40%" and sent as the
        // "transparent" extra.
        getSharedPreferences("update", Context.MODE_PRIVATE).edit().putInt("transparent", progress).commit();
        transparent_num.setText(progress + "%");
        Intent transparentIntent = new Intent(WIDGET_SETTING_UPDATE_TRANSPARENT);
        transparentIntent.putExtra("transparent", progress);
        sendBroadcast(transparentIntent);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
