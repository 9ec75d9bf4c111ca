package com.ixvivia.appiron.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Messenger;

import com.ixvivia.appiron.android.common.AppIronConst;
import com.ixvivia.appiron.android.common.AppIronEventListener;

import java.net.URLEncoder;

/**
 * AppIron Service Class
 * 
 */
public class AppIron {

	private Context context;
	public int isDebuggable = 0;
    public String macAddr;
    
	private String packageName;
	private String version;
	
	static AppIron instance = null;
	private Intent serviceIntent;
	private int default_timeout = AppIronConst.AuthService.DEFAULT_TIMEOUT;
	private int default_interval = 50;

	private static int CRYPTO_TYPE;
	private static int RAON_CRYPTO = 0;
	private static int BARUN_CRYPTO = 1;
	private static String LIBNAME;
	
	/** Initialize JNI library */ 
	static {
	
		// With CRYPTO_TYPE fixed to RAON_CRYPTO here, only the KeySharp_Android_Core branch runs;
		// the BARUN_CRYPTO branch loads nothing unless this assignment changes.
		CRYPTO_TYPE = RAON_CRYPTO;
		LIBNAME = "AppIron-jni_v2.11.5";
	
		if (CRYPTO_TYPE == BARUN_CRYPTO) {
			System.loadLibrary("KeySharpCryptoV1_2");
			System.loadLibrary("slkms");
			System.loadLibrary("scspclient");
		} else if (CRYPTO_TYPE == RAON_CRYPTO) {
			System.loadLibrary("KeySharp_Android_Core");
		}
		// Loaded last, after the crypto library, so that library is already in the process when
		// this one loads.
		System.loadLibrary(LIBNAME);
	}
	/**
	 * getInstance
	 * @param context
	 * @return
	 */
	public static synchronized AppIron getInstance(Context context) {
		// Only the first caller's context is kept; later calls return the same instance whatever
		// context they pass.
		if (instance == null) {
			instance = new AppIron(context);
		}
		return instance;
	}

	/**
	 * Application정보 검사 하기위한 서비스 실행
	 * @param url AppIron 서버의 Context Url주소
	 * @param listener 결과를 전달받음
	 * @throws Exception 
	 */
	public void startService(String url, AppIronEventListener listener) throws Exception {
		startService(url, default_interval, listener);
	}

	/**
	 * Application정보 검사 하기위한 서비스 실행
	 * @param url AppIron 서버의 Context Url주소
	 * @param interval 결과를 받아오는 시간간격(초) 50 권장
	 * @param listener 결과를 전달받음
	 * @throws Exception 
	 */
	public void startService(String url, int interval, AppIronEventListener listener) throws Exception {
		startService(url, interval, default_timeout, listener);
	}

	/**
	 * Application정보 검사 하기위한 서비스 실행
	 * @param url AppIron 서버의 Context Url주소
	 * @param interval 결과를 받아오는 시간간격(초) 50 권장
	 * @param timeout 정보검사 타임아웃(초), 60 미만이면 기본값 사용
	 * @param listener 결과를 전달받음
	 * @throws Exception 
	 */
	public void startService(String url, int interval, int timeout, AppIronEventListener listener) throws Exception {
		if (url == null) {
			throw new Exception("AppIron Target Server is null.");
		}

		// Any value below 60, including zero or negative, falls back to default_timeout of 1800
		// seconds.
		if (timeout < 60) {
			timeout = default_timeout;
		}

		// The service thread sleeps in milliseconds, so 50 seconds becomes 50000 here; very large
		// values overflow int.
		interval = interval * 1000;

		serviceIntent = new Intent();
		serviceIntent.setClass(context, AppIronService.class);
		serviceIntent.putExtra(AppIronConst.AuthService.PARAM_TIMEOUT, timeout);
		serviceIntent.putExtra(AppIronConst.AuthService.PARAM_INTERVAL, interval);
		serviceIntent.putExtra(AppIronConst.AuthService.PARAM_URL, url);
		// Messenger wraps listener as a Handler, so listener must not be null and delivers results
		// on its own looper.
		serviceIntent.putExtra(AppIronConst.AuthService.PARAM_CALLBACK_HANDLER, new Messenger(listener));

		context.startService(serviceIntent);
	}

	/**
	 * 서비스를 종료한다.
	 */
	public void stopService() {
		// Only an intent created by a startService call can be stopped; before that this does
		// nothing.
		if (serviceIntent != null) {
			context.stopService(serviceIntent);
		}
	}

	private AppIron(Context context) {
		// The application context is kept so the singleton does not hold an Activity alive.
		this.context = context.getApplicationContext();
		
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			packageName = packageInfo.packageName;
			version = packageInfo.versionName;
			// version takes the form versionName-versionCode, e.g. "1.2.0-15"; if versionName is
			// null it starts with "null".
			version += "-";
			version += packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		ApplicationInfo ai = null;
		String appironReleaseKey = null;
		try {
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			if(ai != null && ai.metaData != null){
				appironReleaseKey = ai.metaData.getString("APPIRON_RELEASE_KEY");
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		// With a release key in manifest meta-data, the app id becomes e.g.
		// "com.example.app[ABC123]"; without it, the plain package name is used.
		if(packageName != null && appironReleaseKey != null){
			StringBuffer sb = new StringBuffer(packageName);
			sb.append("[");
			sb.append(appironReleaseKey.toUpperCase());
			sb.append("]");
			packageName = sb.toString();
		}
	}

    /** 
	 * Application정보 검사 하는 메소드
	 * @param pInspectUrl AppIron 서버의 Context Url주소
     * @param pAppId AppId
     * @param pAppVer AppVersion
	 * @return AppIron Return Data
	 */

    @Deprecated 
	public synchronized String authApp(String pInspectUrl, String pAppId,
			String pAppVer) {
		return authApp(context, pInspectUrl, pAppId, pAppVer, 30, 30);
	}

	/** 
	 * Application정보 검사 하는 메소드
	 * @param pInspectUrl AppIron 서버의 Context Url주소
	 * @return AppIron Return Data
	 */
	public synchronized String authApp(String pInspectUrl){
		return authApp(context, pInspectUrl, packageName, version, 30, 30);
	}
	
	/** 
	 * Application정보 검사 하는 메소드
	 * @param pInspectUrl AppIron 서버의 Context Url주소
	 * @param pTimeout AppIron 타임아웃(1..60)초
	 * @return AppIron Return Data
	 */
	public synchronized String authApp(String pInspectUrl, int pTimeout) {
		// Only 1 to 60 seconds is accepted; the same value is used for both socket and device id
		// timeouts.
		if (pTimeout < 1 || pTimeout > 60) {
			throw new RuntimeException("Invalid timeout value.");
		}
		return authApp(context, pInspectUrl, packageName, version, pTimeout, pTimeout);
	}
	
	public native String authApp(Context pContext, String pInspectUrl, String pAppId,
            String pAppVer, int pSocketTimeout, int pDeviceidTimeout);
	
	public native String getSessionId();
	
	public native String getToken();

    public native String getAppIronDeviceId(Context pContext);
		
	public String getEncodedSToken() {
		// null until the service has stored a "0000" result.
		return getSToken() == null ? null : URLEncoder.encode(getSToken());
	}
	
	public String getEncodedToken() {
		return getToken() == null ? null : URLEncoder.encode(getToken());
	}

	public synchronized String registDevice(String registNonce, String url) {
		return registDevice(context, registNonce, url);
	}

	public String getAppIronDeviceId() {
		return getAppIronDeviceId(context);
	}

    public native String registDevice(Context pContext, String registNonce, String url);

	/** AuthApp */
    public String internalAuthApp() {
    	return internalAuthApp(context);
    }

    /** AuthApp */
    public native String internalAuthApp(Context context);

	private String stoken;
	private String ssessionid;
	private String scode;
	
	public String getSToken() {
		return stoken;
	}

	void setSToken(String stoken) {
		this.stoken = stoken;
	}

	public String getSSessionId() {
		return ssessionid;
	}
	
	void setSSessionId(String ssessionid) {
		this.ssessionid = ssessionid;
	}
	
	void setSCode(String scode) {
		this.scode = scode;
	}

	public String getSCode() {
		return scode;
	}
	
}
