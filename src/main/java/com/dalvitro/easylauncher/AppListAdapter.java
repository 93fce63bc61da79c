/*
 * Shows installed apps as list rows, each with the app's label and icon loaded through the
 * PackageManager of the given context. Tapping a row launches that app and then sends the local
 * broadcast "stop.chat.head", which ChatHeadService's onNotice receiver handles by removing its
 * overlays and stopping itself.
 */
package com.dalvitro.easylauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppListAdapter extends BaseAdapter {
	private List<ApplicationInfo> appsList;
	private Context mContext;

	public AppListAdapter(List<ApplicationInfo> appsList, Context context) {
		this.appsList = appsList;
		this.mContext = context;
	}

	public int getCount() {
		// The list must be non-null; its size is the number of rows, so an empty list shows
		// nothing.
		return this.appsList.size();
	}

	public Object getItem(int position) {
		return appsList.get(position);
	}

	public long getItemId(int position) {
		// Row ids are positions, so an id is valid only for the list as it stands.
		return position;
	}

	public View getView(final int position, View v, android.view.ViewGroup vg) {
		// A new row is inflated on every call and the recycled view v is not reused; with a null
		// parent the row is not attached here.
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.apps_list_item, null);
		TextView appName = view.findViewById(R.id.appName);
		CharSequence title = ((ApplicationInfo) getItem(position))
				.loadLabel(mContext.getPackageManager());
		appName.setText(title);
		Drawable icon = ((ApplicationInfo) getItem(position))
				.loadIcon(mContext.getPackageManager());
		ImageView appIcon = view.findViewById(R.id.app_icon);
		appIcon.setImageDrawable(icon);
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View view) {
				ApplicationInfo info = (ApplicationInfo) getItem(position);
				// The app is started only when its package has a launch intent; otherwise nothing
				// is launched, but the broadcast below is still sent.
				if (info.packageName != null
						&& mContext.getPackageManager()
								.getLaunchIntentForPackage(info.packageName) != null) {
					mContext.startActivity(mContext.getPackageManager()
							.getLaunchIntentForPackage(info.packageName));
				}
				
				Intent stopchathead = new Intent("stop.chat.head");
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(
						stopchathead);
			}
		};
		view.setOnClickListener(listener);
		return view;
	}
}
