package com.ixvivia.appiron.android.common;

/**
 * Inner classes are non-static, but their static final String constants are read without an
 * instance.
 */
public class AppIronConst {
	public class AuthService {
		//auth service url parameter
		public static final String PARAM_URL = "appiron.authapp.url";
		
		//auth service timeout parameter
		public static final String PARAM_TIMEOUT = "appiron.authapp.timeout";
		
		//auth service check interval parameter
		public static final String PARAM_INTERVAL = "appiron.authapp.interval";
		
		//auth service callback Handler paramter
		public static final String PARAM_CALLBACK_HANDLER = "appiron.authapp.callbackhandler";
		
		//default interval seconds
		public static final int DEFAULT_INTERVAL = 60;
		
		//default timeout seconds
		public static final int DEFAULT_TIMEOUT = 1800;
		
	}
	
	public class RegistryDeviceReturnCode {
		//authkey expired
		public static final String EXPIRED_AUTHKEY = "90001";
		//device already exist
		public static final String DEVICE_ALREADY_EXIST = "90002";
		//not found authkey
		public static final String NOTFOUND_AUTHKEY = "90003";
	}
	
	/**
	 * Codes returned by AppIron.authApp; AppIronBridge treats only SUCCESS as authenticated.
	 */
	public class AuthCheckReturnCode {
		//success code
		public static final String SUCCESS = "0000";
		//detect faked application
		public static final String DETECT_FAKED_APP = "9001";
		//detect root device
		public static final String DETECT_ROOT_DEVICE = "9002";
		//detect faked library
		public static final String DETECT_FAKED_LIB = "9003";
		/**
		 * Five digits, unlike the four-digit detection codes beside it.
		 */
		public static final String REPLACE_AUTH_VALUE = "90000";
	}
	
	/**
	 * SUCCESS has the same value as AuthCheckReturnCode.SUCCESS, so comparing against either
	 * constant gives the same result.
	 */
	public class DoubleCheckRetrunCode {
		//success code
		public static final String SUCCESS = "0000";
		//not found session_id cookie
		public static final String NOTFOUNDSESSION = "7001";
		//session timeover
		public static final String SESSIONTIMEOVER = "7002";
		//miss match token
		public static final String MISSMATCHTOKEN = "7003";
		
	}
	
	
}
