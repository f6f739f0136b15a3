/*
 * Records a phone call into a file on external storage. A start intent carrying a phone number
 * only stores that number and the incoming/outgoing folder in fields. A start without one reads
 * recording settings from the default preferences and chooses microphone or voice-call source by
 * the call direction; if no number was ever stored, it uses "errnumber" as an outgoing call. An
 * optional start delay is waited by posting onStart again through a Handler. Recording begins only
 * while the telephony call state is off-hook, writing to a file whose name getRecordFilePath
 * builds from time, number, rate, channels and source. recordStopRelase, called from onDestroy or
 * after a failure, undoes only what the m_isRecord and m_isNotify flags show was started.
 */
package kz.talrolor.vrecorder.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

import kz.talrolor.vrecorder.R;
import kz.talrolor.vrecorder.activity.RecordPhoneNowActivity;
import kz.talrolor.vrecorder.common.Common;
import kz.talrolor.vrecorder.common.Logger;

public class ServiceRecordPhone extends Service
{
	// 自クラス名
	private final String CLASS_NAME="ServiceRecordPhone";
	
	// 録音するもの
	private MediaRecorder m_recorder;
	// 自アプリの名前
	private String m_myAplName=null;
	
	// Notify処理用のID
	private final int NOTIFY_ID=120701002;
	
	// 録音状態
	private boolean m_isRecord=false;
	/**
	 * Set after startForeground succeeds; recordStopRelase calls stopForeground only while it is
	 * true.
	 */
	private boolean m_isNotify=false;
	
	// その他便利ツール
	private Common m_Common=null;
	/**
	 * Used by showServiceMessage and closed at the very end of onDestroy.
	 */
	private Logger m_Logger=null;
	// Runs onStart again once a start delay has passed; cleared in onDestroy.
	private Handler m_hdDelayStart=new Handler();
	
	// 電話番号、inoutフォルダ名、録音ファイル名を保持する変数
	private String m_PhoneNumber=null;
	/**
	 * Folder name for the call direction, compared with Common.TAB_OUTGOING and
	 * Common.TAB_INCOMING when picking the source and the delay. Kept across starts, so a later
	 * start without a number still knows it.
	 */
	private String m_inoutPath=null;
	/**
	 * Path of the file being written; getRecordFilePath computes it just before the recorder is
	 * built.
	 */
	private String m_filePath=null;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means no client can bind; only start intents drive this service.
		return null; 
	}



	@Override
	public void onCreate()
	{
		super.onCreate();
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
			// Read on every start because showServiceMessage puts it in front of each message.
			m_myAplName=getResources().getString(R.string.app_label);

			// The file lives on external storage, so nothing happens unless it is mounted; only an
			// error is logged.
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				m_Logger.errLog(CLASS_NAME, "onStart", getResources().getString(R.string.Error_NotSdcart));
			}
			else if(m_isRecord)
			{
				// A start while recording is refused, so the running recorder is never replaced.
				showServiceMessage(getResources().getString(R.string.ServiceRecordPhone_NowRecording));
				m_Logger.warnLog(CLASS_NAME, "onStart", "Start Failed,Now Recording");
			}
			else if(intent.getStringExtra(Common.SERVICE_RECORDPHONE_EXTRA_PHONE_NUMBER)!=null)
			{
				// This branch only stores the call details; no recording starts on this intent.
				m_PhoneNumber=intent.getStringExtra(Common.SERVICE_RECORDPHONE_EXTRA_PHONE_NUMBER);
				m_inoutPath=intent.getStringExtra(Common.SERVICE_RECORDPHONE_EXTRA_INOUT_PATH);
				
				m_Logger.infoLog(CLASS_NAME, "onStart", "Get Number = " + m_PhoneNumber);
				m_Logger.infoLog(CLASS_NAME, "onStart", "Get InOutPath = " + m_inoutPath);
			}
			else
			{
				// The fallback applies only if no earlier start stored details. For example, a new
				// service started with no extras records as an outgoing call to "errnumber".
				if(m_PhoneNumber==null && m_inoutPath==null)
				{
					// 電話番号を取得できなかった場合はエラー番号と発信扱いで録音する
					showServiceMessage(getString(R.string.ServiceRecordPhone_ErrorGetNumber1) + "errnumber" + getString(R.string.ServiceRecordPhone_ErrorGetNumber2));
					
					m_PhoneNumber="errnumber";
					m_inoutPath=Common.TAB_OUTGOING;
					
					m_Logger.infoLog(CLASS_NAME, "onStart", "ReGet Number = " + m_PhoneNumber);
					m_Logger.infoLog(CLASS_NAME, "onStart", "ReGet InOutPath = " + m_inoutPath);
				}

				SharedPreferences prefSettings=PreferenceManager.getDefaultSharedPreferences(this);
        		String aplVersion=prefSettings.getString(Common.SETTING_KEY_APL_VERSION, null);
        		// Settings are stored as strings. A missing key parses as 0, which the check below
        		// treats as uninitialised. A non-numeric value throws, and the catch at the end
        		// handles it.
        		int samplingRate=Integer.parseInt(prefSettings.getString(Common.SETTING_KEY_SAMPLING_RATE, "0"));
       			int audioChannels=Integer.parseInt(prefSettings.getString(Common.SETTING_KEY_AUDIO_CHANNELS, "0"));
       			boolean isAudioSourceVoiceCall=prefSettings.getBoolean(Common.SETTING_KEY_IS_AUDIO_SOURCE_VOICE_CALL,false);

       			int audioSource=0;
				String audioSourceStr="";
        		String audioChannelsStr;
				String delayMsg="";

        		// Any missing setting ends the start with only a log entry; nothing is recorded.
        		if(samplingRate==0 || audioChannels==0 || aplVersion==null)
        		{
        			m_Logger.errLog(CLASS_NAME, "onStart", getResources().getString(R.string.Error_NotInitSettings));
        		}
        		else
        		{
					// With voice call off, the source is MIC. Scope ALL gives VOICE_CALL. Scope
					// OUT gives VOICE_CALL only for outgoing calls, and IN only for incoming ones;
					// otherwise MIC. A scope value matching none of these leaves the source 0 with
					// an empty label.
					if(isAudioSourceVoiceCall)
					{
						String isAudioSourceVoiceCall_Scope=prefSettings.getString(Common.SETTING_KEY_IS_AUDIO_SOURCE_VOICE_CALL_SCOPE,Common.SETTING_KEY_IS_AUDIO_SOURCE_VOICE_CALL_SCOPE_ALL_VALUE);
						m_Logger.infoLog(CLASS_NAME, "onStart", "AudioSourceVoiceCall Scope = " + isAudioSourceVoiceCall_Scope);
						if(isAudioSourceVoiceCall_Scope.equals(Common.SETTING_KEY_IS_AUDIO_SOURCE_VOICE_CALL_SCOPE_ALL_VALUE))
						{
							audioSource=MediaRecorder.AudioSource.VOICE_CALL;
							audioSourceStr=getString(R.string.AudioSourceVoiceCallString);
						}
						else if(isAudioSourceVoiceCall_Scope.equals(Common.SETTING_KEY_IS_AUDIO_SOURCE_VOICE_CALL_SCOPE_OUT_VALUE))
						{
							if(m_inoutPath.equals(Common.TAB_OUTGOING))
							{
								audioSource=MediaRecorder.AudioSource.VOICE_CALL;
								audioSourceStr=getString(R.string.AudioSourceVoiceCallString);
							}
							else
							{
								audioSource=MediaRecorder.AudioSource.MIC;
								audioSourceStr=getString(R.string.AudioSourceMicString);
							}
						}
						else if(isAudioSourceVoiceCall_Scope.equals(Common.SETTING_KEY_IS_AUDIO_SOURCE_VOICE_CALL_SCOPE_IN_VALUE))
						{
							if(m_inoutPath.equals(Common.TAB_INCOMING))
							{
								audioSource=MediaRecorder.AudioSource.VOICE_CALL;
								audioSourceStr=getString(R.string.AudioSourceVoiceCallString);
							}
							else
							{
								audioSource=MediaRecorder.AudioSource.MIC;
								audioSourceStr=getString(R.string.AudioSourceMicString);
							}
						}
					}
					else
					{
						audioSource=MediaRecorder.AudioSource.MIC;
						audioSourceStr=getString(R.string.AudioSourceMicString);
					}
					
					
					// The count is compared as text with the mono and stereo resource strings; any
					// other value is labelled unknown. The label goes only to the log.
					if(Integer.toString(audioChannels).equals(getString(R.string.AudioChannelsMonoInt)))
					{
						audioChannelsStr=getString(R.string.AudioChannelsMonoString);
					}
					else if(Integer.toString(audioChannels).equals(getString(R.string.AudioChannelsStereoInt)))
					{
						audioChannelsStr=getString(R.string.AudioChannelsStereoString);
					}
					else
					{
						audioChannelsStr=getString(R.string.AudioUnknownString);
					}
					
					m_Logger.infoLog(CLASS_NAME, "onStart", "Get AudioSource = " + audioSourceStr + ":" + Integer.toString(audioSource));
					m_Logger.infoLog(CLASS_NAME, "onStart", "Get SamplingRate = " + Integer.toString(samplingRate));
					m_Logger.infoLog(CLASS_NAME, "onStart", "Get AudioChannels = " + audioChannelsStr + ":" + Integer.toString(audioChannels));

					// Delay in milliseconds, stored as a string; the default "0" means no delay.
					int delayStartMsec=Integer.parseInt(prefSettings.getString(Common.SETTING_KEY_IS_PHONE_RECEIVE_DELAY_START_MSEC, "0"));
					
					m_Logger.infoLog(CLASS_NAME, "onStart", "Get DelayStart Msec = " + Integer.toString(delayStartMsec));

					// delayMsg also serves as the flag that a delay applies. It stays empty when
					// the scope does not match the call direction. Seconds are shown by integer
					// division, so 2500 ms prints "2".
					if(delayStartMsec!=0)
					{
						String delayStartMsec_Scope=prefSettings.getString(Common.SETTING_KEY_IS_PHONE_RECEIVE_DELAY_START_MSEC_SCOPE,Common.SETTING_KEY_IS_PHONE_RECEIVE_DELAY_START_MSEC_SCOPE_ALL_VALUE);
						m_Logger.infoLog(CLASS_NAME, "onStart", "DelayStart Scope = " + delayStartMsec_Scope);
						if(delayStartMsec_Scope.equals(Common.SETTING_KEY_IS_PHONE_RECEIVE_DELAY_START_MSEC_SCOPE_ALL_VALUE))
						{
							delayMsg=getString(R.string.ServiceRecordPhone_DelayMessage1) + Integer.toString(delayStartMsec/1000) + getString(R.string.ServiceRecordPhone_DelayMessage2);
						}
						else if(delayStartMsec_Scope.equals(Common.SETTING_KEY_IS_PHONE_RECEIVE_DELAY_START_MSEC_SCOPE_OUT_VALUE))
						{
							if(m_inoutPath.equals(Common.TAB_OUTGOING))
							{
								delayMsg=getString(R.string.ServiceRecordPhone_DelayMessage1) + Integer.toString(delayStartMsec/1000) + getString(R.string.ServiceRecordPhone_DelayMessage2);
							}
						}						
						else if(delayStartMsec_Scope.equals(Common.SETTING_KEY_IS_PHONE_RECEIVE_DELAY_START_MSEC_SCOPE_IN_VALUE))
						{
							if(m_inoutPath.equals(Common.TAB_INCOMING))
							{
								delayMsg=getString(R.string.ServiceRecordPhone_DelayMessage1) + Integer.toString(delayStartMsec/1000) + getString(R.string.ServiceRecordPhone_DelayMessage2);
							}
						}
					}
					
					// A delay that applies is waited without blocking the main thread: onStart runs
					// again once it has passed, and that run does not wait a second time. The wait
					// comes before the call-state check, so the call must still be off-hook after it.
					if(!delayMsg.isEmpty() && !intent.getBooleanExtra(Common.SERVICE_RECORDPHONE_EXTRA_DELAYED, false))
					{
						// The flag goes into the same Intent object the Runnable hands back, which
						// is how the later run sees it. That run reuses the original startID.
						intent.putExtra(Common.SERVICE_RECORDPHONE_EXTRA_DELAYED, true);
						m_hdDelayStart.postDelayed(new Runnable(){public void run(){onStart(intent, startID);}}, delayStartMsec);
						// The service stays started with nothing recorded until the posted run
						// happens or onDestroy cancels it.
						return;
					}

					TelephonyManager telephonyManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);

					// Any state other than off-hook, such as idle or ringing, only shows a
					// message; nothing is recorded.
					int callState=telephonyManager.getCallState();
					if(callState!=TelephonyManager.CALL_STATE_OFFHOOK)
					{
						// 通話中でないので録音しない
						showServiceMessage(getResources().getString(R.string.ServiceRecordPhone_NotCalling));
					}
					else
					{
						String speakerPhoneMsg=intent.getStringExtra(Common.SERVICE_RECORDPHONE_EXTRA_SPEAKER_PHONE_MSG);
						// Placeholder text appended to the start message when the extra is absent.
						if(speakerPhoneMsg==null){speakerPhoneMsg="nothing";}
						
						if (delayMsg.isEmpty())
        				{
							showServiceMessage(getResources().getString(R.string.ServiceRecordPhone_StartNow) + speakerPhoneMsg);
        				}
        				else
						{
							showServiceMessage(getResources().getString(R.string.ServiceRecordPhone_StartNow) + speakerPhoneMsg + "\n" + delayMsg);
						}

						// The file name takes the current time here, so a delayed start is named
						// by when recording began.
						m_filePath=getRecordFilePath(m_inoutPath,m_PhoneNumber,samplingRate,audioChannels,audioSource);
						m_Logger.infoLog(CLASS_NAME, "onStart", "Record Prepare = " + m_filePath);
						m_recorder = new MediaRecorder();

						// Same call order as any MediaRecorder setup: source, format, encoder
						// settings, file, then prepare() and start().
						m_recorder.setAudioSource(audioSource);
						m_recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
						m_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
						m_recorder.setAudioChannels(audioChannels);
						m_recorder.setAudioEncodingBitRate(Common.RECORD_ENCORDING_BITRATE);
						m_recorder.setAudioSamplingRate(samplingRate);
						m_recorder.setOutputFile(m_filePath);

						m_recorder.prepare();
						m_Logger.infoLog(CLASS_NAME, "onStart", "Record Start");
						m_recorder.start();
						m_isRecord=true;

						// 録音ファイルの初期カテゴリを保存する
						SharedPreferences prefSettings_Memo=getSharedPreferences(Common.MEMO_SETTING_FILE_NAME, MODE_PRIVATE);
						SharedPreferences.Editor editor=prefSettings_Memo.edit();
						File file=new File(m_filePath);
						// Initial category keyed by the file's name plus the category suffix.
						// commit() writes synchronously.
						editor.putString(file.getName() + Common.SETTING_KEY_CATEGORY_FOOTER, getString(R.string.InitCategory));
						editor.commit();

						// when()に与える値はイベントの発生した時間をあらわすものなので、今の時間をいれる
						int icon = R.drawable.state_recordnow;
						long when = System.currentTimeMillis();
						Notification notification = new Notification(icon,getResources().getString(R.string.ServiceRecordPhone_NotifyTitle),when);
						// Tapping the notification opens RecordPhoneNowActivity, with request code
						// 0 and no flags.
						Intent notificationIntent = new Intent(getBaseContext(),RecordPhoneNowActivity.class);
						PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(),0,notificationIntent,0);
						notification.setLatestEventInfo(getBaseContext(),getString(R.string.app_label),getResources().getString(R.string.ServiceRecordPhone_NotifyMessage),contentIntent);
						notification.flags|=Notification.FLAG_ONGOING_EVENT;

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

						// Foreground status keeps the service running visibly for the whole call;
						// m_isNotify is set only if this returns.
						startForeground(NOTIFY_ID, notification);
						m_isNotify=true;
					}
        		}
			}
		}
		catch(Exception e)
		{
			// Any exception in onStart, including preference parse errors, lands here and undoes
			// what was started.
			m_Logger.errLog(e, CLASS_NAME, "onStart");
			recordStopRelase();	// recordStopRelase内で例外処理しているので、ここでは例外処理しない
			m_Common.showMessageLong(getResources().getString(R.string.Error_RecordStart));
		}
	}	
	
	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		m_Logger.infoLog(CLASS_NAME, "onDestroy", "");
		// Cancelling a pending delayed start keeps a posted onStart from building a recorder after
		// the service is gone.
		m_hdDelayStart.removeCallbacksAndMessages(null);
		recordStopRelase();
		// Closed last, because recordStopRelase still logs through it.
		m_Logger.close();
	}

	/**録音を終了させ、録音オブジェクトの後始末をします。
	 */
	private void recordStopRelase()
	{
		m_Logger.infoLog(CLASS_NAME, "recordStopRelase", "");
		try
		{
			if(m_recorder!=null)
			{
				if(m_isRecord)
				{
					m_Logger.infoLog(CLASS_NAME, "recordStopRelase", "Rcord Stop");
					// stop() throws when the call ends before any audio arrived; the recorder is
					// still reset and released below, and m_isRecord cleared.
					try
					{
						m_recorder.stop();
						// The stop message is shown only when stop() returns normally.
						showServiceMessage(getResources().getString(R.string.ServiceRecordPhone_StopNow));
					}
					catch(RuntimeException e){m_Logger.errLog(e, CLASS_NAME, "recordStopRelase");}
				}
				else
				{
					m_Logger.warnLog(CLASS_NAME, "recordStopRelase", "Stop Failed,Not Recording");
				}

				// reset() then release() frees the native recorder. The null lets a later start
				// build a fresh one.
				m_recorder.reset();
				m_recorder.release();
				m_recorder=null;
				m_Logger.infoLog(CLASS_NAME, "recordStopRelase", "Rcord Release OK");
			}
			m_isRecord=false;
		}
		catch(Exception e){m_Logger.errLog(e, CLASS_NAME, "recordStopRelase");}
		// Notification teardown has its own try, so a failure while releasing the recorder still
		// leaves the foreground state.
		try
		{
			if(m_isNotify)
			{
				m_Logger.infoLog(CLASS_NAME, "recordStopRelase", "Notify Stop");
				stopForeground(true);
			}
			m_isNotify=false;
		}
		catch(Exception e){m_Logger.errLog(e, CLASS_NAME, "recordStopRelase");}
	}
	
	/**アプリ名を付けたメッセージを表示させます。
	 * @param msg　Activity以外から表示させるメッセージ
	 */
	private void showServiceMessage(String msg)
	{
		// The message is prompt 1, the app name and prompt 2, then a line break and msg.
		m_Common.showMessageLong(getString(R.string.PhoneStateReceiver_MessagePrompt1)+ m_myAplName + getString(R.string.PhoneStateReceiver_MessagePrompt2) +"\n"+ msg);
	}
	
	/**電話種別、録音対象者、サンプリングレート、チャンネル数、取得方法をもとに録音ファイルのパスを算出して返却します。
	 * @param inoutPath	電話種別（発信時・着信時）
	 * @param phoneNumber	相手の電話番号
	 * @param samplingRate	サンプリングレート
	 * @param audioChannels	録音チャンネル数
	 * @param audioSource	取得方法
	 * @return	算出した録音ファイルのパス
	 * @throws Exception
	 */
	private String getRecordFilePath(String inoutPath,String phoneNumber,int samplingRate,int audioChannels,int audioSource) throws Exception
	{
		m_Logger.infoLog(CLASS_NAME, "GetRecordFilePath", "");

		String rate="";
		String filePath="";
		
		// A null or empty number both become "errnumber", so the file name always has a number
		// part.
		if(phoneNumber==null){phoneNumber="errnumber";}
		else if(phoneNumber.isEmpty()){phoneNumber="errnumber";}
		
		// KHZ表記 = Config(Hz)/1000 小数点以下は切り捨てる
		rate=Integer.toString(samplingRate/1000);
		filePath=Environment.getExternalStorageDirectory() + "/" + Common.SDCARD_ROOT_RECORD_PATH + "/" + inoutPath;

		// ディレクトリがないときは作成する
		File rootFolder=new File(filePath);
		if(!rootFolder.exists())
		{
			m_Logger.infoLog(CLASS_NAME, "GetRecordFilePath", "Mkdir = " + rootFolder.getPath());
			// mkdirs also creates any missing parent folders under the record root.
			rootFolder.mkdirs();
		}
		SimpleDateFormat df=new SimpleDateFormat("yyyyMMdd-HHmmss");
		// The name is time_number_kHz_channels_source plus Common.RECORD_SUFFIX. For example,
		// "errnumber" at 44100 Hz in 2 channels with source value s gives
		// "<yyyyMMdd-HHmmss>_errnumber_44_2_s" followed by the suffix.
		filePath=filePath + "/" + df.format(new Date(System.currentTimeMillis())) +"_"+ phoneNumber +"_"+ rate +"_"+ Integer.toString(audioChannels) +"_"+ Integer.toString(audioSource) + Common.RECORD_SUFFIX;
			
		return filePath;
	}
	
}
