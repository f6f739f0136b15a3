/*
 * Records audio on request as a started service. onStart reads the output path, audio source,
 * channel count and sampling rate from the starting intent, sets up a MediaRecorder for AAC in an
 * MPEG-4 container, starts it, stores an initial category for the new file, and moves the service
 * to the foreground with an ongoing notification that opens MainTabActivity. The flags m_isRecord
 * and m_isNotify record how far starting got, so recordStopRelase, called from onDestroy or after
 * a failed start, undoes only those steps.
 */
package kz.talrolor.vrecorder.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.File;

import kz.talrolor.vrecorder.R;
import kz.talrolor.vrecorder.activity.MainTabActivity;
import kz.talrolor.vrecorder.common.Common;
import kz.talrolor.vrecorder.common.Logger;

public class ServiceRecordNowActivity extends Service
{
	// NotifyのIDは独自のものを作ること？
	private final int NOTIFY_ID=120717001;
	// このクラスの名前
	private final String CLASS_NAME="ServiceRecordNowActivity";
	/**
	 * Created anew by each onStart that passes the settings check, and set back to null once
	 * released.
	 */
	private MediaRecorder m_recorder;
	/**
	 * True only between a successful start() and recordStopRelase; stop() is called only while
	 * this is set.
	 */
	private boolean m_isRecord=false;
	/**
	 * Set just after startForeground, so stopForeground runs only if the service really went
	 * foreground.
	 */
	private boolean m_isNotify=false;
	private Common m_Common=null;
	private Logger m_Logger=null;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means no client can bind; the service is driven by start intents alone.
		return null; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Built here because onStart and recordStopRelase log through m_Logger without a null
		// check.
		m_Common=new Common(getApplicationContext());
		m_Logger=new Logger(m_Common);	
		m_Logger.infoLog(CLASS_NAME, "onCreate", "");
	}

	@Override
	public void onStart(Intent intent, int startID)
	{
		super.onStart(intent, startID);
		m_Logger.infoLog(CLASS_NAME, "onStart", "");
		
		try
		{
				SharedPreferences prefSettings=PreferenceManager.getDefaultSharedPreferences(this);

				String recordFilePath=intent.getStringExtra(Common.SERVICE_RECORDNOW_EXTRA_FILE_PATH);
				// Missing int extras fall back to 0; only a zero sampling rate is rejected below,
				// while a zero source or channel count goes straight to the recorder.
				int audioSource=intent.getIntExtra(Common.SERVICE_RECORDNOW_EXTRA_AUDIO_SOURCE,0);
				String audioSourceStr=intent.getStringExtra(Common.SERVICE_RECORDNOW_EXTRA_AUDIO_SOURCE_STR);
				int audioChannels=intent.getIntExtra(Common.SERVICE_RECORDNOW_EXTRA_AUDIO_CHANNELS,0);
				String audioChannelsStr=intent.getStringExtra(Common.SERVICE_RECORDNOW_EXTRA_AUDIO_CHANNELS_STR);
				int samplingRate=intent.getIntExtra(Common.SERVICE_RECORDNOW_EXTRA_SAMPLING_RATE, 0);

				m_Logger.infoLog(CLASS_NAME, "onStart", "Get AudioSource = " + audioSourceStr + ":" + Integer.toString(audioSource));
				m_Logger.infoLog(CLASS_NAME, "onStart", "Get SamplingRate = " + Integer.toString(samplingRate));
				m_Logger.infoLog(CLASS_NAME, "onStart", "Get AudioChannels = " + audioChannelsStr + ":" + Integer.toString(audioChannels));

				// A missing path or zero rate skips recording; only an error is logged, and the
				// service stays started.
				if(recordFilePath == null || samplingRate == 0)
				{
					m_Logger.errLog(CLASS_NAME, "onStart", getResources().getString(R.string.Error_NotInitSettings));
				}
				else
				{
					m_recorder = new MediaRecorder();

					m_Logger.infoLog(CLASS_NAME, "onStart", "Record Prepare = " + recordFilePath);
					// MediaRecorder needs this order: source, output format, encoder and its
					// parameters, output file, then prepare() before start().
					m_recorder.setAudioSource(audioSource);
					m_recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					m_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					m_recorder.setAudioChannels(audioChannels);
					m_recorder.setAudioEncodingBitRate(Common.RECORD_ENCORDING_BITRATE);
					m_recorder.setAudioSamplingRate(samplingRate);
					m_recorder.setOutputFile(recordFilePath);

					m_recorder.prepare();
					m_Logger.infoLog(CLASS_NAME, "onStart", "Record Start");
					m_recorder.start();
					m_isRecord=true;

					// 録音ファイルの初期カテゴリを保存する
					SharedPreferences prefSettings_Memo=getSharedPreferences(Common.MEMO_SETTING_FILE_NAME, MODE_PRIVATE);
					SharedPreferences.Editor editor=prefSettings_Memo.edit();
					File file=new File(recordFilePath);
					// Key is the file's name plus the category suffix. For a path ".../a.m4a", the
					// key is "a.m4a" followed by Common.SETTING_KEY_CATEGORY_FOOTER. commit()
					// writes synchronously.
					editor.putString(file.getName() + Common.SETTING_KEY_CATEGORY_FOOTER, getString(R.string.InitCategory));
					editor.commit();

					// when()に与える値はイベントの発生した時間をあらわすものなので、今の時間をいれる
					int icon = R.drawable.state_recordnow;
					long when = System.currentTimeMillis();
					Notification notification = new Notification(icon,getResources().getString(R.string.RecordNowActivity_NotifyTitle),when);
					Intent notificationIntent = new Intent(getBaseContext(),MainTabActivity.class);
					// Tapping the notification opens MainTabActivity, with request code 0 and no
					// flags.
					PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(),0,notificationIntent,0);
					notification.setLatestEventInfo(getBaseContext(),getString(R.string.app_label),getResources().getString(R.string.RecordNowActivity_NotifyMessage),contentIntent);
					// An ongoing notification cannot be cleared by the user while recording lasts.
					notification.flags|=Notification.FLAG_ONGOING_EVENT;

					// The LED option comes from the default preferences and is off when unset.
					if(prefSettings.getBoolean(Common.SETTING_KEY_IS_RECORD_LED,false))
					{
						m_Logger.infoLog(CLASS_NAME, "onStart", "Notify LED On");
						notification.ledARGB=0xff0000ff;//Blue
						notification.ledOnMS=36000000;//10時間
						notification.flags|=Notification.FLAG_SHOW_LIGHTS;
					}
					else
					{
						 m_Logger.infoLog(CLASS_NAME, "onStart", "Notify LED Off");
					}

					m_Logger.infoLog(CLASS_NAME, "onStart", "Notify Start");
					startForeground(NOTIFY_ID, notification);
					m_isNotify=true;
				}
		}
		catch(Exception e)
		{
			// Any failure, including prepare() or start() throwing, tears down whatever was
			// started, then tells the user.
			m_Logger.errLog(e, CLASS_NAME, "onStart");
			recordStopRelase();	// recordStopRelase内で例外処理しているので、ここでは例外処理しない
			m_Common.showMessageLong(getResources().getString(R.string.Error_RecordStart_PleaseStop));
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		m_Logger.infoLog(CLASS_NAME, "onDestroy", "");
		// Stopping the service is what ends a recording and removes the notification.
		recordStopRelase();
	}

	/**録音を終了させ、録音オブジェクトの後始末をします。
	 */
	private void recordStopRelase()
	{
		m_Logger.infoLog(CLASS_NAME, "recordStopRelase", "");
		try
		{
			// A second call only logs, since m_recorder is then null and both flags are false.
			if(m_recorder!=null)
			{
				if(m_isRecord)
				{
					m_Logger.infoLog(CLASS_NAME, "recordStopRelase", "Record Stop");
					// stop() throws when no audio has arrived yet; the recorder is still reset,
					// released and the notification removed below.
					try{m_recorder.stop();}
					catch(RuntimeException e){m_Logger.errLog(e, CLASS_NAME, "recordStopRelase");}
				}
				else
				{
					m_Logger.warnLog(CLASS_NAME, "recordStopRelase", "Stop Failed,Not Recording");
				}

				// reset() then release() frees the native recorder. Clearing the field lets the
				// next onStart build a new one.
				m_recorder.reset();
				m_recorder.release();
				m_recorder=null;
				m_Logger.infoLog(CLASS_NAME, "recordStopRelase", "Record Release OK");
			}
			m_isRecord=false;
			try
			{
				if(m_isNotify)
				{
					m_Logger.infoLog(CLASS_NAME, "recordStopRelase", "Notify Stop");
					// Passing true also removes the notification.
					stopForeground(true);
				}
				m_isNotify=false;
			}
			catch(Exception e)
			{
				m_Logger.errLog(e, CLASS_NAME, "recordStopRelase");
			}
		}
		catch(Exception e){m_Logger.errLog(e, CLASS_NAME, "recordStopRelase");}
	}
}
