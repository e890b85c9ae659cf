// Stand-in for the Play Store's billing service and its purchase screen. It answers unpaid: the
// purchase screen comes back cancelled unless a test's own call sets it paid. It signs a purchase
// with a key of its own, so the app's signature check still decides.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
	private final Context mContext;
	private final Set<String> mTokens = new HashSet<String>();
	private boolean mPaid;

	public StandInBillingService(Context context) {
		mContext = context;
	}

	public void setPaid(boolean paid) {
		mPaid = paid;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Intent screen = new Intent("com.android.vending.billing.PURCHASE")
				.putExtra("packageName", packageName).putExtra("sku", sku);
		Bundle buy = new Bundle();
		buy.putInt("RESPONSE_CODE", 0);
		buy.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return buy;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mTokens.remove(purchaseToken) ? 0 : 8;
	}

	// The purchase screen's answer to the buy intent it was opened with.
	public ActivityResult answer(Intent screen) throws Exception {
		if (!mPaid)
			return new ActivityResult(Activity.RESULT_CANCELED, null);
		String token = UUID.randomUUID().toString();
		mTokens.add(token);
		String data = new JSONObject().put("packageName", screen.getStringExtra("packageName"))
				.put("productId", screen.getStringExtra("sku")).put("purchaseToken", token).toString();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes());
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
		return new ActivityResult(Activity.RESULT_OK, result);
	}
}
