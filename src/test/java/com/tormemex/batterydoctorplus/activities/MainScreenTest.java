/*
 * Runs the launch path from ActivitySplash to the phone or tablet main screen and checks the
 * launch counter, the two services the splash starts, the page and menu wiring, the sound toggle
 * and the rating prompt. launch() works like the launcher: it lets the splash's 3-second delay
 * pass and then builds whichever main activity the splash started. State passes through the shared
 * prefs file: app_enter_count counts launches and app_rater_count decides when the prompt appears.
 * players() hooks media player creation before running the application's onCreate again, so tests
 * hold the same click and alert players the app uses.
 */
package com.tormemex.batterydoctorplus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.appraterlibrary.activity.AppRaterActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Start, phone and tablet main screens, the sound toggle and the rater prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private Application app;
	private SharedPreferences prefs;
	/**
	 * Index 0 is the click player and index 1 the alert player, in the order the app creates them.
	 */
	private List<MediaPlayer> players;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		players = players(app);
	}

	/** The app's click and alert players, created anew by the app once the media player knows the raw sounds. */
	static List<MediaPlayer> players(Application app) {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every source is given 100 ms of media with no preparation delay, so the shadow players
		// can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Set before onCreate so every player it creates is caught.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Running onCreate again makes the app create its players once more, now under the
		// listener.
		app.onCreate();
		return players;
	}

	/** Launches the splash as the launcher does, lets its 3 s pass and opens what it starts. */
	private Activity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(ActivitySplash.class, launcher).setup().get();
		// Advances the main looper by 3 s so the splash's delayed start runs.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The splash picks the tablet or the phone screen; the started component's class name
		// tells which one to build.
		Class<? extends Activity> main = next.getComponent().getClassName().endsWith("TabletActivity")
				? TabletActivity.class : ViewPagerActivity.class;
		// Built from the started intent so its extras arrive; visible() attaches the views so menu
		// rows can be clicked.
		Activity activity = Robolectric.buildActivity(main, next).setup().visible().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static int resId(View view) {
		// The resource the background came from tells a selected menu row (_up icon) from an
		// unselected one (_down).
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void splashCountsTheLaunchStartsBothServicesAndOpensThePhoneScreen() {
		// An enter count of 4 becomes 5; a rater count of 100 keeps the prompt out of this test.
		prefs.edit().putInt("app_enter_count", 4).putInt("app_rater_count", 100).commit();
		Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		assertEquals(5, prefs.getInt("app_enter_count", 0));
		// ServiceActiveMode must start before ServiceNotification; the shadow hands back started
		// services in order.
		assertEquals(ServiceActiveMode.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(ServiceNotification.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// At 2.9 s nothing has started; the next 100 ms reaches exactly 3 s.
		ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(ViewPagerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashLeftOrRecreatedOpensTheMainScreenOnlyOnce() {
		ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
		splash.recreate(); // as the orientation lock does on a large screen held in portrait
		// The splash was created twice, yet the launch counts once and only one main screen
		// starts.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(1, prefs.getInt("app_enter_count", 0));
		assertNotNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedActivity());

		splash = Robolectric.buildActivity(ActivitySplash.class).setup();
		// Leaving with Back before the delay must cancel the pending start.
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private static void layout(View view, int height) {
		// Fixed 300 px width; at 130 px tall the menu shows two rows.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, height);
	}

	@Test
	@Config(qualifiers = "large-land")
	public void tabletMenuRowsFollowTapsWhenScrolledAndTheScreenSurvivesRecreation() {
		ActivityController<TabletActivity> controller = Robolectric.buildActivity(TabletActivity.class).setup().visible();
		ListView menu = (ListView) controller.get().findViewById(android.R.id.list);
		layout(menu, 130);
		menu.setSelection(2);
		layout(menu, 130); // rows 2 and 3 show; row 0, the pressed one, is off screen
		assertEquals(2, menu.getFirstVisiblePosition());
		// Clicks position 3 while row 0 is scrolled off, so the selected icon must follow the
		// data, not the recycled view.
		menu.performItemClick(menu.getChildAt(1), 3, 3);
		layout(menu, 130);
		assertEquals(R.drawable.hardware_usage_down, resId(menu.getChildAt(0)));
		assertEquals(R.drawable.details_up, resId(menu.getChildAt(1)));
		menu.setSelection(0);
		layout(menu, 130);
		// Scrolling back shows row 0 unselected, so the earlier selection did not stay on its
		// recycled view.
		assertEquals(R.drawable.usage_down, resId(menu.getChildAt(0)));

		// Lets the fragment switch posted by the click run before the activity is recreated.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		controller.recreate();
		// Details, chosen at position 3, is restored after recreation.
		assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentBatteryDetails);
	}

	@Test
	@Config(qualifiers = "large-land")
	public void largeScreenOpensTheTabletScreenAndAMenuRowSwitchesItsContent() {
		TabletActivity tablet = (TabletActivity) launch();
		assertTrue(tablet.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentBatteryUsage);

		ListView menu = (ListView) tablet.findViewById(android.R.id.list);
		assertTrue(menu.isShown());
		// Position 2 is Hardware Usage; its row takes the _up icon and row 0 goes back to _down.
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		assertTrue(tablet.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentHardwareUsage);
		assertEquals(R.drawable.hardware_usage_up, resId(menu.getChildAt(2)));
		assertEquals(R.drawable.usage_down, resId(menu.getChildAt(0)));
	}

	@Test
	public void phoneScreenPagesTitlesMenuAndRows() {
		// A high rater count keeps the prompt from starting during launch.
		prefs.edit().putInt("app_rater_count", 100).commit();
		ViewPagerActivity main = (ViewPagerActivity) launch();
		Class<?>[] pages = { FragmentBatteryUsage.class, FragmentBatteryOptimizationModes.class, FragmentHardwareUsage.class,
				FragmentBatteryDetails.class, FragmentBatteryConsumption.class, FragmentBatteryTips.class };
		assertEquals(6, main.vp.getAdapter().getCount());
		for (int i = 0; i < 6; i++) {
			Fragment page = ((ViewPagerActivity.ColorPagerAdapter) main.vp.getAdapter()).getItem(i);
			assertEquals(pages[i], page.getClass());
		}

		// The action bar's custom view is the title TextView, whose text and colour change with
		// the page.
		TextView title = (TextView) main.getSupportActionBar().getCustomView();
		assertEquals("Usage", title.getText().toString());
		main.vp.setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		assertEquals("Hardware Usage", title.getText().toString());
		assertEquals(main.getResources().getColor(R.color.hardwareUsageColor), title.getCurrentTextColor());
		ListView menu = (ListView) main.findViewById(android.R.id.list);
		assertEquals(R.drawable.hardware_usage_up, resId(menu.getChildAt(2)));
		assertEquals(R.drawable.usage_down, resId(menu.getChildAt(0)));

		View menuFrame = main.findViewById(R.id.menu_frame);
		assertFalse(menuFrame.isShown());
		// The home item shows the menu frame.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(menuFrame.isShown());
		// Choosing a menu row moves to that page and hides the menu.
		menu.performItemClick(menu.getChildAt(5), 5, 5);
		ShadowLooper.idleMainLooper();
		assertEquals(5, main.vp.getCurrentItem());
		assertEquals("Functions", title.getText().toString());
		assertFalse(menuFrame.isShown());
		// Two home clicks show the menu and hide it again.
		shadowOf(main).clickMenuItem(android.R.id.home);
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertFalse(menuFrame.isShown());
	}

	@Test
	public void soundItemTogglesThePreferenceTheIconAndTheClickSound() {
		prefs.edit().putInt("app_rater_count", 100).commit();
		ViewPagerActivity main = (ViewPagerActivity) launch();
		MediaPlayer click = players.get(0);
		// The sound action item; sound starts on, so the first click turns app_sound off.
		View item = main.findViewById(R.id.settings_app);
		assertNotNull(item);

		item.performClick();
		assertFalse(prefs.getBoolean("app_sound", true));
		assertEquals(R.drawable.sound_off, shadowOf(((android.support.v7.view.menu.ActionMenuItemView) item)
				.getItemData().getIcon()).getCreatedFromResId());
		// With sound off, playClickSound plays nothing.
		PlaySound.playClickSound(main);
		assertFalse(click.isPlaying());

		item.performClick();
		assertTrue(prefs.getBoolean("app_sound", false));
		assertEquals(R.drawable.sound_on, shadowOf(((android.support.v7.view.menu.ActionMenuItemView) item)
				.getItemData().getIcon()).getCreatedFromResId());
		// Turning sound back on also plays the click sound.
		assertTrue(click.isPlaying());
	}

	@Test
	public void alertPlaysOnlyWhileSoundIsOn() {
		MediaPlayer alert = players.get(1);
		prefs.edit().putBoolean("app_sound", false).commit();
		PlaySound.playAlertSound(app);
		assertFalse(alert.isPlaying());
		prefs.edit().putBoolean("app_sound", true).commit();
		PlaySound.playAlertSound(app);
		assertTrue(alert.isPlaying());
	}

	@Test
	public void thirdLaunchWithANetworkOpensTheRaterWhichRatesOrDeclines() {
		// On a fresh preferences file the third launch brings the enter count to 3, the rater
		// count's default; Robolectric's default active network meets the network condition, and
		// the rater count then moves from 3 to 8.
		launch();
		launch();
		Activity main = launch();
		Intent rater = shadowOf(main).getNextStartedActivity();
		assertEquals(AppRaterActivity.class.getName(), rater.getComponent().getClassName());
		assertEquals(app.getPackageName(), rater.getStringExtra("package_name"));
		assertEquals(8, prefs.getInt("app_rater_count", 0));

		Activity prompt = Robolectric.buildActivity(AppRaterActivity.class, rater).setup().get();
		ArrayList<View> buttons = new ArrayList<View>();
		// The buttons are found by content description.
		prompt.getWindow().getDecorView().findViewsWithText(buttons, "Submit", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		buttons.get(0).performClick();
		Intent store = shadowOf(prompt).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store intent is a market details URI for the app's own package.
		assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
		assertTrue(prompt.isFinishing());

		prompt = Robolectric.buildActivity(AppRaterActivity.class, rater).setup().get();
		buttons.clear();
		prompt.getWindow().getDecorView().findViewsWithText(buttons, "No thanks", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		buttons.get(0).performClick();
		// No thanks starts nothing but still finishes.
		assertNull(shadowOf(prompt).getNextStartedActivity());
		assertTrue(prompt.isFinishing());
	}

	@Test
	@Config(qualifiers = "w320dp-h533dp-hdpi")
	public void raterButtonsShowWholeOnA480By800PhoneInPortrait() {
		// 320 by 533 dp at hdpi's 1.5 scale is 480 by 800 px, the size the prompt is laid out at
		// below.
		View screen = Robolectric.buildActivity(AppRaterActivity.class).setup().get().getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		for (String word : new String[] {"Submit", "No thanks"}) {
			ArrayList<View> found = new ArrayList<View>();
			screen.findViewsWithText(found, word, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
			ImageButton button = (ImageButton) found.get(0);
			Rect shown = new Rect();
			button.getGlobalVisibleRect(shown);
			// Each button must be at least as wide as its image, so the image is not squeezed.
			assertTrue(word, button.getWidth() >= button.getDrawable().getIntrinsicWidth());
			// A visible width equal to the full width means the screen edge clips nothing.
			assertEquals(word, button.getWidth(), shown.width());
		}
	}

	@Test
	public void raterWaitsForTheCountAndForANetwork() {
		prefs.edit().putInt("app_enter_count", 2).commit();
		Activity main = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		assertNull(shadowOf(main).getNextStartedActivity());
		// An enter count of 2 is below the default rater count of 3, so there is no prompt and the
		// rater count stays unset.
		assertEquals(3, prefs.getInt("app_rater_count", 3));

		prefs.edit().putInt("app_enter_count", 3).commit();
		// With no active network the prompt stays away even when the count is reached.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(3, prefs.getInt("app_rater_count", 3));
	}
}
