/*
 * Shows the settings screen, where two rows open the reminder screen and the widget settings
 * screen as separate activities. onCreateView inflates the layout through mActivity and sets the
 * toolbar and title. initView then hides the setting_content frame and sends taps on both rows to
 * onClick.
 */
package com.obbelix.narweather.act.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obbelix.narweather.R;
import com.obbelix.narweather.act.ReminderAct;
import com.obbelix.narweather.act.WidgetSettingAct;

public class SettingFragment extends BaseFragment implements View.OnClickListener {
    private ReminderAct reminderAct;
    private FrameLayout contentFrame;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.fragment_setting, null);
        setToolbar(mRootView);

        mTitleTextView.setText(R.string.i_setting_title);

        initView();

        return mRootView;
    }

    private void initView() {
        RelativeLayout reminder = (RelativeLayout) mRootView.findViewById(R.id.layout1);
        RelativeLayout widget = (RelativeLayout) mRootView.findViewById(R.id.layout2);
        contentFrame = (FrameLayout) mRootView.findViewById(R.id.setting_content);

        // The embedded content frame stays hidden, because both rows open a separate activity
        // instead.
        contentFrame.setVisibility(View.GONE);
        reminder.setOnClickListener(this);
        widget.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each row id opens one activity; taps with any other id do nothing.
        switch (v.getId()) {
            case R.id.layout1:
                startActivity(new Intent(mActivity, ReminderAct.class));
                break;
            case R.id.layout2:
                startActivity(new Intent(mActivity, WidgetSettingAct.class));
                break;
        }
    }

}
