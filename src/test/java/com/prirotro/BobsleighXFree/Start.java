/*
 * Runs the activity once under Robolectric and prints a transcript of the calls named in the calls
 * property. Billing is bound and the accelerometer added before the activity is built. After each
 * call, any new purchase screen is answered before new messages are printed. bindBilling and
 * handOn are static so BobsleighXActivityTest shares them.
 */
package com.prirotro.BobsleighXFree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.android.vending.billing.StandInBillingService;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: Robolectric stands for the phone. Binds the Play billing stand-in, adds an accelerometer,
 * launches BobsleighXActivity and plays the game scripts' part: calls the activity's public methods named
 * in -Dcalls ("name" or "name:int:int..."), prints what each returns and every UnitySendMessage, and hands
 * a purchase screen's answer back to the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Count of UnitySendMessage lines already printed, so each printMessages call prints only the
	 * new ones.
	 */
	int mPrinted = 0;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandInBillingService billing = bindBilling(app);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<BobsleighXActivity> controller = Robolectric.buildActivity(BobsleighXActivity.class).setup();
		BobsleighXActivity activity = controller.get();
		System.out.println("started " + activity.getPackageName());
		printMessages();
		IntentSenderRequest handed = null;
		// An unset or blank property splits into one empty string, which is skipped below;
		// "setTimeVibrator:300" gives parts [setTimeVibrator, 300] and one Integer argument.
		for (String call : System.getProperty("calls", "").trim().split("\\s+")) {
			if (call.isEmpty())
				continue;
			String[] parts = call.split(":");
			Object[] args = new Object[parts.length - 1];
			for (int i = 1; i < parts.length; i++)
				args[i - 1] = Integer.parseInt(parts[i]);
			// Every public method with that name and argument count is invoked, inherited ones
			// included, and the Integer arguments are unboxed to int; a call that matches none
			// prints nothing.
			for (Method m : BobsleighXActivity.class.getMethods()) {
				if (m.getName().equals(parts[0]) && m.getParameterCount() == args.length) {
					Object result = m.invoke(activity, args);
					System.out.println(call + (m.getReturnType() == void.class ? "" : " -> " + result));
				}
			}
			// The shadow keeps returning its last request, so comparing with the one already
			// handed answers each purchase screen only once.
			IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
			if (request != handed)
				handOn(activity, billing, handed = request);
			printMessages();
		}
		controller.pause().stop().destroy();
		printMessages();
	}

	void printMessages() {
		var messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
		for (; mPrinted < messages.size(); mPrinted++)
			System.out.println("UnitySendMessage " + messages.get(mPrinted).msg);
	}

	/**
	 * Maps the same bind Intent that IabHelper sends, with the package set, to this service, so
	 * its bindService connects and asInterface finds the object itself.
	 */
	static StandInBillingService bindBilling(Application app) {
		StandInBillingService billing = new StandInBillingService(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", StandInBillingService.class.getName()), billing);
		return billing;
	}

	// As Android would: the purchase screen's answer goes back to the activity that opened it.
	static void handOn(BobsleighXActivity activity, StandInBillingService billing, IntentSenderRequest request)
			throws Exception {
		// Recovers the Intent saved inside the PendingIntent from getBuyIntent, which carries the
		// packageName and sku that answer signs.
		Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		ActivityResult answer = billing.answer(screen);
		// The original request code lets handleActivityResult match mRequestCode.
		shadowOf(activity).callOnActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
	}
}
