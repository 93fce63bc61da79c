/*
 * Keeps floating overlay windows over other apps through WindowManager: a chat head image, clear
 * and close buttons, a PaintView, and a list of installed apps sorted by label. Each
 * onStartCommand registers two local receivers, removes the overlays of an earlier start if the
 * service is still running, builds and adds new views, and fills the list through getPackages and
 * setAdapter. Dragging the chat head moves all five windows by the same finger offset. Tapping the
 * chat head or the close button, or the "stop.chat.head" broadcast, stops the service, while
 * "remove.views" only takes down overlays. The views and counters are static, so a later start and
 * the static setAdapter reach the same instances.
 */
package com.dalvitro.easylauncher;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvitro.easylauncher.ui.PaintView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatHeadService extends Service {
	/**
	 * Each onStartCommand replaces these with new instances, after the old windows have been
	 * removed.
	 */
	public static ImageView chatHead;
	public static ImageView clear;
	public static ImageView close;
	public static ImageView chatImage;
	public static String contactJid;
	public static String messageText;
	/**
	 * startCount rises once per onStartCommand through handleCommand and is never reset;
	 * destroyCount rises when onDestroy finds chatHead set and goes back to 0 on each start.
	 */
	public static int startCount = 0;
	public static int destroyCount = 0;

	public static PaintView paintView;
	/**
	 * Null until the first onStartCommand runs, so calling setAdapter before then throws a
	 * NullPointerException.
	 */
	private static ListView appListView;
	private WindowManager windowManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Handles "stop.chat.head", which AppListAdapter sends after a row tap: it removes every
	 * overlay but the chat head and stops the service, whose onDestroy then removes the chat head.
	 */
	private BroadcastReceiver onNotice = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			removeCompleteView();
			stopSelf();
		}
	};
	/**
	 * Handles "remove.views": the same overlays go away, but the service and the chat head stay,
	 * and the next drag of the chat head adds them back.
	 */
	private BroadcastReceiver removeViews = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			removeCompleteView();
		}
	};

	protected void handleCommand(Intent intent) {
		startCount++;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Unregistering first keeps a repeated start from registering the same receiver twice;
		// LocalBroadcastManager ignores an unregister call for a receiver that is not registered.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(removeViews);
		IntentFilter iff = new IntentFilter("stop.chat.head");
		LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, iff);

		IntentFilter removeViewsIntent = new IntentFilter("remove.views");
		LocalBroadcastManager.getInstance(this).registerReceiver(removeViews,
				removeViewsIntent);
		handleCommand(intent);

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		// Every overlay uses TYPE_PHONE with FLAG_NOT_FOCUSABLE, so it floats over other apps
		// without taking key focus, and TRANSLUCENT keeps transparent pixels see-through.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = getResources().getDimensionPixelSize(R.dimen.chat_head_x);
		params.y = getResources().getDimensionPixelSize(R.dimen.chat_head_y);

		final WindowManager.LayoutParams clearButtonParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		// With CENTER_HORIZONTAL, x shifts the window from the horizontal center of the screen
		// rather than from its left edge.
		clearButtonParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		clearButtonParams.x = getResources().getDimensionPixelSize(
				R.dimen.clear_button_x);
		clearButtonParams.y = getResources().getDimensionPixelSize(
				R.dimen.clear_button_y);

		final WindowManager.LayoutParams closeButtonParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		closeButtonParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		closeButtonParams.x = getResources().getDimensionPixelSize(
				R.dimen.close_button_x);
		closeButtonParams.y = getResources().getDimensionPixelSize(
				R.dimen.close_button_y);
		// A start while the service runs (no onDestroy since the last start) takes down the
		// earlier overlays before new ones are added.
		if (startCount > 0 && destroyCount == 0 && chatHead != null) {
			removeAllViews();
		}
		// onDestroy increments destroyCount whenever chatHead is set; it is reset on each start.
		destroyCount = 0;

		chatHead = new ImageView(this);
		clear = new ImageView(this);
		clear.setImageResource(R.drawable.delete);
		close = new ImageView(this);
		close.setImageResource(R.drawable.close);

		LayoutInflater inflater = (LayoutInflater) getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.chathead_service, null);
		chatImage = v.findViewById(R.id.imageView1);
		chatImage.setImageResource(R.drawable.logo);
		// Render the inflated layout into a bitmap used as the chat head image
		v.setDrawingCacheEnabled(true);
		// UNSPECIFIED specs let the layout take its natural size, and that measured size sets the
		// layout bounds and so the size of the cached bitmap.
		v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		v.buildDrawingCache(true);
		Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false); // clear drawing cache
		chatHead.setImageBitmap(b);

		paintView = new PaintView(this);

		windowManager.addView(chatHead, params);
		windowManager.addView(clear, clearButtonParams);
		windowManager.addView(close, closeButtonParams);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				paintView.clearCanvas();
			}
		});
		// Removes the overlays, stops the DestroyChatHeads service, then stops this one; onDestroy
		// removes the chat head that removeCompleteView leaves in place.
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCompleteView();
				stopService(new Intent(ChatHeadService.this,
						DestroyChatHeads.class));
				stopSelf();

			}
		});

		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				paintView.clearCanvas();

			}
		});

		// The paint view and the list use fixed pixel sizes from dimension resources, not
		// WRAP_CONTENT.
		final WindowManager.LayoutParams paintViewParams = new WindowManager.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.paint_view_width),
				getResources().getDimensionPixelSize(R.dimen.paint_view_height),
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		paintViewParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		paintViewParams.x = getResources().getDimensionPixelSize(
				R.dimen.paint_view_x);
		paintViewParams.y = getResources().getDimensionPixelSize(
				R.dimen.paint_view_y);
		windowManager.addView(paintView, paintViewParams);

		appListView = new ListView(this);
		final WindowManager.LayoutParams appListViewParams = new WindowManager.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.list_view_width),
				getResources().getDimensionPixelSize(R.dimen.list_view_height),
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		appListViewParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		appListViewParams.x = getResources().getDimensionPixelSize(
				R.dimen.list_view_x);
		appListViewParams.y = getResources().getDimensionPixelSize(
				R.dimen.list_view_y);
		windowManager.addView(appListView, appListViewParams);
		appListView
				.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
					final View view, int position, long id) {
				// Looks the app up in the current adapter; when it has a launch intent, the
				// overlays are removed before the app starts, but the service keeps running;
				// without one, the tap does nothing.
				ApplicationInfo info = (ApplicationInfo) appListView
						.getAdapter().getItem(position);
				if (info.packageName != null
						&& getPackageManager().getLaunchIntentForPackage(
								info.packageName) != null) {
					removeCompleteView();
					startActivity(getPackageManager()
							.getLaunchIntentForPackage(info.packageName));

				}
			}
		});
		appListView.bringToFront();

		// Must run after appListView is created, because it may call setAdapter; with exactly one
		// installed app it starts that app instead of filling the list.
		getPackages(this);
		chatHead.setOnTouchListener(new View.OnTouchListener() {
			// These fields keep the positions of all five windows and the raw touch point as of
			// ACTION_DOWN; each later event places a window at its start position plus the
			// finger's offset.
			private int initialChatHeadX;
			private int initialChatHeadY;

			private int initialListViewX;
			private int initialListViewY;

			private int initialPaintViewX;
			private int initialPaintViewY;

			private int initialClearViewX;
			private int initialClearViewY;

			private int initialCloseViewX;
			private int initialCloseViewY;

			private float initialTouchX;
			private float initialTouchY;

			// Returning false lets the chat head's own click handling see the events too, so a tap
			// without dragging still reaches the click listener below; the release of a drag is
			// consumed here, so it is no click.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Positions are taken at the press so offsets are measured from where the drag
					// began and do not add up over events.
					initialChatHeadX = params.x;
					initialChatHeadY = params.y;

					initialListViewX = appListViewParams.x;
					initialListViewY = appListViewParams.y;

					initialPaintViewX = paintViewParams.x;
					initialPaintViewY = paintViewParams.y;

					initialClearViewX = clearButtonParams.x;
					initialClearViewY = clearButtonParams.y;

					initialCloseViewX = closeButtonParams.x;
					initialCloseViewY = closeButtonParams.y;

					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					return false;

				case MotionEvent.ACTION_UP:
					// The release stops DestroyChatHeads whether or not the finger moved.
					stopService(new Intent(ChatHeadService.this,
							DestroyChatHeads.class));

					// Example: pressed at raw (100, 200) with params.x 50 and released at (130,
					// 260), params.x becomes 80 and params.y grows by 60; only ACTION_MOVE calls
					// updateViewLayout.
					params.x = initialChatHeadX
							+ (int) (event.getRawX() - initialTouchX);
					params.y = initialChatHeadY
							+ (int) (event.getRawY() - initialTouchY);

					appListViewParams.x = initialListViewX
							+ (int) (event.getRawX() - initialTouchX);
					appListViewParams.y = initialListViewY
							+ (int) (event.getRawY() - initialTouchY);

					paintViewParams.x = initialPaintViewX
							+ (int) (event.getRawX() - initialTouchX);
					paintViewParams.y = initialPaintViewY
							+ (int) (event.getRawY() - initialTouchY);

					clearButtonParams.x = initialClearViewX
							+ (int) (event.getRawX() - initialTouchX);
					clearButtonParams.y = initialClearViewY
							+ (int) (event.getRawY() - initialTouchY);

					closeButtonParams.x = initialCloseViewX
							+ (int) (event.getRawX() - initialTouchX);
					closeButtonParams.y = initialCloseViewY
							+ (int) (event.getRawY() - initialTouchY);

					String msg = "ACTION_UP" + " : X=" + params.x + "  Y="
							+ params.y;
					// Releasing the chat head inside this area stops the service
					for (int i = 400; i <= 600; i++) {
						// The nested loops match only when x lies in 400..600 and y in 1400..1600,
						// both inclusive: x 500 with y 1500 shows the toast and stops the service,
						// while x 399 matches nothing.
						if (params.x == i) {
							for (int j = 1400; j <= 1600; j++) {
								if (params.y == j) {
									Toast.makeText(getApplicationContext(),
											msg, Toast.LENGTH_SHORT).show();
									stopSelf();

									return false;
								}

							}
						}
					}
					// Example: with a slop of 8 px, a release 5 px right and 3 px down from the
					// press returns false, so the click listener still gets the tap.
					int slop = ViewConfiguration.get(ChatHeadService.this).getScaledTouchSlop();
					return Math.abs(event.getRawX() - initialTouchX) > slop
							|| Math.abs(event.getRawY() - initialTouchY) > slop;

				case MotionEvent.ACTION_MOVE:
					// The same offset goes to all five windows, so they keep their layout relative
					// to the chat head while dragging.
					params.x = initialChatHeadX
							+ (int) (event.getRawX() - initialTouchX);
					params.y = initialChatHeadY
							+ (int) (event.getRawY() - initialTouchY);

					paintViewParams.x = initialPaintViewX
							+ (int) (event.getRawX() - initialTouchX);
					paintViewParams.y = initialPaintViewY
							+ (int) (event.getRawY() - initialTouchY);

					appListViewParams.x = initialListViewX
							+ (int) (event.getRawX() - initialTouchX);
					appListViewParams.y = initialListViewY
							+ (int) (event.getRawY() - initialTouchY);

					clearButtonParams.x = initialClearViewX
							+ (int) (event.getRawX() - initialTouchX);
					clearButtonParams.y = initialClearViewY
							+ (int) (event.getRawY() - initialTouchY);

					closeButtonParams.x = initialCloseViewX
							+ (int) (event.getRawX() - initialTouchX);
					closeButtonParams.y = initialCloseViewY
							+ (int) (event.getRawY() - initialTouchY);

					windowManager.updateViewLayout(chatHead, params);
					// A window that is not shown, such as one taken down by "remove.views", is
					// added back with its new position; a shown one is only moved.
					if (!paintView.isShown()) {
						windowManager.addView(paintView, paintViewParams);
					} else {
						windowManager
								.updateViewLayout(paintView, paintViewParams);
					}
					if (!appListView.isShown()) {
						windowManager
								.addView(appListView, appListViewParams);
					} else {
						windowManager.updateViewLayout(appListView,
								appListViewParams);
					}
					if (!clear.isShown()) {
						windowManager.addView(clear, clearButtonParams);
					} else {
						windowManager
								.updateViewLayout(clear, clearButtonParams);
					}
					if (!close.isShown()) {
						windowManager.addView(close, closeButtonParams);
					} else {
						windowManager.updateViewLayout(close,
								closeButtonParams);
					}
					break;
				}
				// ACTION_MOVE and any other action end here with false.
				return false;
			}
		});

		// Fires for a tap that did not move past the touch slop; it stops this service and
		// DestroyChatHeads.
		chatHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("debug", "LONG CLICK!");
				stopSelf();
				stopService(new Intent(ChatHeadService.this,
						DestroyChatHeads.class));

			}
		});
		// START_STICKY lets the system recreate the service after it is killed, possibly with a
		// null intent; handleCommand does not read the intent, so a null one causes no error.
		return START_STICKY;

	}

	public static void setAdapter(BaseAdapter adapter) {

		appListView.setAdapter(adapter);
	}

	/**
	 * Scales the source into a 200 by 200 ARGB bitmap clipped to a circle centered at (99.5, 99.5)
	 * with radius 100; pixels outside the disc stay transparent.
	 */
	public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
		int targetWidth = 200;
		int targetHeight = 200;
		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(targetBitmap);
		Path path = new Path();
		path.addCircle(((float) targetWidth - 1) / 2,
				((float) targetHeight - 1) / 2,
				(Math.min(((float) targetWidth), ((float) targetHeight)) / 2),
				Path.Direction.CCW);

		canvas.clipPath(path);
		canvas.drawBitmap(scaleBitmapImage, new Rect(0, 0, scaleBitmapImage.getWidth(),
				scaleBitmapImage.getHeight()), new Rect(0, 0, targetWidth,
				targetHeight), null);
		return targetBitmap;
	}

	public void onDestroy() {

		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(removeViews);
		if (chatHead != null) {
			// A nonzero destroyCount tells the next onStartCommand that the views are already
			// gone, so it skips removeAllViews.
			destroyCount++;
			removeAllViews();
		}

	}

	public void onResume() {
		IntentFilter iff = new IntentFilter("stop.chat.head");
		LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, iff);

	}

	/**
	 * WindowManager.removeView requires each view to be currently attached, so only views that
	 * are shown are removed.
	 */
	private void removeCompleteView() {
		// The chat head stays attached so the user can still drag it, and dragging adds the other
		// windows back.
		removeView(clear);
		removeView(close);

		removeChatHeadView();
		removePaintView();
		removeBackgroundView();
		removeListView();
	}

	private void removeChatHeadView() {
	}

	private void removePaintView() {
		removeView(paintView);
	}

	private void removeBackgroundView() {

	}

	private void removeListView() {
		removeView(appListView);
	}

	/**
	 * Used on a restart and in onDestroy; unlike removeCompleteView, it also removes the chat
	 * head.
	 */
	private void removeAllViews() {
		removeCompleteView();
		removeView(chatHead);
	}

	private void removeView(View view) {
		// A view removed from its window is no longer shown, so a second call on the same view
		// does nothing.
		if (view.isShown()) {
			windowManager.removeView(view);
		}
	}

	public void getPackages(Context context) {
		PackageManager pm = getPackageManager();
		// The list holds every installed application, including ones with no launch activity,
		// which the tap handlers ignore.
		final List<ApplicationInfo> packages = pm
				.getInstalledApplications(PackageManager.GET_META_DATA);

		// Sorts by display label, ignoring case, so "camera" comes before "Clock"; each comparison
		// loads both labels from the PackageManager again.
		Collections.sort(packages, new Comparator<ApplicationInfo>() {
			public int compare(ApplicationInfo s1, ApplicationInfo s2) {
				CharSequence firstLabel = s1.loadLabel(getPackageManager());
				CharSequence secondLabel = s2.loadLabel(getPackageManager());
				return firstLabel.toString().compareToIgnoreCase(secondLabel.toString());
			}
		});

		// With exactly one app it launches that app and gives the list no adapter; with none or
		// several, the list gets an adapter, which is empty when there are none.
		if (packages.size() == 1) {
			ApplicationInfo info = packages.get(0);
			if (info.packageName != null
					&& pm.getLaunchIntentForPackage(info.packageName) != null) {
				startActivity(pm.getLaunchIntentForPackage(info.packageName));
			}
		} else {
			// The adapter uses the passed context to load labels and icons and to start apps from
			// row taps.
			AppListAdapter adapter = new AppListAdapter(packages, context);
			setAdapter(adapter);
		}
	}
}
