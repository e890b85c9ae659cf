package com.prirotro.BobsleighXFree;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.prirotro.BobsleighXFree.util.IabHelper;
import com.prirotro.BobsleighXFree.util.IabResult;
import com.prirotro.BobsleighXFree.util.Purchase;

import java.util.Locale;

public class BobsleighXActivity extends UnityPlayerActivity implements
		SensorEventListener {
	static final String TAG = "BobsleighXFree";

	// SOS 모스 부호
	private int dot = 200; // Length of a Morse Code "dot" in milliseconds
	private int dash = 500; // Length of a Morse Code "dash" in milliseconds
	private int short_gap = 200; // Length of Gap Between dots/dashes
	private int medium_gap = 500; // Length of Gap Between Letters
	private int long_gap = 1000; // Length of Gap Between Words
	private long[] mpattern = { 0, // Start immediately
			dot, short_gap, dot, short_gap, dot, // s
			medium_gap, dash, short_gap, dash, short_gap, dash, // o
			medium_gap, dot, short_gap, dot, short_gap, dot, // s
			long_gap };

	private Handler handler = new Handler(){
		 public void handleMessage(Message msg) { 
			    switch(msg.what) 
			    { 
			    case 0:
			        break; 
			    case 1: 
			    	break;
			    } 
			   } 
	};

	private SensorManager mSensorManager; // 센서 매니저 주소값 저장
	private Sensor mAccelerometer; // 가속도 센서

	// x,y,z축 값 저장
	private float xmag;
	private float ymag;
	private float zmag;

	// 진동 서비스 변수 주소값 저장
	public Vibrator mVibrator;

	public LinearLayout layout;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("Unity", "onCreate");
		super.onCreate(savedInstanceState);
		
		// 가속도 센서 초기화
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// 진동 초기화
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// compute your public key and store it in base64EncodedPublicKey
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d("BobsleighXFree", "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d("BobsleighXFree", "Problem setting up in-app billing: " + result);

					String strResult;
					strResult = "FAIL#" + result.getMessage();
					UnityPlayer.UnitySendMessage("AndroidManager", "SetInAppInit", strResult);
				}
				else {
					Log.d("BobsleighXFree", "Problem setting up in-app billing: " + result);

					String strResult;
					strResult = "SUCCESS#" + result.getMessage();
					UnityPlayer.UnitySendMessage("AndroidManager", "SetInAppInit", strResult);
				}
			}
		});
	}
	

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		Log.i("Unity", "onSaveInstanceState");
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i("Unity", "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		Log.i("Unity", "onRestart");
		super.onRestart();
	}

	@Override
	protected void onStart() {
		Log.i("Unity", "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.i("Unity", "onResume");
		super.onResume();

		if (mSensorManager != null) {
			// 가속도 센서를 등록해야 getX,Y,Z값을 받아올 수 있다. NORMAL 지연율을 지정.
			mSensorManager.registerListener(this, mAccelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onPause() {
		Log.i("Unity", "onPause");
		super.onPause();
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
	}

	@Override
	protected void onStop() {
		Log.i("Unity", "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i("Unity", "onDestroy");
		if (mVibrator != null) {
			mVibrator.cancel(); // 게임 종료시 vibrator도 종료
		}
		super.onDestroy();
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this); // 게임 종료시 mSensormanager도 종료.
		}
		
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}

	public String GetCountry() {

		Locale systemLocale = getResources().getConfiguration().locale;
		String strCountry = systemLocale.getCountry();

		return strCountry;
	}

	public String GetDeviceID() {
		String strDeviceID = "";

		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		strDeviceID = tm.getDeviceId();

		return strDeviceID;
	}

	public String GetMacAddress() {
		String strMacAddress = "";

		WifiManager wm = (WifiManager) getBaseContext().getSystemService(
				Context.WIFI_SERVICE);
		strMacAddress = wm.getConnectionInfo().getMacAddress();

		return strMacAddress;
	}

	public String GetPhoneNumber() {
		String strPhonNumber = "";

		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		strPhonNumber = tm.getLine1Number();

		return strPhonNumber;
	}

	// 안드로이드 ID
	public String GetAndroidID() {
		String strAndroidID = "";

		strAndroidID = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		return strAndroidID;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		xmag = event.values[0];
		ymag = event.values[1];
		zmag = event.values[2];
	}

	public float getX() {
		return xmag;
	}

	public float getY() {
		return ymag;
	}

	public float getZ() {
		return zmag;
	}

	// 계속 울리는 진동 함수
	public void startVibrator() {
		long pattern[] = { 0, 200, 0 };
		mVibrator.vibrate(pattern, 0);
	}

	// 진동을 멈추는 함수
	public void stopVibrator() {
		mVibrator.cancel();
	}

	// SOS 울리는 함수
	public void setSOSVibrator() {

		mVibrator.vibrate(mpattern, -1);
	}

	// 진동 시간 설정 함수, 밀리초 단위( 1/1000s )
	public void setTimeVibrator(int nMilliSec) {
		mVibrator.vibrate(nMilliSec);
	}

	public void setPatternVibrator(int n1St, int n2nd, int n3th, int n4th,
			int n5th, int n6th) {
		long pattern[] = { 0, n1St, n2nd, n3th, n4th, n5th, n6th, 0 };
		mVibrator.vibrate(pattern, 0);
	}

	/*
	 * 안드로이드용 설치 페이지 연결 설정과 광고를 눌렀을 때 설치 페이지로 이동 - ID : 0 : Google 마켓으로 이동 - ID :
	 * 1 : 티스토어로 이동 - ID : 2 : 올레마켓으로 이동
	 */

	public void setInstallPage(int nKind) {
		
		//ID : 0 : Google 마켓으로 이동
		if ( 0 == nKind )
		{
			startActivity(Intent.createChooser( new Intent(Intent.ACTION_VIEW,
												Uri.parse("market://details?id=com.prirotro.BobsleighX")), 
												"BobsleighX Install" ) );
		}
		
		// - ID : 1 : 티스토어로 이동
		else if ( 1 == nKind )
		{
			startActivity(Intent.createChooser( new Intent(Intent.ACTION_VIEW,
												Uri.parse("tstore://PRODUCT_VIEW/0000370979/0")), 
												"BobsleighX Install" ) );
		}

		// - ID : 2 : 올레마켓으로 이동
		else if ( 2 == nKind )
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setType("vnd.kt.olleh.storefront/detail.kt.olleh.storefront");
			intent.putExtra("CONTENT_TYPE", "APPLICATION");
			intent.putExtra("P_TYPE", "c");
			intent.putExtra("P_ID", "51200014202193");
			intent.putExtra("N_ID", "8101587D");
			intent.putExtra("CAT_TYPE", "GAME");
			intent.putExtra("IS_UPDATE", false);
			startActivity( Intent.createChooser(intent, "BobsleighX Install") );
	
		}

	}
	
	// 인앱부분
	
	IabHelper mHelper;
	
	// Popular product SKUs (Item IDs)
	static final String POINT_20000 = "20000_points";
    static final String POINT_60000 = "60000_points";
    static final String POINT_120000 = "120000_points";
    static final String POINT_260000 = "260000_points";
    static final String POINT_560000 = "560000_points";
    static final String POINT_1500000 = "autostart_system";
	
	// A request code (must be 0 or greater) to pass to startIntentSenderForResult(). 
	static final int RC_REQUEST = 10001;

	// 구매 화면의 결과를 mHelper에 넘긴다
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
	
    public void buyPoint(final int nPoint) {
    	
    	Log.d("BobsleighXFree", "Launching buyPoint");
    	
    	String ITEM_SKU = "";
    	switch(nPoint)
    	{
    	case 20000: ITEM_SKU = POINT_20000; break;
    	case 60000: ITEM_SKU = POINT_60000; break;
    	case 120000: ITEM_SKU = POINT_120000; break;
    	case 260000: ITEM_SKU = POINT_260000; break;
    	case 560000: ITEM_SKU = POINT_560000; break;
    	case 1500000: ITEM_SKU = POINT_1500000; break;
    	}
    	
    	if ( ITEM_SKU != "" )
    	{
	    	try
	    	{
	    		mHelper.flagEndAsync();
	    		mHelper.launchPurchaseFlow(this, ITEM_SKU, RC_REQUEST, mPurchaseFinishedListener);
	    	}
	    	catch(NullPointerException e)
	    	{
	    		mHelper.handleActivityResult(RC_REQUEST, RESULT_OK, null);
	    		Log.d("BobsleighXFree", "Billing  : launchPurchaseFlow NullPointerException " + e.getMessage());
	      
	    		String strResult;
	    		strResult = "1000002#NullPointerException@";
	        	strResult += e.getMessage(); 
	    		UnityPlayer.UnitySendMessage("CourseManager", "CallBackBuyPoint", strResult);
    		}
	    	catch(IllegalStateException e)
	    	{
	    		mHelper.handleActivityResult(RC_REQUEST, RESULT_OK, null);
	    		Log.d("BobsleighXFree", "Billing  : launchPurchaseFlow IllegalStateException " + e.getMessage());
	      
	    		String strResult;
	    		strResult = "1000003#IllegalStateException@";
	    		strResult += e.getMessage(); 
	    		UnityPlayer.UnitySendMessage("CourseManager", "CallBackBuyPoint", strResult);
    		}
    	}
    	else
    	{
    		String strResult;
    		strResult = "1000004#NoneItemName";
    		UnityPlayer.UnitySendMessage("CourseManager", "CallBackBuyPoint", strResult);
    	}
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("BobsleighXFree", "Purchase finished: " + result + ", purchase: " + purchase);

            String strResult;
            // -1005 (user cancelled) is reported to Unity as 1
            strResult = "" + (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED ? 1 : result.getResponse());
            
            strResult += "#" + result.getMessage() + "@";

            if ( purchase != null )
            	strResult += purchase.getSku();

        	String strInappResult = "";
            
            if (result.isSuccess()) {	//구매 성공
    			int response = 0;
    			try
    			{
    				response = mHelper.mService.consumePurchase(3, "com.prirotro.BobsleighXFree", purchase.getToken());
    				if (response != 0)
    				{
    					Log.d("BobsleighXFree", "consumePurchase Error = " + response);
    					strInappResult = "@consumeFail";
    				}
    				else
    				{
    					strInappResult = "@consumeSuccess";
    				}
    			}
    			catch(Exception e)
                {
	                Log.d("BobsleighXFree", "consumePurchase Exception = " + e.getMessage());
	    			strInappResult = "@consumeException = " + e.getMessage();
                }
            }
            // appends the consume result if the purchase succeeded
            strResult += strInappResult;
            UnityPlayer.UnitySendMessage("CourseManager", "CallBackBuyPoint", strResult);
        }
    };
    
}
