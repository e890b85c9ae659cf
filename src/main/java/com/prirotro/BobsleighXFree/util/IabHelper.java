/*
 * Connects to the Play billing service, then runs one in-app purchase at a time and reports its
 * outcome. startSetup binds the service and, once it connects, asks whether API 3 in-app billing
 * is supported, recording the answer in mSetupDone for launchPurchaseFlow to check.
 * launchPurchaseFlow fetches a buy intent and starts it for a result. The activity must pass its
 * onActivityResult arguments to handleActivityResult, which turns the screen's answer into an
 * IabResult, parses and verifies the purchase, and finishes through endPurchase. dispose unbinds
 * the service and clears the setup state.
 */
package com.prirotro.BobsleighXFree.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** Talks to the Play Store's in-app billing service (API 3): setup, the purchase flow and its result. */
public class IabHelper {
	static final String TAG = "IabHelper";

	/**
	 * Codes 0 and 3 are ones the billing service returns; the negative ones are made by this
	 * helper for failures on its own side.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	/**
	 * Null until the service connects, and set back to null on disconnect and in dispose.
	 */
	public IInAppBillingService mService;

	Context mContext;
	String mSignatureBase64;
	ServiceConnection mServiceConn;
	boolean mDebugLog = false;
	boolean mSetupDone = false;
	/**
	 * Set while a purchase is between launchPurchaseFlow and endPurchase; a second launch in that
	 * time throws.
	 */
	boolean mAsyncInProgress = false;
	/**
	 * Request code and listener of the pending purchase; handleActivityResult acts only when both
	 * match, and a non-null listener marks a purchase still awaiting its result.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Returns before setup ends: the listener is called later from onServiceConnected, or at once
	 * if binding fails.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts at 3 so that a null service reads as unavailable.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null)
						response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only 0 counts: 0 gives "Setup successful.", while 3 or -1001 gives the
				// unsupported message and leaves launchPurchaseFlow refusing.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful."
						: "In-app billing v3 is not supported."));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// A false return means no connection will come, so the listener is called here with code 3
		// and mServiceConn stays null, which dispose relies on to skip unbinding.
		if (mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = conn;
		} else {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		if (!mSetupDone)
			throw new IllegalStateException("IabHelper is not set up. Can't perform operation: launchPurchaseFlow");
		if (mAsyncInProgress)
			throw new IllegalStateException("Can't start purchase of " + sku + ": another purchase is in progress.");
		// Set before the service call; every failure below passes through endPurchase, which
		// clears it again.
		mAsyncInProgress = true;
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// A non-zero code ends the purchase here, and the listener gets that code with no
				// Purchase.
				endPurchase(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			endPurchase(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			endPurchase(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		}
	}

	// Hands the purchase screen's result to the pending purchase; returns whether it was one.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		// Missing data reads as -1002, and a missing RESPONSE_CODE extra reads as 0; with
		// RESULT_CANCELED and null data the cancel branch still wins, reporting -1005.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_CANCELED) {
			endPurchase(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			endPurchase(new IabResult(response, "Problem purchasing item."), null);
		} else {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			Purchase purchase;
			try {
				// Either exception from parsing ends as -1002 with no Purchase.
				purchase = new Purchase(purchaseData, signature);
			} catch (JSONException | NullPointerException e) {
				endPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			// Parsing comes first so a failed check can name the sku; the listener then gets -1003
			// together with the parsed Purchase.
			if (verifyPurchase(purchaseData, signature))
				endPurchase(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			else
				endPurchase(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.getSku()), purchase);
		}
		return true;
	}

	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	/**
	 * After this mSetupDone is false, so launchPurchaseFlow throws until startSetup succeeds
	 * again.
	 */
	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Clears the listener and the async flag before calling the listener, so a listener that
	 * starts the next purchase neither throws nor has its new listener wiped afterwards.
	 */
	void endPurchase(IabResult result, Purchase purchase) {
		logDebug("Purchase finished: " + result);
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();
		listener.onIabPurchaseFinished(result, purchase);
	}

	// RSA with SHA1 over the purchase data, against the public key (base64 X.509) given to the constructor.
	boolean verifyPurchase(String signedData, String signature) {
		// Any exception, such as an undecodable key or signature, counts as a failed check.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
