/*
 * Runs a recording screen: the service class ServiceRecordNowActivity does the actual recording,
 * while this activity picks the recording settings, shows them and ticks an elapsed-time display.
 * recordStart reads the default SharedPreferences and the phone's call state, then chooses the
 * microphone or the voice-call audio source. It builds a file path under external storage, passes
 * that path and the settings to the service as intent extras, and starts a background thread that
 * posts the elapsed time to the UI through a Handler. recordStopRelase halts that thread and stops
 * the service; it is called by the stop button, by a failed start and from onDestroy. m_isRecord
 * is the flag the start and stop buttons check, and the ad view is skipped entirely when
 * Common.chkPlugin reports true.
 */
package kz.talrolor.vrecorder.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGListener;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

import kz.talrolor.vrecorder.R;
import kz.talrolor.vrecorder.common.Common;
import kz.talrolor.vrecorder.common.Logger;
import kz.talrolor.vrecorder.service.ServiceRecordNowActivity;
import kz.talrolor.vrecorder.view.OnClickListener_DefaultKoukoku;

public class RecordNowActivity extends Activity {

	/**
	 * Set to true only after the service has been started and the ticker launched; only
	 * recordStopRelase sets it back to false. The start button refuses to call recordStart again
	 * while it is true.
	 */
	private boolean m_isRecord = false;
	private TextView m_txtRecordTime = null;

	/**
	 * The ticker thread and the Handler it posts to are created together in recordStart and
	 * cleared together in recordStopRelase. A null m_thRecord tells recordStopRelase that there is
	 * no thread to halt.
	 */
	private Thread m_thRecord = null;
	/**
	 * Volatile because the UI thread writes it in recordStopRelase while the ticker loop reads it
	 * on its own thread; without it the loop might never see the halt.
	 */
	private volatile boolean m_thRecordHalt = false;
	private Handler m_hdRecord = null;

	/**
	 * These three ids are used both as menu item ids and as their sort order in
	 * onCreateOptionsMenu, and onOptionsItemSelected switches on them.
	 */
	private final int OPTION_DISABLE_KOUKOKU = 1;
	private final int OPTION_MENU_INFO = 2;
	private final int OPTION_MENU_CONFIG = 3;

	/**
	 * Passed to showDialog and matched in onCreateDialog, which builds the dialog the first time
	 * this id is shown.
	 */
	private final int DIALOG_VERIFY_OPEN_PLUGIN = 1105;

	private Common m_Common = null;
	private Logger m_Logger = null;
	private final String CLASS_NAME = "RecordNowActivity";

	/**
	 * recordStart sets this to either the in-call stop text or the plain stop text, and the stop
	 * button shows it after stopping.
	 */
	private String m_recordStopMsg = "";
	private Button m_btnDefaultKoukoku = null;
	private LinearLayout m_lytADGkoukoku = null;
	private ADG m_ADG = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recordnow);

		m_Common = new Common(getApplicationContext());
		m_Logger = new Logger(m_Common);
		m_Logger.infoLog(CLASS_NAME, "onCreate", "");

		try {

			m_btnDefaultKoukoku = (Button) findViewById(R.id.Btn_Default_Koukoku_record);
			m_lytADGkoukoku = (LinearLayout) findViewById(R.id.Lyt_ADG_Koukoku_record);

			// When chkPlugin is true, both the ad layout and the default button are hidden and no
			// ad view is created, so m_ADG stays null.
			if (m_Common.chkPlugin(getPackageManager())) {
				m_ADG = null;
				m_Logger.warnLog(CLASS_NAME, "onCreate", "Disable Koukoku(Plugin)");
				m_lytADGkoukoku.setVisibility(View.GONE);
				m_btnDefaultKoukoku.setVisibility(View.GONE);

			} else {
				m_ADG = new ADG(this);
				m_ADG.setLocationId("YOUR_ADG_LOCATION_ID");
				// The two ad callbacks swap visibility: a received ad shows the ad layout and
				// hides the default button, and a failed load does the reverse. The other four
				// callbacks do nothing.
				m_ADG.setAdListener(new ADGListener() {
					public void onReceiveAd() {
						m_Logger.infoLog(CLASS_NAME, "onReceiveAd", "");
						try {
							m_lytADGkoukoku.setVisibility(View.VISIBLE);
							m_btnDefaultKoukoku.setVisibility(View.GONE);
						} catch (Exception e) {
							m_Logger.warnLog(CLASS_NAME, "onReceiveAd", e.toString());
							e.printStackTrace();
						}
					}

					public void onFailedToReceiveAd() {
						m_Logger.infoLog(CLASS_NAME, "onFailedToReceiveAd", "");
						try {

							m_lytADGkoukoku.setVisibility(View.GONE);
							m_btnDefaultKoukoku.setVisibility(View.VISIBLE);

						} catch (Exception e) {
							m_Logger.warnLog(CLASS_NAME, "onFailedToReceiveAd", e.toString());
							e.printStackTrace();
						}
					}

					public void onInternalBrowserOpen() {

					}

					public void onInternalBrowserClose() {

					}

					public void onVideoPlayerStart() {

					}

					public void onVideoPlayerEnd() {

					}
				});
				m_lytADGkoukoku.addView(m_ADG);

				m_btnDefaultKoukoku.setOnClickListener(new OnClickListener_DefaultKoukoku(this, m_Logger));

			}

			m_txtRecordTime = (TextView) findViewById(R.id.txtRecordTime_record);

			ImageButton btnRecordStart = (ImageButton) findViewById(R.id.btnRecordStart_record);
			btnRecordStart.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					m_Logger.infoLog(CLASS_NAME, "btnRecordStart", "");

					Vibrator oVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					oVibrator.vibrate(Common.BUTTON_VIBRATOR_MSEC);

					// The start button is the only caller that checks m_isRecord before
					// recordStart; a second press while recording only shows a message.
					if (m_isRecord == false) {
						recordStart();

					} else if (m_isRecord == true) {
						m_Logger.warnLog(CLASS_NAME, "btnRecordStart", "Failed = Now Recording");
						m_Common.showMessage(getResources().getString(R.string.RecordNowActivity_NowRecording));
					}

				}
			});


			ImageButton btnRecordStop = (ImageButton) findViewById(R.id.btnRecordStop_record);
			btnRecordStop.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					m_Logger.infoLog(CLASS_NAME, "btnRecordStop", "");

					Vibrator oVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					oVibrator.vibrate(Common.BUTTON_VIBRATOR_MSEC);

					// m_recordStopMsg must be read before it is overwritten, because recordStart
					// is what sets it for the path that was taken.
					if (m_isRecord == true) {
						recordStopRelase();
						m_Common.showMessageLong(m_recordStopMsg);
						m_recordStopMsg = "DUMMY MESSAGE";

					} else {
						m_Logger.warnLog(CLASS_NAME, "btnRecordStop", "Failed = Not Recording");
						m_Common.showMessage(getResources().getString(R.string.RecordNowActivity_NotRecording));
						// Even when nothing is recording, this still stops the service and resets
						// the icon, because recordStopRelase does not depend on m_isRecord.
						recordStopRelase();
					}

				}
			});

			ImageButton btnGoHome = (ImageButton) findViewById(R.id.btnGoHome_record);
			btnGoHome.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					m_Logger.infoLog(CLASS_NAME, "btnGoHome", "");

					try {
						// Opens the home screen without finishing this activity, so onDestroy is
						// not triggered here and the service is not stopped.
						Intent i = new Intent(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_HOME);
						startActivity(i);

					} catch (Exception e) {
						m_Logger.errLog(e, CLASS_NAME, "btnGoHome");
					}

				}
			});

			// When the launching intent carries this extra as true, recording starts straight
			// away, with the same vibration the start button gives.
			if (getIntent().getBooleanExtra(Common.RECORD_EXTRA_START_NOW, false)) {
				Vibrator oVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				oVibrator.vibrate(Common.BUTTON_VIBRATOR_MSEC);

				recordStart();
			}

		} catch (Exception e) {
			// One catch covers the whole setup, so an exception part-way through leaves the
			// buttons after that point without listeners.
			m_Logger.errLog(e, CLASS_NAME, "onCreate");

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		m_Logger.infoLog(CLASS_NAME, "onResume", "");
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		m_Logger.infoLog(CLASS_NAME, "onKeyDown", "");

		switch (keyCode) {
			// Returning false without calling super skips Activity's default back-key handling for
			// this screen; every other key falls through to super.
			case KeyEvent.KEYCODE_BACK:
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		m_Logger.infoLog(CLASS_NAME, "onCreateDialog", "");

		Dialog dialog = null;
		switch (id) {

			case DIALOG_VERIFY_OPEN_PLUGIN:
				dialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.Dialog_OpenPluginApl_Title))
						.setMessage(getString(R.string.SelectRecFileActivity_OpenPluginMessage))
						.setPositiveButton(getString(R.string.Dialog_BtnOk),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Builds a store page URI by appending the plugin package
										// name to Common.GOOGLE_PALY_URL and opens it with
										// ACTION_VIEW; Cancel just dismisses the dialog.
										Uri uri = Uri.parse(Common.GOOGLE_PALY_URL + Common.PLUG_IN_PACKAGE_NAME);
										Intent i = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(i);
									}
								}).setNegativeButton(getString(R.string.Dialog_BtnCancel), null).create();
				break;


			// Any other id yields null, and the framework then shows no dialog.
			default:
				break;
		}
		return dialog;
	}

	//---------------------------------------------------------------
	// Option Menuの設定
	//---------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		m_Logger.infoLog(CLASS_NAME, "onCreateOptionsMenu", "");

		menu.add(1, OPTION_DISABLE_KOUKOKU, OPTION_DISABLE_KOUKOKU,
				getResources().getString(R.string.RecordNowActivity_OPTION_DISABLE_KOUKOKU))
				.setIcon(R.drawable.menu_disable_koukoku);

		menu.add(1, OPTION_MENU_INFO, OPTION_MENU_INFO,
				getResources().getString(R.string.RecordNowActivity_OPTION_MENU_INFO))
				.setIcon(R.drawable.menu_info);

		menu.add(1, OPTION_MENU_CONFIG, OPTION_MENU_CONFIG,
				getResources().getString(R.string.RecordNowActivity_OPTION_MENU_CONFIG))
				.setIcon(R.drawable.menu_settings);

		return true;
	}

	//---------------------------------------------------------------
	// Option Menuを選んだ場合の処理(Case文に追加アクションを記載)
	//---------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		m_Logger.infoLog(CLASS_NAME, "onOptionsItemSelected", "");

		try {

			switch (item.getItemId()) {
				case OPTION_DISABLE_KOUKOKU:
					// With the plugin present there is nothing to disable, so only a toast
					// appears; otherwise the dialog offers to open the plugin's store page.
					if (m_Common.chkPlugin(getPackageManager())) {
						Toast.makeText(getApplicationContext(), getString(R.string.RecordNowActivity_NowDisableKoukoku), Toast.LENGTH_SHORT).show();
					} else {
						showDialog(DIALOG_VERIFY_OPEN_PLUGIN);
					}
					break;

				//設定アクション
				case OPTION_MENU_CONFIG:
					m_Logger.infoLog(CLASS_NAME, "onOptionsItemSelected", "Select Config");
					Intent iCONFIG = new Intent(getApplicationContext(), SettingsPreferenceActivity.class);
					startActivity(iCONFIG);
					break;

				//詳細情報アクション
				case OPTION_MENU_INFO:
					m_Logger.infoLog(CLASS_NAME, "onOptionsItemSelected", "Select Info");
					Intent iInfo = new Intent(getApplicationContext(), InformationActivity.class);
					startActivity(iInfo);
					break;
			}

		} catch (Exception e) {
			m_Logger.errLog(e, CLASS_NAME, "onOptionsItemSelected");

		}

		// Returns true for every item, unknown ids included, so no item is passed on to super.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		m_Logger.infoLog(CLASS_NAME, "onPause", "");

	}

	@Override
	public void onStop() {
		super.onStop();
		m_Logger.infoLog(CLASS_NAME, "onStop", "");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		m_Logger.infoLog(CLASS_NAME, "onDestroy", "");

		// Leaving the activity for good halts the ticker and stops the recording service.
		recordStopRelase();

	}

	//--------------------------------------------------
	// 録音スタート
	//--------------------------------------------------
	private void recordStart() {
		m_Logger.infoLog(CLASS_NAME, "recordStart", "");

		try {
			SharedPreferences prefSettings = PreferenceManager.getDefaultSharedPreferences(this);
			AudioManager audioManager = null;
			String speakerPhone = "nothing";

			// aplVersion is only checked for null further down; a missing value blocks the start.
			String aplVersion = prefSettings.getString(Common.SETTING_KEY_APL_VERSION, null);

			// Both settings are stored as strings and fall back to "0", which later means "not
			// configured". A value that is not a number throws NumberFormatException, and the
			// outer catch handles it.
			int samplingRate = Integer.parseInt(prefSettings.getString(Common.SETTING_KEY_SAMPLING_RATE, "0"));
			int audioChannels = Integer.parseInt(prefSettings.getString(Common.SETTING_KEY_AUDIO_CHANNELS, "0"));

			boolean isAudioSourceVoiceCall = prefSettings.getBoolean(Common.SETTING_KEY_IS_AUDIO_SOURCE_VOICE_CALL, false);
			// Because this is fixed at true, the call-related branches below depend only on
			// callState and the voice-call setting.
			boolean isRecordNow_WithCalling = true;

			int audioSource = 0;
			String audioSourceStr = "";

			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			int callState = tm.getCallState();
			// The current call direction and number are read from preferences, not from
			// TelephonyManager; empty strings mean they were never stored.
			String state = prefSettings.getString(Common.SETTING_KEY_CALL_STATE_NOW, "");
			String number = prefSettings.getString(Common.SETTING_KEY_CALL_NUMBER_NOW, "");

			m_Logger.infoLog(CLASS_NAME, "recordStart",
					"IsRecordNow_WithCalling = Always " + Boolean.toString(isRecordNow_WithCalling));
			m_Logger.infoLog(CLASS_NAME, "recordStart", "CallStateNow = " + state);
			m_Logger.infoLog(CLASS_NAME, "recordStart", "CallNumberNow = " + number);

			if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
				m_Logger.warnLog(CLASS_NAME, "recordStart", "Now Calling");
			}

			//音声ソースの選択
			if (isAudioSourceVoiceCall && isRecordNow_WithCalling && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
				// Returns before any path is built or the service is started, so m_isRecord stays
				// false and only a log entry is made.
				if (state.isEmpty() || number.isEmpty()) {
					m_Logger.errLog(CLASS_NAME, "recordStart", getString(R.string.Error_NotGetPhoneSettings));
					return;
				}

				// A missing scope setting defaults to the ALL value, which always uses VOICE_CALL
				// during a call.
				String isAudioSourceVoiceCall_Scope = prefSettings.getString(Common.SETTING_KEY_IS_AUDIO_SOURCE_VOICE_CALL_SCOPE, Common.SETTING_KEY_IS_AUDIO_SOURCE_VOICE_CALL_SCOPE_ALL_VALUE);
				m_Logger.infoLog(CLASS_NAME, "recordStart", "AudioSourceVoiceCall Scope = " + isAudioSourceVoiceCall_Scope);

				if (isAudioSourceVoiceCall_Scope.equals(Common.SETTING_KEY_IS_AUDIO_SOURCE_VOICE_CALL_SCOPE_ALL_VALUE)) {
					audioSource = MediaRecorder.AudioSource.VOICE_CALL;
					audioSourceStr = getString(R.string.AudioSourceVoiceCallString);

				} else if (isAudioSourceVoiceCall_Scope.equals(Common.SETTING_KEY_IS_AUDIO_SOURCE_VOICE_CALL_SCOPE_OUT_VALUE)) {
					// For OUT scope, VOICE_CALL is used only when the stored call state string
					// equals the OUT value; an incoming call records from MIC. If the scope
					// matches none of the three values, audioSource stays 0 and its label stays
					// empty.
					if (state.equals(isAudioSourceVoiceCall_Scope)) {
						audioSource = MediaRecorder.AudioSource.VOICE_CALL;
						audioSourceStr = getString(R.string.AudioSourceVoiceCallString);
					} else {
						audioSource = MediaRecorder.AudioSource.MIC;
						audioSourceStr = getString(R.string.AudioSourceMicString);
					}

				} else if (isAudioSourceVoiceCall_Scope.equals(Common.SETTING_KEY_IS_AUDIO_SOURCE_VOICE_CALL_SCOPE_IN_VALUE)) {
					if (state.equals(isAudioSourceVoiceCall_Scope)) {
						audioSource = MediaRecorder.AudioSource.VOICE_CALL;
						audioSourceStr = getString(R.string.AudioSourceVoiceCallString);
					} else {
						audioSource = MediaRecorder.AudioSource.MIC;
						audioSourceStr = getString(R.string.AudioSourceMicString);
					}
				}

			} else {
				// With the voice-call setting off, or with no call in progress (callState not
				// OFFHOOK), the microphone is used.
				audioSource = MediaRecorder.AudioSource.MIC;
				audioSourceStr = getString(R.string.AudioSourceMicString);
			}

			// All three settings must be present. Otherwise nothing starts and only
			// Error_NotInitSettings is logged.
			if (samplingRate != 0 && audioChannels != 0 && aplVersion != null) {
				String rootRecordPath = "";
				String recordFileName = "";
				String recordFilePath = "";

				if (callState == TelephonyManager.CALL_STATE_OFFHOOK && isRecordNow_WithCalling == true) {
					m_Logger.warnLog(CLASS_NAME, "recordStart", "RecordNow_WithCalling Start");

					// This repeats the earlier check because that one ran only when the voice-call
					// setting was on; this one applies to every in-call start.
					if (state.isEmpty() || number.isEmpty()) {
						m_Logger.errLog(CLASS_NAME, "recordStart", getString(R.string.Error_NotGetPhoneSettings));
						return;
					}

					speakerPhone = prefSettings.getString(Common.SETTING_KEY_IS_SPEAKER_PHONE, Common.SETTING_KEY_IS_SPEAKER_PHONE_OFF_VALUE);
					// audioManager is assigned only on this in-call path, and the delayed
					// speakerphone turn-off below checks it for null.
					audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

					String speakerPhoneMsg = "";

					if (speakerPhone.equals(Common.SETTING_KEY_IS_SPEAKER_PHONE_ALWAYS_ON_VALUE)) {
						m_Logger.warnLog(CLASS_NAME, "recordStart", "Speaker Phone = Always-On");
						speakerPhoneMsg = getString(R.string.RecordNowActivity_SpeakerPhone_AlwaysOn);
						audioManager.setSpeakerphoneOn(true);

					} else if (speakerPhone.equals(Common.SETTING_KEY_IS_SPEAKER_PHONE_TEMP_ON_VALUE)) {
						m_Logger.warnLog(CLASS_NAME, "recordStart", "Speaker Phone = Temporary-On");
						speakerPhoneMsg = getString(R.string.RecordNowActivity_SpeakerPhone_TempOn);
						audioManager.setSpeakerphoneOn(true);

					} else {
						m_Logger.infoLog(CLASS_NAME, "recordStart", "Speaker Phone = Off");
						speakerPhoneMsg = getString(R.string.RecordNowActivity_SpeakerPhone_Off);
					}

					// Any state other than TAB_OUTGOING is treated as incoming when choosing the
					// start and stop messages.
					if (state.equals(Common.TAB_OUTGOING)) {
						m_Common.showMessageLong(getString(R.string.RecordNowActivity_RecordStartNow_WithOutgoing) + speakerPhoneMsg);
						m_recordStopMsg = getString(R.string.RecordNowActivity_RecordStopNow_WithOutgoing);

					} else {
						m_Common.showMessageLong(getString(R.string.RecordNowActivity_RecordStartNow_WithIncoming) + speakerPhoneMsg);
						m_recordStopMsg = getString(R.string.RecordNowActivity_RecordStopNow_WithIncoming);
					}

					// The stored call state string becomes the folder name, so in-call files are
					// sorted into one folder per call direction.
					rootRecordPath = Environment.getExternalStorageDirectory()
							+ "/" + Common.SDCARD_ROOT_RECORD_PATH + "/" + state;

					File rootDir = new File(rootRecordPath);
					if (!rootDir.exists()) {
						m_Logger.infoLog(CLASS_NAME, "recordStart", "Mkdir = " + rootDir.getPath());
						rootDir.mkdirs();
					}

					SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
					// Example: a sampling rate of 44100 with 1 channel and MIC (value 1) gives a
					// name made of the timestamp, "_", the number, then "_44_1_1" and the suffix.
					// Integer division drops the remainder, so 8000 becomes 8.
					recordFileName = df.format(new Date(System.currentTimeMillis()))
							+ "_" + number
							+ "_" + Integer.toString(samplingRate / 1000)
							+ "_" + Integer.toString(audioChannels)
							+ "_" + Integer.toString(audioSource)
							+ Common.RECORD_SUFFIX;

					recordFilePath = rootRecordPath + "/" + recordFileName;

				} else {
					m_Common.showMessageLong(getString(R.string.RecordNowActivity_RecordStartNow));
					m_recordStopMsg = getString(R.string.RecordNowActivity_RecordStopNow);

					rootRecordPath = Environment.getExternalStorageDirectory()
							+ "/" + Common.SDCARD_ROOT_RECORD_PATH + "/" + Common.TAB_MYREC;

					File rootDir = new File(rootRecordPath);
					if (!rootDir.exists()) {
						m_Logger.infoLog(CLASS_NAME, "recordStart", "Mkdir = " + rootDir.getPath());
						rootDir.mkdirs();
					}

					SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
					// Same layout as the in-call name, but with "memo" in place of the phone
					// number, for example the timestamp followed by "_memo_44_2_1" and the suffix
					// for stereo MIC.
					recordFileName = df.format(new Date(System.currentTimeMillis()))
							+ "_memo_"
							+ Integer.toString(samplingRate / 1000)
							+ "_" + Integer.toString(audioChannels)
							+ "_" + Integer.toString(audioSource)
							+ Common.RECORD_SUFFIX;

					recordFilePath = rootRecordPath + "/" + recordFileName;

				}

				String audioChannelsStr = "";
				// The label comes from comparing the decimal string of audioChannels with string
				// resources; any other value is shown as unknown.
				if (Integer.toString(audioChannels).equals(getString(R.string.AudioChannelsMonoInt))) {
					audioChannelsStr = getString(R.string.AudioChannelsMonoString);
				} else if (Integer.toString(audioChannels).equals(getString(R.string.AudioChannelsStereoInt))) {
					audioChannelsStr = getString(R.string.AudioChannelsStereoString);
				} else {
					audioChannelsStr = getString(R.string.AudioUnknownString);
				}

				((TextView)findViewById(R.id.txtFileName_record)).setText(recordFileName);
				((TextView)findViewById(R.id.txtAudioExtra_record)).setText(m_Common.getStringRate(Integer.toString(samplingRate/1000))
						+ getString(R.string.ViewSepaString)
						+ audioChannelsStr
						+ getString(R.string.ViewSepaString)
						+ audioSourceStr);
				((TextView)findViewById(R.id.txtFileDir_record)).setText(rootRecordPath.replace(Environment.getExternalStorageDirectory().getPath(), ""));

				// The service gets the full file path and the numeric and text forms of the
				// settings; the rest of the UI state stays in this activity.
				Intent service = new Intent(getApplicationContext(), ServiceRecordNowActivity.class);
				service.putExtra(Common.SERVICE_RECORDNOW_EXTRA_FILE_PATH, recordFilePath);
				service.putExtra(Common.SERVICE_RECORDNOW_EXTRA_AUDIO_SOURCE, audioSource);
				service.putExtra(Common.SERVICE_RECORDNOW_EXTRA_AUDIO_SOURCE_STR, audioSourceStr);
				service.putExtra(Common.SERVICE_RECORDNOW_EXTRA_AUDIO_CHANNELS, audioChannels);
				service.putExtra(Common.SERVICE_RECORDNOW_EXTRA_AUDIO_CHANNELS_STR, audioChannelsStr);
				service.putExtra(Common.SERVICE_RECORDNOW_EXTRA_SAMPLING_RATE, samplingRate);
				startService(service);

				((ImageView) findViewById(R.id.imgRecordIcon_record)).setImageResource(R.drawable.recordnow);
				// The flag is set only after startService returns, so an exception before this
				// point leaves it false for the catch block.
				m_isRecord = true;

				// new Handler() binds to the calling thread's looper. recordStart runs on the UI
				// thread (from onCreate or a click), so posted runnables can touch views.
				m_hdRecord = new Handler();
				m_thRecordHalt = false;
				m_thRecord = new Thread(new Runnable() {
					String recordTime = "";
					// The start time is taken when the Runnable is built on the UI thread, just
					// after startService, and not when the thread begins running.
					long recordStartTime = System.currentTimeMillis();

					public void run() {
						m_Logger.infoLog(CLASS_NAME, "RecordThread", "");

						try {
							m_Logger.infoLog(CLASS_NAME, "RecordThread", "Thread Start");

							while (m_thRecordHalt == false) {
								long now = System.currentTimeMillis();
								// The cast to int holds elapsed milliseconds correctly up to
								// Integer.MAX_VALUE, which is about 24.8 days.
								int diffTime = (int) (now - recordStartTime);

								if (diffTime > 0) {
									recordTime = m_Common.getStringTime(diffTime);

									// The posted runnable reads the recordTime field when it runs,
									// so it shows whatever value was stored most recently.
									m_hdRecord.post(new Runnable() {
										@Override
										public void run() {
											m_txtRecordTime.setText(recordTime);
										}
									});
								}

								// The 100 ms sleep sets how often the display updates, and also
								// how long recordStopRelase may have to wait for the loop to
								// notice the halt.
								Thread.sleep(100);

							}
							m_Logger.infoLog(CLASS_NAME, "RecordThread", "Thread Stop(Halt)");

						} catch (Exception e) {
							m_Logger.errLog(e, CLASS_NAME, "RecordThread");
						}

					}
				});
				m_thRecord.start();

				// Temporary-on only keeps the speakerphone on for the first 500 ms after the
				// service is started and then turns it off. Always-on leaves it on. audioManager
				// is non-null only on the in-call path. The turn-off is posted rather than waited
				// for, so the service, which starts on this thread, begins recording first.
				if (audioManager != null
						&& speakerPhone.equals(Common.SETTING_KEY_IS_SPEAKER_PHONE_TEMP_ON_VALUE)) {
					m_Logger.warnLog(CLASS_NAME, "recordStart", "Speaker Phone = Off(Temporary-On)");
					final AudioManager speakerPhoneManager = audioManager;
					// The postDelayed runnable stays queued on the UI looper even if
					// recordStopRelase clears m_hdRecord first, because clearing the field does
					// not remove messages already posted.
					m_hdRecord.postDelayed(new Runnable() {
						public void run() {
							speakerPhoneManager.setSpeakerphoneOn(false);
						}
					}, 500);
				}

			} else {
				m_Logger.errLog(CLASS_NAME, "recordStart", getResources().getString(R.string.Error_NotInitSettings));
			}

		} catch (Exception e) {
			m_Logger.errLog(e, CLASS_NAME, "recordStart");

			// Undoes a partial start. It may halt a ticker or stop a service that had already
			// begun before the exception, and it resets the flag and the icon.
			recordStopRelase();
			m_Common.showMessageLong(getResources().getString(R.string.Error_RecordStart));
		}

	}

	//--------------------------------------------------
	// 録音停止・解放（表示スレッドと録音サービスを停止）
	//--------------------------------------------------
	private void recordStopRelase() {
		m_Logger.infoLog(CLASS_NAME, "recordStopRelase", "");

		try {
			if (m_thRecord != null) {
				m_Logger.infoLog(CLASS_NAME, "recordStopRelase", "Thread Stop");

				// The halt flag is set first and the method then waits for the thread to die. Only
				// after that is it safe to clear m_hdRecord, because the loop dereferences that
				// field on every pass.
				m_thRecordHalt = true;
				// Waits in steps of 10 ms; since the loop sleeps 100 ms, the wait is typically at
				// most about one loop period.
				while (m_thRecord.isAlive()) {
					m_Common.sleep(10);
				}
				m_thRecord = null;
				m_hdRecord = null;
				m_Logger.infoLog(CLASS_NAME, "recordStopRelase", "Thread Release OK");
			}

		} catch (Exception e) {
			m_Logger.errLog(e, CLASS_NAME, "recordStopRelase");
		}

		try {
			m_Logger.infoLog(CLASS_NAME, "recordStopRelase", "Service Stop");
			// Runs whether or not a ticker existed, so this also stops a service started by an
			// earlier start on this screen.
			Intent service = new Intent(getApplicationContext(), ServiceRecordNowActivity.class);
			stopService(service);

			((ImageView) findViewById(R.id.imgRecordIcon_record)).setImageResource(R.drawable.play_record_pause);
			m_isRecord = false;

		} catch (Exception e) {
			m_Logger.errLog(e, CLASS_NAME, "recordStopRelase");

		}

	}

}
