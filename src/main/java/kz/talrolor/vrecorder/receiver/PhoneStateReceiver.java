/*
 * Handles new-outgoing-call and phone-state broadcasts. It first stores the call direction and
 * number in default shared preferences. Then, if receive-recording is enabled, it drives
 * ServiceRecordPhone: outgoing and ringing broadcasts start the service with number and direction
 * extras, off-hook applies the speakerphone setting and starts the service again with a
 * speakerphone message, and idle stops it. A null or empty number is replaced by a placeholder,
 * and a notice is shown through Common. With recording disabled, the receiver closes the log file
 * shared by all Logger instances.
 */
package kz.talrolor.vrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import kz.talrolor.vrecorder.R;
import kz.talrolor.vrecorder.common.Common;
import kz.talrolor.vrecorder.common.Logger;
import kz.talrolor.vrecorder.service.ServiceRecordPhone;

/**
 * PhoneStateReceiverクラス
 * 
 * **********************************************************
 */
public class PhoneStateReceiver extends BroadcastReceiver{

	private final String CLASS_NAME = "PhoneStateReceiver";
	/**
	 * Stored and passed to the service in place of a null or empty number.
	 */
	private final String NONUMBER = "nonumber";
	private final String INTENT_CALL_NEW_OUTGOING = Intent.ACTION_NEW_OUTGOING_CALL;
	
	
	/**
	 * オーバーライド
	 * 
	 * @param	Context context
	 * @param	Intent intent
	 * @return	void
	 * 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// ローカル変数宣言
		Common common = new Common(context.getApplicationContext());
		// Constructing a Logger rereads the debug setting and can open the shared log file, so it
		// is done before any logging here.
		Logger logger = new Logger(common);
		logger.infoLog(CLASS_NAME,"onReceive","");
		
		try{
			// セットアップデフォルトプレファレンス
			SharedPreferences prefSettings = PreferenceManager.getDefaultSharedPreferences(context);
			
			// 受信録音設定取得
			boolean isPhoneReceive = prefSettings.getBoolean(Common.SETTING_KEY_IS_PHONE_RECEIVE, false);
			
		    // 発信判定
			if (intent.getAction().equals(INTENT_CALL_NEW_OUTGOING)) {
		    	String editor_state = Common.TAB_OUTGOING;
		    	// Null and empty numbers are both normalised to the placeholder before being
		    	// stored.
		    	String editor_number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		    	
		    	// 番号セット
		    	if(editor_number == null){
		    		editor_number = NONUMBER;
		    	}
		    	else{
		    		if(editor_number.isEmpty())	editor_number = NONUMBER;
		    	}
		    	
	    		logger.infoLog(CLASS_NAME, "onReceive", "Save Outgoing CallStateNow = " + editor_state);	
	    		logger.infoLog(CLASS_NAME, "onReceive", "Save Outgoing CallNumberNow");
		    	
	    		SharedPreferences.Editor editor = prefSettings.edit();
	    		editor.putString(Common.SETTING_KEY_CALL_STATE_NOW, editor_state);
	    		editor.putString(Common.SETTING_KEY_CALL_NUMBER_NOW, editor_number);
	    		// commit writes synchronously, so both values are in preferences before any
	    		// service start below.
	    		editor.commit();
		    	
		    }
		    // 受信判定
		    else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)){
		    	// Reached only for non-outgoing intents. A state other than ringing leaves the
		    	// stored state and number as they were. An intent without the state extra makes
		    	// equals throw on null, which the catch at the end reports.
		    	String editor_state = Common.TAB_INCOMING;
		    	String editor_number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

		    	// 番号セット
		    	if(editor_number == null){
		    		editor_number = NONUMBER;
		    	}
		    	else{
		    		if(editor_number.isEmpty())	editor_number = NONUMBER;
		    	}
		    	
	    		logger.infoLog(CLASS_NAME, "onReceive", "Save Incoming CallStateNow = " + editor_state);	
	    		logger.infoLog(CLASS_NAME, "onReceive", "Save Incoming CallNumberNow");
		    	
	    		SharedPreferences.Editor editor = prefSettings.edit();
	    		editor.putString(Common.SETTING_KEY_CALL_STATE_NOW, editor_state);
	    		editor.putString(Common.SETTING_KEY_CALL_NUMBER_NOW, editor_number);
	    		editor.commit();
		    }
			
		    // 受信録音しない場合
			if(!isPhoneReceive){
				// close also clears the static debug flag, so file logging stays off until a later
				// Logger finds the setting on.
				logger.infoLog(CLASS_NAME, "onReceive", "Not PhoneReceive");
				// ログクローズ
				logger.close();
			}
			else{
				// ローカル変数
				String phone_number = "";
				String phone_state = "";
				String speakerPhoneMsg = "";
				
				// サービスインテント
				Intent service = new Intent(context,ServiceRecordPhone.class);
				
				// 発信
				if (intent.getAction().equals(INTENT_CALL_NEW_OUTGOING)) {
			    	// Read again from the intent rather than from preferences. Here a null or
			    	// empty number also logs a warning and shows a notice.
			    	phone_number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			    	
			    	// 電話番号存在チェック
			    	if(phone_number == null){
		    			// エラー
			    		logger.warnLog(CLASS_NAME, "onReceive", "NEW_OUTGOING_CALL(PHONE CALLING) NUMBER = NULL");
		    			phone_number = NONUMBER;
				    	// The notice text is the first error string, the placeholder, then the
				    	// second error string, wrapped by showReceiveMessage in the app prompt.
				    	showReceiveMessage(common, logger, context, 
				    			context.getString(R.string.PhoneStateReceiver_ErrorGetNumber1) + phone_number + context.getString(R.string.PhoneStateReceiver_ErrorGetNumber2));
			    	}
			    	else{
			    		if(phone_number.isEmpty()){
			    			// エラー
				    		logger.warnLog(CLASS_NAME, "onReceive", "NEW_OUTGOING_CALL(PHONE CALLING) NUMBER = EMPTY");
			    			phone_number = NONUMBER;
					    	showReceiveMessage(common, logger, context, 
					    			context.getString(R.string.PhoneStateReceiver_ErrorGetNumber1) + phone_number + context.getString(R.string.PhoneStateReceiver_ErrorGetNumber2));
			    		}
			    		else{
			    			// 取得成功
							logger.infoLog(CLASS_NAME, "onReceive", "NEW_OUTGOING_CALL(PHONE CALLING) NUMBER = OK");
			    		}
			    	}
			    	
			    	// 呼び出しアクション
					service.putExtra(Common.SERVICE_RECORDPHONE_EXTRA_PHONE_NUMBER, phone_number);
					// The direction extra tells the service whether this is an outgoing or
					// incoming call.
					service.putExtra(Common.SERVICE_RECORDPHONE_EXTRA_INOUT_PATH, Common.TAB_OUTGOING);
					context.startService(service);
					
			    }
			    else{
			    	
			    	// 状態取得
			    	phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			    	
			    	// 着信
			    	if(phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING)){
				    	// Same normalisation as the outgoing branch, but the number comes from the
				    	// incoming-number extra.
				    	phone_number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				    	
				    	// 電話番号存在チェック
				    	if(phone_number == null){
			    			// エラー
				    		logger.warnLog(CLASS_NAME, "onReceive", phone_state + "(PHONE RINGING) NUMBER = NULL");
			    			phone_number = NONUMBER;
					    	showReceiveMessage(common, logger, context, 
					    			context.getString(R.string.PhoneStateReceiver_ErrorGetNumber1) + phone_number + context.getString(R.string.PhoneStateReceiver_ErrorGetNumber2));
				    	}
				    	else{
				    		if(phone_number.isEmpty()){
				    			// エラー
					    		logger.warnLog(CLASS_NAME, "onReceive", phone_state + "(PHONE RINGING) NUMBER = EMPTY");
				    			phone_number = NONUMBER;
						    	showReceiveMessage(common, logger, context, 
						    			context.getString(R.string.PhoneStateReceiver_ErrorGetNumber1) + phone_number + context.getString(R.string.PhoneStateReceiver_ErrorGetNumber2));
				    		}
				    		else{
				    			// 取得成功
								logger.infoLog(CLASS_NAME, "onReceive", phone_state + "(PHONE RINGING) NUMBER = OK");
				    		}
				    	}
				    	
				    	// 呼び出しアクション
						service.putExtra(Common.SERVICE_RECORDPHONE_EXTRA_PHONE_NUMBER, phone_number);
						service.putExtra(Common.SERVICE_RECORDPHONE_EXTRA_INOUT_PATH, Common.TAB_INCOMING);
						// The service is started at ringing and started again at off-hook below;
						// only idle stops it.
						context.startService(service);
						
			    	}
			    	// 電話受信状態
			    	else if(phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
			    		
			    		// オーディオマネージャ
			    		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			    		
			    		// スピーカーフォン状態取得
						String speakerPhone = prefSettings.getString(Common.SETTING_KEY_IS_SPEAKER_PHONE, Common.SETTING_KEY_IS_SPEAKER_PHONE_OFF_VALUE);
						
						// スピーカーフォン設定
			    		if(speakerPhone.equals(Common.SETTING_KEY_IS_SPEAKER_PHONE_ALWAYS_ON_VALUE)){
			    			// The always-on and temporary-on values both switch the speaker on
			    			// now. They differ only in the delayed switch-off further down.
			    			logger.warnLog(CLASS_NAME, "onReceive", "Speaker Phone = Always-On");
			    			speakerPhoneMsg = context.getString(R.string.RecordNowActivity_SpeakerPhone_AlwaysOn);
			    			audio.setSpeakerphoneOn(true);
			    		}
			    		else if(speakerPhone.equals(Common.SETTING_KEY_IS_SPEAKER_PHONE_TEMP_ON_VALUE)){
			    			logger.warnLog(CLASS_NAME, "onReceive", "Speaker Phone = Temporary-On");
			    			speakerPhoneMsg = context.getString(R.string.RecordNowActivity_SpeakerPhone_TempOn);
			    			audio.setSpeakerphoneOn(true);
			    		}
			    		else{
			    			// Any other stored value, including the off default used when nothing
			    			// is set, leaves the speaker state untouched rather than forcing it
			    			// off.
			    			logger.infoLog(CLASS_NAME, "onReceive", "Speaker Phone = Off");
			    			speakerPhoneMsg = context.getString(R.string.RecordNowActivity_SpeakerPhone_Off);
			    		}
						
						// スピーカーフォンメッセージセット
						service.putExtra(Common.SERVICE_RECORDPHONE_EXTRA_SPEAKER_PHONE_MSG, speakerPhoneMsg);
						
						
				    	// 通話開始
				    	logger.infoLog(CLASS_NAME, "onReceive", phone_state + "(TALK START)");
						// 通話録音スタート
						context.startService(service);
						
						// スピーカーフォン処理
						if((audio != null) && (speakerPhone.equals(Common.SETTING_KEY_IS_SPEAKER_PHONE_TEMP_ON_VALUE))){
							// Only temporary-on reaches this. The audio null check guards the
							// system-service lookup result.
							logger.warnLog(CLASS_NAME, "onReceive", "Speaker Phone = Off(Temporary-On)");
							// In temporary-on mode the speakerphone stays on for 500 ms after
							// startService and is then switched off. Always-on leaves it on. The
							// turn-off is posted rather than waited for, so the service, which
							// starts on this thread, begins recording first.
							new Handler().postDelayed(new Runnable(){
								public void run(){
									audio.setSpeakerphoneOn(false);
								}
							}, 500);
						}
			    	}
			    	// 待受状態
			    	else if(phone_state.equals(TelephonyManager.EXTRA_STATE_IDLE)){
				    	// 通話終了
				    	logger.infoLog(CLASS_NAME, "onReceive", phone_state + "(TALK END)");
				    	// 通話録音終了
				    	context.stopService(service);
			    	}
			    }
			}
		}
		catch(Exception e){
			// Any exception in this flow ends here. errLog writes it with its stack trace and
			// shows it through Common.
			logger.errLog(e,CLASS_NAME,"onReceive");
		}
	}
	
	
	/**
	 * 受信メッセージ表示
	 * 
	 * @param	Common common
	 * @param	Logger logger
	 * @param	Context context
	 * @param	String	msg
	 * @return	void
	 * 
	 */
	private void showReceiveMessage(Common common, Logger logger, Context context, String msg){
		try{
			// Create Vrec_MSG
			String myAplName = context.getResources().getString(R.string.app_label);
			// The notice is the first prompt string, the app label, the second prompt string, a
			// newline, then msg.
			common.showMessageLong(context.getString(R.string.PhoneStateReceiver_MessagePrompt1) + myAplName + context.getString(R.string.PhoneStateReceiver_MessagePrompt2) + "\n"
					+ msg);
		}
		catch(Exception e){
			// A failure while building or showing the notice is logged here and does not reach
			// onReceive.
			logger.errLog(e,CLASS_NAME,"showReceiveMessage");
		}		
	}
	
}
