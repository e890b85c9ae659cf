/*
 * Robolectric tests that launch BobsleighXActivity and check what it does through shadowed Android
 * services and the UnitySendMessage lines it logs. setUp binds StandInBillingService and adds an
 * accelerometer before each test. launch builds the activity only after that, so its billing setup
 * and sensor registration find both. Purchase tests go through buyPoint, which answers the
 * purchase screen with Start.handOn and reads the activity's last message.
 */
package com.prirotro.BobsleighXFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.vending.billing.StandInBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class BobsleighXActivityTest {
	Application app = RuntimeEnvironment.getApplication();
	SensorManager sensors = app.getSystemService(SensorManager.class);
	StandInBillingService billing;
	ActivityController<BobsleighXActivity> controller;
	BobsleighXActivity activity;

	@Before
	public void setUp() {
		billing = Start.bindBilling(app);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/**
	 * setup() drives the activity through create, start and resume.
	 */
	void launch() {
		controller = Robolectric.buildActivity(BobsleighXActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Fails with an IndexOutOfBoundsException if nothing has been logged under the tag.
	 */
	String lastMessage() {
		var logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
		return logs.get(logs.size() - 1).msg;
	}

	/**
	 * When the activity opened no purchase screen, as for an unknown amount or a refused launch,
	 * no request is found and the message the activity logged on its own is returned.
	 */
	String buyPoint(int point) throws Exception {
		activity.buyPoint(point);
		var request = shadowOf(activity).getLastIntentSenderRequest();
		if (request != null)
			Start.handOn(activity, billing, request);
		return lastMessage();
	}

	@Test
	public void startRegistersTiltAndBillingAndDestroyReleasesThem() {
		launch();
		assertEquals("AndroidManager.SetInAppInit(SUCCESS#Setup successful.)", lastMessage());
		assertTrue(shadowOf(sensors).hasListener(activity));
		// The accelerometer listener is dropped on pause and registered again on resume.
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(activity));
		controller.resume();
		assertTrue(shadowOf(sensors).hasListener(activity));
		activity.startVibrator();
		controller.pause().stop().destroy();
		assertFalse(shadowOf(sensors).hasListener(activity));
		// Destroy both unregisters the listener and cancels the vibration started above.
		assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isCancelled());
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void countryIsTheLocales() {
		launch();
		assertEquals("KR", activity.GetCountry());
	}

	@Test
	public void deviceIdAndPhoneNumberComeFromTelephony() {
		// Values go in before launch so the activity reads them from the shadowed
		// TelephonyManager.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("01012345678");
		launch();
		assertEquals("356938035643809", activity.GetDeviceID());
		assertEquals("01012345678", activity.GetPhoneNumber());
	}

	@Test
	public void macAddressComesFromWifi() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("12:34:56:78:9a:bc");
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
		launch();
		assertEquals("12:34:56:78:9a:bc", activity.GetMacAddress());
	}

	@Test
	public void androidIdComesFromSecureSettings() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		launch();
		assertEquals("9774d56d682e549c", activity.GetAndroidID());
	}

	@Test
	public void tiltIsTheLastAccelerometerEvent() {
		launch();
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Two events are sent and only the second one's values are expected, so each reading
		// replaces the last.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1f, 2f, 3f }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0.5f, -9.8f, 0.25f }).build());
		assertEquals(0.5f, activity.getX(), 0);
		assertEquals(-9.8f, activity.getY(), 0);
		assertEquals(0.25f, activity.getZ(), 0);
	}

	@Test
	public void vibratorRunsEachPatternOrStops() {
		launch();
		ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
		activity.startVibrator();
		// A repeat index of 0 loops the pattern from its start, and -1 plays it once.
		assertArrayEquals(new long[] { 0, 200, 0 }, vibrator.getPattern());
		assertEquals(0, vibrator.getRepeat());
		activity.setSOSVibrator();
		assertArrayEquals(new long[] { 0, 200, 200, 200, 200, 200, 500, 500, 200, 500, 200, 500,
				500, 200, 200, 200, 200, 200, 1000 }, vibrator.getPattern());
		assertEquals(-1, vibrator.getRepeat());
		activity.setPatternVibrator(1, 2, 3, 4, 5, 6);
		// The six durations come back framed by a leading and a trailing 0.
		assertArrayEquals(new long[] { 0, 1, 2, 3, 4, 5, 6, 0 }, vibrator.getPattern());
		assertEquals(0, vibrator.getRepeat());
		activity.setTimeVibrator(300);
		assertEquals(300, vibrator.getMilliseconds());
		activity.stopVibrator();
		assertFalse(vibrator.isVibrating());
	}

	/**
	 * Returns the Intent wrapped in the chooser, which carries the store's address or type.
	 */
	Intent storePage(int kind) {
		activity.setInstallPage(kind);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void installPageOpensAChooserForEachStore() {
		launch();
		assertEquals("market://details?id=com.prirotro.BobsleighX", storePage(0).getDataString());
		assertEquals("tstore://PRODUCT_VIEW/0000370979/0", storePage(1).getDataString());
		Intent olleh = storePage(2);
		assertEquals("vnd.kt.olleh.storefront/detail.kt.olleh.storefront", olleh.getType());
		assertEquals("51200014202193", olleh.getStringExtra("P_ID"));
	}

	@Test
	public void cancelledPurchaseIsReportedAsOne() throws Exception {
		launch();
		// StandInBillingService answers unpaid by default, so the screen comes back
		// RESULT_CANCELED and IabHelper reports "User canceled.".
		assertEquals("CourseManager.CallBackBuyPoint(1#User canceled.@)", buyPoint(20000));
	}

	@Test
	public void paidPurchaseIsRefusedByTheSignatureCheck() throws Exception {
		launch();
		// When paid, the service signs with a key pair it generates itself, so IabHelper's check
		// against the app's key fails with -1003 and still passes the sku 60000_points on.
		billing.setPaid(true);
		assertEquals("CourseManager.CallBackBuyPoint(-1003#Signature verification failed for sku 60000_points@60000_points)",
				buyPoint(60000));
	}

	@Test
	public void unknownAmountIsNoItem() throws Exception {
		launch();
		// An amount with no item opens no purchase screen, so the activity's own message is the
		// last one.
		assertEquals("CourseManager.CallBackBuyPoint(1000004#NoneItemName)", buyPoint(12345));
	}

	@Test
	public void withoutBillingServiceSetupFailsAndPurchaseIsIllegal() throws Exception {
		// With the bind action unbindable, bindService fails and setup reports code 3 at once.
		// mSetupDone stays false, so launchPurchaseFlow throws IllegalStateException, which the
		// activity reports.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		launch();
		assertTrue(lastMessage().startsWith("AndroidManager.SetInAppInit(FAIL#"));
		assertTrue(buyPoint(20000).startsWith("CourseManager.CallBackBuyPoint(1000003#IllegalStateException@"));
	}
}
