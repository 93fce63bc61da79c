/*
 * Drives ChatHeadService under Robolectric and checks what it puts in the window manager, which
 * activities and services it starts or stops, and how it reacts to touches, clicks and local
 * broadcasts. setUp clears the static LocalBroadcastManager instance and the static chat head so
 * no test sees another's state. Helpers install fake packages, start the service through a kept
 * controller, and read the window views and their layout params. Native graphics mode lets the
 * tests read real pixels from bitmaps and drawn views.
 */
package com.dalvitro.easylauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvitro.easylauncher.ui.ChatHeadView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatHeadServiceTest {
	private android.app.Application app;
	private ChatHeadService service;
	private ServiceController<ChatHeadService> controller;

	@Before
	public void setUp() throws Exception {
		// LocalBroadcastManager keeps one static instance; drop the receivers of earlier tests.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		// mInstance is private, so reflection must be allowed before it can be set to null.
		instance.setAccessible(true);
		instance.set(null, null);
		// Each test is a fresh process: no chat head of an earlier test's service is up.
		ChatHeadService.chatHead = null;
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Creates the service and delivers one start command with start id 1; the controller is kept
	 * so a test can send more commands or destroy the service.
	 */
	private ChatHeadService start(Intent intent) {
		controller = Robolectric.buildService(ChatHeadService.class, intent).create()
				.startCommand(0, 1);
		service = controller.get();
		return service;
	}

	/**
	 * Returns the views held by the shadow window manager, in the order it keeps them; the
	 * order-sensitive checks below rely on that order.
	 */
	private List<View> windows() {
		WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	/**
	 * Returns the first window that is a ListView, or null once the overlays are gone.
	 */
	private ListView list() {
		for (View v : windows()) {
			if (v instanceof ListView) {
				return (ListView) v;
			}
		}
		return null;
	}

	private static WindowManager.LayoutParams params(View v) {
		return (WindowManager.LayoutParams) v.getLayoutParams();
	}

	/**
	 * Every package gets a plain label, but only a launchable one gets a MAIN launcher activity
	 * named pkg + ".Main", so a non-launchable package resolves no launch intent.
	 */
	private void install(String pkg, String label, boolean launchable) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		if (launchable) {
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.packageName = pkg;
			ri.activityInfo.name = pkg + ".Main";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
					.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
		}
	}

	/**
	 * Uses the same LocalBroadcastManager instance as the service, then idles the main looper,
	 * because local broadcasts are delivered through a main-thread handler, not inside
	 * sendBroadcast.
	 */
	private void broadcast(String action) {
		LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds one event whose down time and event time are equal, at (x, y), with no meta state.
	 */
	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private Intent nextStartedActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Checks both that the service stopped itself and that the next stopped service recorded is
	 * DestroyChatHeads.
	 */
	private void assertStoppedWithDestroyChatHeads() {
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(DestroyChatHeads.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	/**
	 * Passes only when the chat head is the single window left.
	 */
	private void assertOnlyChatHeadLeft() {
		assertEquals(Arrays.asList((View) ChatHeadService.chatHead), windows());
	}

	@Test
	public void launcherStartsChatHeadServiceAndCloses() {
		// A second launchable app keeps the list in use; with only this app's own package
		// installed, the service launches it at once, as theOnlyInstalledAppIsLaunchedAtOnce
		// shows.
		install("x.app", "X", true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(activity.isFinishing());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ChatHeadService.class.getName(), started.getComponent().getClassName());
		start(started);
		// The five windows are the chat head, the clear and close buttons, the paint view and the
		// app list.
		assertEquals(5, windows().size());
	}

	@Test
	public void startShowsFiveOverlaysAtTheirDimens() {
		install("x.app", "X", true);
		start(null);
		android.content.res.Resources r = service.getResources();
		List<View> shown = windows();
		assertEquals(Arrays.asList(ChatHeadService.chatHead, ChatHeadService.clear,
				ChatHeadService.close, ChatHeadService.paintView, list()), shown);
		// Each row holds the x and y dimens of the window at the same index in shown.
		int[][] dimens = {
				{ R.dimen.chat_head_x, R.dimen.chat_head_y },
				{ R.dimen.clear_button_x, R.dimen.clear_button_y },
				{ R.dimen.close_button_x, R.dimen.close_button_y },
				{ R.dimen.paint_view_x, R.dimen.paint_view_y },
				{ R.dimen.list_view_x, R.dimen.list_view_y } };
		for (int i = 0; i < 5; i++) {
			assertEquals(r.getDimensionPixelSize(dimens[i][0]), params(shown.get(i)).x);
			assertEquals(r.getDimensionPixelSize(dimens[i][1]), params(shown.get(i)).y);
		}
		assertEquals(r.getDimensionPixelSize(R.dimen.paint_view_width), params(shown.get(3)).width);
		assertEquals(r.getDimensionPixelSize(R.dimen.list_view_height), params(shown.get(4)).height);
		// The chat head face is a bitmap 64 pixels wide whose centre pixel has a fixed color.
		Bitmap face = ((BitmapDrawable) ChatHeadService.chatHead.getDrawable()).getBitmap();
		assertEquals(64, face.getWidth());
		assertEquals(Color.rgb(0x2E, 0x7D, 0x32), face.getPixel(32, 32));
		// A second start command, id 2, must not add the windows again, so the count stays at 5.
		controller.startCommand(0, 2);
		assertEquals(5, windows().size());
	}

	@Test
	public void appListRowsAreSortedByLabelIgnoringCase() {
		install("b.app", "banana", true);
		install("c.app", "Cherry", false);
		install("a.app", "apple", true);
		start(null);
		ListAdapter adapter = list().getAdapter();
		// Cherry has no launcher activity but is still listed, and the app's own package appears
		// as easylauncher, so 3 installs give 4 rows; comparing without case puts apple and banana
		// before Cherry.
		String[] labels = { "apple", "banana", "Cherry", "easylauncher" };
		assertEquals(labels.length, adapter.getCount());
		for (int i = 0; i < labels.length; i++) {
			View row = adapter.getView(i, null, list());
			assertEquals(labels[i], ((TextView) row.findViewById(R.id.appName)).getText().toString());
			assertTrue(((android.widget.ImageView) row.findViewById(R.id.app_icon)).getDrawable() != null);
		}
		// With more than one app on the list, starting the service launches nothing.
		assertNull(nextStartedActivity());
	}

	@Test
	public void theOnlyInstalledAppIsLaunchedAtOnce() {
		// Only this app's own package exists, so the service launches its MainActivity and sets no
		// adapter on the list.
		start(null);
		assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertNull(list().getAdapter());
	}

	@Test
	public void tappingARowLaunchesTheAppAndStopsTheService() {
		install("x.app", "X", true);
		start(null);
		// Sorted without case, easylauncher is row 0 and X is row 1.
		list().getAdapter().getView(1, null, list()).performClick();
		assertEquals("x.app", nextStartedActivity().getComponent().getPackageName());
		// The looper is idled so any posted removal runs before the windows are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertOnlyChatHeadLeft();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void tappingARowWithNoLaunchIntentStillStopsTheService() {
		install("y.app", "Y", false);
		start(null);
		// Row 1 is Y, since easylauncher sorts before it; having no launch intent, it starts
		// nothing, yet the service still stops.
		list().getAdapter().getView(1, null, list()).performClick();
		assertNull(nextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		assertOnlyChatHeadLeft();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void pickingAListItemRemovesOverlaysAndLaunchesTheApp() {
		install("x.app", "X", true);
		install("y.app", "Y", false);
		start(null);
		ListView list = list();
		// Position 2 is y.app in the order easylauncher, X, Y; with no launch intent, the item
		// click starts nothing and all 5 windows stay.
		list.performItemClick(null, 2, 2);
		assertNull(nextStartedActivity());
		assertEquals(5, windows().size());
		// Position 1 is x.app: the app starts and the overlays go, but unlike a row tap this path
		// leaves the service running.
		list.performItemClick(null, 1, 1);
		assertEquals("x.app", nextStartedActivity().getComponent().getPackageName());
		assertOnlyChatHeadLeft();
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void draggingMovesAllWindowsAndAReleaseInTheZoneStops() {
		install("x.app", "X", true);
		start(null);
		List<View> shown = windows();
		int[] startX = new int[5];
		int[] startY = new int[5];
		for (int i = 0; i < 5; i++) {
			startX[i] = params(shown.get(i)).x;
			startY[i] = params(shown.get(i)).y;
		}
		// The overlays are removed first, which shows that dragging brings back the same 5 views.
		broadcast("remove.views");
		View head = ChatHeadService.chatHead;
		touch(head, MotionEvent.ACTION_DOWN, 10, 10);
		// Moving by (50, 30) from the down point shifts every window's x and y by exactly that
		// amount.
		touch(head, MotionEvent.ACTION_MOVE, 60, 40);
		assertEquals(5, windows().size());
		assertTrue(windows().containsAll(shown));
		for (int i = 0; i < 5; i++) {
			assertEquals(startX[i] + 50, params(shown.get(i)).x);
			assertEquals(startY[i] + 30, params(shown.get(i)).y);
		}
		// A release at this moved position is outside the stop zone, so the service keeps running
		// and no toast appears.
		touch(head, MotionEvent.ACTION_UP, 60, 40);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertNull(ShadowToast.getTextOfLatestToast());

		touch(head, MotionEvent.ACTION_DOWN, 0, 0);
		// This drag adds (500, 1500) on top of the earlier (50, 30), and its release lands in the
		// stop zone.
		touch(head, MotionEvent.ACTION_MOVE, 500, 1500);
		touch(head, MotionEvent.ACTION_UP, 500, 1500);
		// The toast reports the head's final position, e.g. startX + 50 + 500 and startY + 30 +
		// 1500.
		int x = startX[0] + 550;
		int y = startY[0] + 1530;
		assertEquals("ACTION_UP : X=" + x + "  Y=" + y, ShadowToast.getTextOfLatestToast());
		assertStoppedWithDestroyChatHeads();
	}

	@Test
	public void tappingTheChatHeadStopsTheService() {
		install("x.app", "X", true);
		start(null);
		// A press and a release only 1 pixel apart count as a tap, not a drag.
		touch(ChatHeadService.chatHead, MotionEvent.ACTION_DOWN, 10, 10);
		touch(ChatHeadService.chatHead, MotionEvent.ACTION_UP, 11, 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertStoppedWithDestroyChatHeads();
		// Destroying the service then removes every window, the chat head included.
		controller.destroy();
		assertTrue(windows().isEmpty());
	}

	@Test
	public void aFingerPaintsItsPathAndClearErasesIt() {
		install("x.app", "X", true);
		start(null);
		View paint = ChatHeadService.paintView;
		// A horizontal stroke along y = 20 from x = 10 to x = 100 passes through (50, 20).
		touch(paint, MotionEvent.ACTION_DOWN, 10, 20);
		touch(paint, MotionEvent.ACTION_MOVE, 100, 20);
		touch(paint, MotionEvent.ACTION_UP, 100, 20);
		assertEquals(Color.RED, pixel(paint, 50, 20));
		ChatHeadService.clear.performClick();
		assertEquals(Color.TRANSPARENT, pixel(paint, 50, 20));
	}

	/**
	 * Draws the view into a fresh 200 by 100 ARGB bitmap, so unpainted pixels read as TRANSPARENT.
	 */
	private static int pixel(View v, int x, int y) {
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	@Test
	public void closeRemovesOverlaysAndStops() {
		install("x.app", "X", true);
		start(null);
		// The close button removes every overlay but the chat head and also stops the service.
		ChatHeadService.close.performClick();
		assertOnlyChatHeadLeft();
		assertStoppedWithDestroyChatHeads();
	}

	@Test
	public void removeViewsBroadcastRemovesOverlaysOnly() {
		install("x.app", "X", true);
		start(null);
		broadcast("remove.views");
		// A second broadcast with the overlays already gone must neither fail nor remove the chat
		// head.
		broadcast("remove.views");
		assertOnlyChatHeadLeft();
		assertFalse(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		// Once the service is destroyed, the stop broadcast is expected to have no effect on it.
		broadcast("stop.chat.head");
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void stopBroadcastRemovesOverlaysAndStopsAlsoAfterOnResume() {
		install("x.app", "X", true);
		start(null);
		// onResume is called directly to show that the stop broadcast is still handled afterwards.
		service.onResume();
		broadcast("stop.chat.head");
		assertOnlyChatHeadLeft();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void roundedShapeIsA200CircleWithTransparentCorners() {
		// A 50 by 80 source becomes a 200 by 200 circle: the centre and a point near the top edge
		// stay blue, while the corners fall outside the circle and stay transparent.
		Bitmap src = Bitmap.createBitmap(50, 80, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.BLUE);
		Bitmap round = new ChatHeadService().getRoundedShape(src);
		assertEquals(200, round.getWidth());
		assertEquals(200, round.getHeight());
		assertEquals(Color.BLUE, round.getPixel(100, 100));
		assertEquals(Color.BLUE, round.getPixel(100, 5));
		assertEquals(Color.TRANSPARENT, round.getPixel(0, 0));
		assertEquals(Color.TRANSPARENT, round.getPixel(199, 199));
	}

	@Test
	public void chatHeadViewListsTheAdapterAppsAndLaunchesThePicked() {
		install("x.app", "X", true);
		new ChatHeadView(app);
		ChatHeadView newest = new ChatHeadView(app);
		// The children are, in order, a PaintView, a TextView with a fixed label, and the
		// ListView.
		assertEquals(3, newest.getChildCount());
		assertTrue(newest.getChildAt(0) instanceof com.dalvitro.easylauncher.ui.PaintView);
		assertEquals("sam taylor", ((TextView) newest.getChildAt(1)).getText().toString());
		ApplicationInfo x = new ApplicationInfo();
		x.packageName = "x.app";
		AppListAdapter adapter = new AppListAdapter(Arrays.asList(x), app);
		// setAdapter is static, and the test expects it to reach the list of the view built last.
		ChatHeadView.setAdapter(adapter);
		ListView list = (ListView) newest.getChildAt(2);
		assertEquals(adapter, list.getAdapter());
		// Position 0 is the adapter's only entry, x.app, so clicking it launches that package.
		list.performItemClick(null, 0, 0);
		assertEquals("x.app", nextStartedActivity().getComponent().getPackageName());
	}
}
