/*
 * Builds the About screen from its layout and handles taps on three of its rows. Tapping the first
 * row opens a web page through a VIEW intent. Tapping the second row starts an update check
 * through UMengUpdateUtils and shows a toast. Tapping the third row opens UserAgreementAct. Each
 * resume repaints the root white and writes the app version label.
 */
package com.obbelix.narweather.act.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelix.narweather.R;
import com.obbelix.narweather.act.UserAgreementAct;
import com.obbelix.narweather.utils.MUtils;
import com.obbelix.narweather.utils.UMengUpdateUtils;

public class AboutUsFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Relies on setMainActivity having set mActivity before the view is created.
		mRootView = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.i_about_layout, null);
		// Must run before the title is set, because setToolbar is what assigns mTitleTextView.
		setToolbar(mRootView);

		mTitleTextView.setText(R.string.about_title);

		TextView copyright = (TextView) mRootView.findViewById(R.id.copyright);
		MUtils.setTypeface(mActivity, copyright, MUtils.TYPE_FACE_2);

		mRootView.findViewById(R.id.weibo).setOnClickListener(this);
		mRootView.findViewById(R.id.update).setOnClickListener(this);
		mRootView.findViewById(R.id.agreement).setOnClickListener(this);

		return mRootView;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.weibo:
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse("http://weibo.example/sample_account");
			intent.setData(content_url);
			startActivity(intent);
			break;
		case R.id.update:
			new UMengUpdateUtils(mActivity).check(true);
			Toast.makeText(mActivity, mActivity.getString(R.string.i_about_update_checking), Toast.LENGTH_SHORT).show();
			break;
		case R.id.agreement:
			mActivity.startActivity(new Intent(mActivity, UserAgreementAct.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resetting the field as well as the view makes later setRootViewBackgroundColor calls
		// compare and animate from white.
		mBackgroundColor = Color.WHITE;
		mRootView.setBackgroundColor(mBackgroundColor);

		String version = MUtils.getVersionName(getActivity());
		((TextView) mRootView.findViewById(R.id.version)).setText("V" + version);
		MUtils.setTypeface(mActivity, (TextView) mRootView.findViewById(R.id.version), MUtils.TYPE_FACE_2);
	}

}
