package com.ixvivia.appiron.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.ixvivia.appiron.android.common.AppIronConst;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 앱 이름,해쉬코드,라이브러리 코드,패키지 구조를 되는것을 방지하기 위해 서버에서 앱의 고유값을 추출하는 서비스
 *
 */
public class AppIronService extends Service {

	/** Logcat Tag */
	private static final String TAG = "AppIronService";

	/** 서비스 메인 스레드 */
	private AppIronThread thread = null;

    /** 서비스에 전달된 파라메터를 읽어오기 위한 클래스 */
    private Intent intent = null;
	

	/** 셋팅해주기 시작한다. */
	public void onCreate() {
		// 외부의 시그널을 받기위해서 register해준다.
		IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenLockReceiver, screenStateFilter);
	}


    private AppIronThread createThread() {
        AppIronThread thread = new AppIronThread();
        thread.setContext(super.getApplicationContext());

		// Fallbacks when the intent carries no extras: 1800 seconds timeout and an interval of 60
		// seconds, in milliseconds as the thread sleeps.
		int timeout = AppIronConst.AuthService.DEFAULT_TIMEOUT;
        int interval = AppIronConst.AuthService.DEFAULT_INTERVAL * 1000;
        String url = null;
        Messenger messenger = null;
        Bundle bundle = this.intent.getExtras();
        if (bundle != null) {
            url = bundle.getString(AppIronConst.AuthService.PARAM_URL);
            interval = bundle.getInt(AppIronConst.AuthService.PARAM_INTERVAL, interval);
            timeout = bundle.getInt(AppIronConst.AuthService.PARAM_TIMEOUT, timeout);

            messenger = bundle.getParcelable(AppIronConst.AuthService.PARAM_CALLBACK_HANDLER);
        }

        if (url == null) {
            Log.e(TAG, "AppIron Target Server is NULL !!!");
        }

        if (messenger == null) {
            Log.e(TAG, "AppIron CallBack Messenger is NULL !!!");
        }

        thread.setTimeout(timeout);
        thread.setInterval(interval);
        thread.setDaemon(true);
        thread.setUrl(url);
        thread.setMessenger(messenger);

        return thread; 
    }
	
	/**
	 *  전달받은 파라메터로 검사 스레드를 시작한다
	 *
	 */
	public void onStart(Intent intent, int startId) {
		// A null intent carries no parameters, so the thread is not created from it.
		if (intent == null) return;
		this.intent = intent;

		// Later starts with new extras do not rebuild a running thread; its settings stay in
		// effect. A thread that has ended is rebuilt from the new intent.
		if (thread == null || thread.getState() == Thread.State.TERMINATED) {
            thread = createThread();
        }

		if (!thread.isAlive()) {
			try {
				thread.start();
			} catch (Exception e) {
			}
		}
	}

	/** 
	 * Reveiver선언 - 화면이 켜질때 꺼질때를 알아내서 처리하기 위해서 받아서 처리한다.
	 */
	private BroadcastReceiver screenLockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			// Screen off stops the loop and drops the thread; screen on builds a new one from the
			// last stored intent.
			if (receivedIntent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				if (thread != null) {
					thread.stopService();
				}

				thread = null;
			} else if (receivedIntent.getAction().equals(Intent.ACTION_SCREEN_ON) && intent != null) {
				// Without a stored intent (no onStart yet, or a restart with a null intent) there are
				// no parameters, so no thread is built, as in onStart.
				thread = createThread();
				thread.start();
			}
		}
	};

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDestroy() {
		super.onDestroy();
		// 리시버를 해제한다.
		this.unregisterReceiver(screenLockReceiver);
		// 스레드 내부적으로 삭제한다.
		if (thread != null) {
			thread.stopService();
			thread.interrupt();
		}
	}

	private static class AppIronThread extends Thread {

		private Context context;

        private volatile boolean running;

        private int interval;

		private int timeout;

		private String url;

		private Messenger messenger;

		public void setMessenger(Messenger messenger) {
			this.messenger = messenger;
		}

		private void setUrl(String url) {
			this.url = url;
		}

		private void setInterval(int interval) {
			this.interval = interval;
		}

		private void setTimeout(int timeout) {
			this.timeout = timeout;
		}

        private void setContext(Context context) {
            this.context = context;
        }

        private void stopService() {
            this.running = false;
        }

        private boolean isRunning() {
            return this.running;
		}

		@Override
		public void run() {
			internalRun();
		}

        private void internalRun() {
			// Without a url running stays false, so the loop body never runs and the thread ends
			// at once.
			if (url == null) {
				Log.e(TAG, "AppIron Target Server is NULL !!!");
			} else {
                this.running = true;
            }

            AppIron appiron = AppIron.getInstance(context);
            // 서비스 종료 시간
            long finishedTime = toFinishedTime( this.timeout );
            long currentTime = currentTime();

			// 간격을 두고 앱 정보를 서버에 전송한다.
			while (running && currentTime <= finishedTime) {
                String result = appiron.authApp(url);
                appiron.setSCode(result);

                // Session id and token are refreshed only on "0000"; other codes resend the
                // previously stored values.
                if (result.equals(AppIronConst.AuthCheckReturnCode.SUCCESS)) {
                    appiron.setSSessionId(appiron.getSessionId());
                    appiron.setSToken(appiron.getToken());
                }

				String[] res = { appiron.getSSessionId(), appiron.getSToken() };

                Message appironResult = new Message();
                // result must be numeric, or parseInt throws and ends the thread.
                appironResult.what = Integer.parseInt(result);
                appironResult.obj = res;

				try {
					Log.i(TAG, "send res...!");
					// messenger may be null when no callback handler was passed, which throws
					// here.
					messenger.send(appironResult);
				} catch (RemoteException re) {
                }

                try {
                    Thread.sleep(interval);
                } catch (Exception e) {
                }

                currentTime = currentTime();
			}

            running = false;

            // when the timeout has passed, stop the service
            if (currentTime > finishedTime) {
                appiron.stopService();
            }
		}

		/**
		 * 원하는 포멧으로 현재시간 생성
		 * @return
		 */
		private long currentTime() {
			Date d = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
			try {
				return Long.parseLong(sdf.format(d));
			} catch (Exception e) {
				e.printStackTrace();
				// Returning 0 for both values lets the loop run at most once when formatting
				// fails.
				return 0;
			}
		}
		/**
		 * 현재시간에 주어진 초를 더한 종료시간을 같은 포멧으로 생성
		 * @param times 초
		 * @return
		 */
		private long toFinishedTime(int times) {
			Date d = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);   
			cal.add(Calendar.SECOND, times);
			Date targetTime = cal.getTime();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
			try {
				return Long.parseLong(sdf.format(targetTime));
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
        
	}/* inner class AppIronThread */
}
