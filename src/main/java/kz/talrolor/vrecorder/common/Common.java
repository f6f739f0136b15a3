/*
 * Shared helper for a voice and call recorder. It holds the preference keys, storage paths, limits
 * and intent extra names used elsewhere, and wraps a Context to show centered toasts, format sizes
 * and play times, map sampling-rate codes to labels, build category lists, pick random resource
 * ids and detect a companion package. The category methods read m_customArray, which the
 * constructor leaves null, so setCustomCategoryArray must run on the same instance before any of
 * them. Each random picker fills an int array whose slots are named by the RANDOM_*_ID constants.
 */
package kz.talrolor.vrecorder.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Random;

import kz.talrolor.vrecorder.R;

public class Common {
	private Context m_context = null;
	/**
	 * Stays null until setCustomCategoryArray runs. The category methods dereference it without a
	 * check, so calling them earlier throws NullPointerException.
	 */
	private CustomCategoryArray m_customArray = null;

	public static final String DEFAULT_LISTVIEW_MEMO_COLOR = "FFCCCCCC";

	public static final String OPEN_EASY_GUIDE = "OPEN_EASY_GUIDE";

	public static final String RECORD_EXTRA_START_NOW = "RECORD_EXTRA_START_NOW";

	public static final String UTF8_FILE_ENCODE = "UTF-8";
	/**
	 * chkXmlNgWord rejects any string containing one of these three XML markup characters.
	 */
	public static final String[] XML_NG_WORD = { "<", ">", "&" };

	public static final String MEMO_SETTING_FILE_NAME = "memo";
	public static final String MAIN_EXTRA_CURRENT_TAB = "MAIN_EXTRA_CURRENT_TAB";
	public static final String TAB_INCOMING = "incoming";
	public static final String TAB_OUTGOING = "outgoing";
	public static final String TAB_RECORDNOW = "recordnow";
	public static final String TAB_MYREC = "myrec";

	public static final String SETTING_KEY_SAMPLING_RATE = "SamplingRate";
	public static final String SETTING_KEY_AUDIO_CHANNELS = "AudioChannels";
	public static final String SETTING_KEY_IS_DEBUG_ON1 = "IsDebugOn1";
	public static final String SETTING_KEY_CALL_NUMBER_NOW = "CallNumberNow";
	public static final String SETTING_KEY_CALL_STATE_NOW = "CallStateNow";
	public static final String SETTING_KEY_IS_AUDIO_SOURCE_VOICE_CALL = "IsAudioSourceVoiceCall";
	public static final String SETTING_KEY_IS_AUDIO_SOURCE_VOICE_CALL_SCOPE = "IsAudioSourceVoiceCall_Scope";
	public static final String SETTING_KEY_IS_SPEAKER_PHONE = "IsSpeakerphone";
	public static final String SETTING_KEY_IS_PHONE_RECEIVE = "IsPhoneReceive";
	public static final String SETTING_KEY_IS_PHONE_RECEIVE_DELAY_START_MSEC = "IsPhoneReceive_DelayStartMsec";
	public static final String SETTING_KEY_IS_PHONE_RECEIVE_DELAY_START_MSEC_SCOPE = "IsPhoneReceive_DelayStartMsec_Scope";
	public static final String SETTING_KEY_IS_RECORD_LED = "IsRecordLED";
	public static final String SETTING_KEY_APL_VERSION = "AplVersion";
	public static final String SETTING_KEY_PHONENUMBER_FOOTER = "_PhoneNumber";
	public static final String SETTING_KEY_CATEGORY_FOOTER = "_Category";
	public static final String SETTING_KEY_MEMO_FOOTER = "_Memo";
	public static final String SETTING_KEY_SEARCH_VALUE = "SearchValue_";
	public static final String SETTING_KEY_MEMO_CATEGORY_ARRAY = "MemoCategoryArray";
	public static final String SETTING_KEY_LISTVIEW_MEMO_COLOR = "ListViewMemoColor";
	public static final String SETTING_KEY_IS_NOT_SHOW_LIST_PHONE_DIPLAY_NAME = "IsNotShow_ListPhoneDisplayName";
	public static final String SETTING_KEY_IS_NOT_SHOW_LIST_PLAYTIME = "IsNotShow_ListPlayTime";
	/**
	 * The three scope values are shared by both scope settings. Only the key they are stored under
	 * tells them apart.
	 */
	public static final String SETTING_KEY_IS_AUDIO_SOURCE_VOICE_CALL_SCOPE_IN_VALUE = "incoming";
	public static final String SETTING_KEY_IS_AUDIO_SOURCE_VOICE_CALL_SCOPE_OUT_VALUE = "outgoing";
	public static final String SETTING_KEY_IS_AUDIO_SOURCE_VOICE_CALL_SCOPE_ALL_VALUE = "all";
	public static final String SETTING_KEY_IS_PHONE_RECEIVE_DELAY_START_MSEC_SCOPE_IN_VALUE = "incoming";
	public static final String SETTING_KEY_IS_PHONE_RECEIVE_DELAY_START_MSEC_SCOPE_OUT_VALUE = "outgoing";
	public static final String SETTING_KEY_IS_PHONE_RECEIVE_DELAY_START_MSEC_SCOPE_ALL_VALUE = "all";
	public static final String SETTING_KEY_IS_SPEAKER_PHONE_OFF_VALUE = "off";
	public static final String SETTING_KEY_IS_SPEAKER_PHONE_TEMP_ON_VALUE = "temporary-on";
	public static final String SETTING_KEY_IS_SPEAKER_PHONE_ALWAYS_ON_VALUE = "always-on";

	public static final String CUSTOM_XML_TAG_ITEM = "item";
	public static final String CUSTOM_XML_ATTR_ID = "id";
	public static final String CUSTOM_XML_ATTR_COLOR = "color";
	public static final String CUSTOM_XML_ATTR_NAME = "name";
	/**
	 * Concatenated as header, start, items, end, these three strings form a complete XML document
	 * with a single root element.
	 */
	public static final String CUSTOM_XML_ROOT_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String CUSTOM_XML_ROOT_START = "<root>\n\n";
	public static final String CUSTOM_XML_ROOT_END = "\n</root>\n";

	public static final int MEMO_MAX_LENGTH = 50;
	public static final String ERRROR_GET_PHONE_DISPLAY_NAME = "[ERROR]";

	public static final String TAB_NOW = "TAB_NOW";

	public static final String SDCARD_ROOT_PATH = "KZapp/vrecorder";
	/**
	 * This resolves to "KZapp/vrecorder/logs", relative to whatever base directory the caller
	 * prepends.
	 */
	public static final String SDCARD_ROOT_LOG_PATH = SDCARD_ROOT_PATH
			+ "/logs";
	public static final String SDCARD_ROOT_RECORD_PATH = SDCARD_ROOT_PATH
			+ "/voice";

	public static final String SDCARD_LOG_FILE_NAME = "vrecorder.log";
	/**
	 * 1024 * 1024 = 1,048,576 bytes.
	 */
	public static final int DEFAULT_LOG_ROTATE_SIZE = 1024 * 1024;

	public static final String RECORD_SUFFIX = ".mp4";
	public static final int RECORD_ENCORDING_BITRATE = 128000;
	public static final String ADG_LOCATION_ID = "17062";
	public static final long BUTTON_VIBRATOR_MSEC = 50;
	/**
	 * Indices are shared across pickers: prompt and image both use slot 0, message and ok both use
	 * slot 1, and cancel uses slot 2.
	 */
	public static final int RANDOM_PROMPT_ID = 0;
	public static final int RANDOM_IMAGE_ID = 0;
	public static final int RANDOM_MSG_ID = 1;
	public static final int RANDOM_NG_ID = 2;
	public static final int RANDOM_OK_ID = 1;

	public static final String PLUG_IN_XML_FILE = "plug_in_baby_by_muse.xml";
	public static final String PLUG_IN_PACKAGE_NAME = "kz.talrolor.vrecorder_plus";
	public static final String PLUG_IN_ROOT_DIR = "KZapp/vrecorder/plugin";
	/**
	 * This resolves to "KZapp/vrecorder/plugin/backup/" with a trailing slash, so a file name can
	 * be appended directly.
	 */
	public static final String PLUG_IN_BACKUP_XML_DIR = PLUG_IN_ROOT_DIR
			+ "/backup/";
	public static final String PLUG_IN_CUSTOM_CATEGORY_XML_DIR = PLUG_IN_ROOT_DIR
			+ "/category/";
	public static final String PLUG_IN_CUSTOM_CATEGORY_XML_FILENAME = "custom_category.xml";

	public static final String PLAY_EXTRA_FILE_PATH = "PLAY_EXTRA_FILE_PATH";
	public static final String PLAY_EXTRA_FILE_SIZE = "PLAY_EXTRA_FILE_SIZE";
	public static final String PLAY_EXTRA_PHONE_NUMBER = "PLAY_EXTRA_PHONE_NUMBER";
	public static final String PLAY_EXTRA_MEMO = "PLAY_EXTRA_MEMO";
	public static final String PLAY_EXTRA_RECORD_DATE = "PLAY_EXTRA_RECORD_DATE";
	public static final String PLAY_EXTRA_AUDIO_EXTRA = "PLAY_EXTRA_AUDIO_EXTRA";

	public static final String SERVICE_RECORDNOW_EXTRA_FILE_PATH = "SERVICE_RECORDNOW_EXTRA_FILE_PATH";
	public static final String SERVICE_RECORDNOW_EXTRA_AUDIO_SOURCE = "SERVICE_RECORDNOW_EXTRA_AUDIO_SOURCE";
	public static final String SERVICE_RECORDNOW_EXTRA_AUDIO_SOURCE_STR = "SERVICE_RECORDNOW_EXTRA_AUDIO_SOURCE_STR";
	public static final String SERVICE_RECORDNOW_EXTRA_SAMPLING_RATE = "SERVICE_RECORDNOW_EXTRA_SAMPLING_RATE";
	public static final String SERVICE_RECORDNOW_EXTRA_AUDIO_CHANNELS = "SERVICE_RECORDNOW_EXTRA_AUDIO_CHANNELS";
	public static final String SERVICE_RECORDNOW_EXTRA_AUDIO_CHANNELS_STR = "SERVICE_RECORDNOW_EXTRA_AUDIO_CHANNELS_STR";

	public static final String SERVICE_RECORDPHONE_EXTRA_INOUT_PATH = "SERVICE_RECORDPHONE_EXTRA_INOUT_PATH";
	public static final String SERVICE_RECORDPHONE_EXTRA_PHONE_NUMBER = "SERVICE_RECORDPHONE_EXTRA_PHONE_NUMBER";
	public static final String SERVICE_RECORDPHONE_EXTRA_SPEAKER_PHONE_MSG = "SERVICE_RECORDPHONE_EXTRA_SPEAKER_PHONE_MSG";
	public static final String SERVICE_RECORDPHONE_EXTRA_DELAYED = "SERVICE_RECORDPHONE_EXTRA_DELAYED";

	/**
	 * These two are public and not final, so any code can reassign them at runtime.
	 */
	public static String GOOGLE_PALY_URL = "https://play.google.com/store/apps/details?id=";
	public static String GOOGLE_PLAY_KZAPP_URL = "https://play.google.com/store/apps/developer?id=KZapp";

	public Common(Context context) {
		m_context = context;
		m_customArray = null;
	}

	/**
	 * Shows a short toast centered on screen with zero x and y offsets. showMessageLong differs
	 * only in duration.
	 */
	public void showMessage(String msg) {
		Toast toast = Toast.makeText(m_context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void showMessageLong(String msg) {
		Toast toast = Toast.makeText(m_context, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public Context getContext() {
		return m_context;
	}

	/**
	 * Blocks by waiting on this object's monitor. The method must be synchronized because
	 * Object.wait throws IllegalMonitorStateException without the monitor. A notify on this
	 * instance or an interrupt ends the wait early, and the interrupt is caught so the method
	 * returns normally.
	 */
	public synchronized void sleep(long msec) throws Exception {
		try {
			this.wait(msec);
		} catch (InterruptedException e) {
			// do nothing
		}
	}

	/**
	 * Comparisons are strictly greater-than, so exactly 1024 bytes gives "1024byte". The value is
	 * truncated, not rounded, to two decimals: 1,572,864 bytes exceeds 1,048,576, divides to 1.5
	 * and gives "1.50MB", and 1536 bytes gives "1.50KB".
	 */
	public String getStringFileSize(long fileByteSize) throws Exception {
		String result = null;

		double filesize = fileByteSize;

		// 1024 * 1024 * 1024 = 1,073,741,824 still fits in an int, and it is widened to long for
		// the comparison.
		if (fileByteSize > (1024 * 1024 * 1024)) {
			filesize = filesize / 1024 / 1024 / 1024;
			BigDecimal bd = new BigDecimal(filesize);
			result = bd.setScale(2, BigDecimal.ROUND_DOWN).toString() + "GB";
		} else if (fileByteSize > (1024 * 1024)) {
			filesize = filesize / 1024 / 1024;
			BigDecimal bd = new BigDecimal(filesize);
			result = bd.setScale(2, BigDecimal.ROUND_DOWN).toString() + "MB";
		} else if (fileByteSize > 1024) {
			filesize = filesize / 1024;
			BigDecimal bd = new BigDecimal(filesize);
			result = bd.setScale(2, BigDecimal.ROUND_DOWN).toString() + "KB";
		} else {
			result = Long.toString(fileByteSize) + "byte";
		}

		return result;
	}

	/**
	 * Zero milliseconds returns an error resource string instead of a time. Otherwise milliseconds
	 * are truncated to whole seconds and split into minutes and seconds. For example, 125,000 ms
	 * becomes 125 s, then 2 min 5 s, printed as "02", the minute label, "05", the second label.
	 */
	public String getStringTime(int msec) throws Exception {
		String result;

		if (msec == 0) {
			result = m_context.getResources().getString(
					R.string.Error_NotPlayFile);
		} else {
			int secPlayTime = msec / 1000;
			int minPlayTime = 0;
			if (secPlayTime > 59) {
				minPlayTime = secPlayTime / 60;
				secPlayTime = secPlayTime - (minPlayTime * 60);
			}

			String minStr = m_context.getResources().getString(
					R.string.ViewMinuteString);
			String secStr = m_context.getResources().getString(
					R.string.ViewSecondString);

			// The minute and second labels are spliced into the format pattern itself, so a '%' in
			// either resource string would be read as a format specifier. %02d is a minimum width,
			// so 100 minutes or more prints three digits.
			result = String.format("%02d" + minStr + "%02d" + secStr,
					minPlayTime, secPlayTime);
		}
		return result;
	}

	/**
	 * The codes "8", "22", "32", "44" and "48" map to entries 0 to 4 of the sampling-rate array,
	 * which must hold at least five items. Any other code returns the literal "none", and a null
	 * argument throws NullPointerException.
	 */
	public String getStringRate(String samplingRate) throws Exception {
		String[] rateArray = m_context.getResources().getStringArray(
				R.array.settings_SamplingRate_entries);
		String rate;

		if (samplingRate.equals("8")) {
			rate = rateArray[0];
		} else if (samplingRate.equals("22")) {
			rate = rateArray[1];
		} else if (samplingRate.equals("32")) {
			rate = rateArray[2];
		} else if (samplingRate.equals("44")) {
			rate = rateArray[3];
		} else if (samplingRate.equals("48")) {
			rate = rateArray[4];
		} else {
			rate = "none";
		}
		return rate;
	}

	/**
	 * Replaces any earlier instance with a fresh one built from this Common. The array returned
	 * here is discarded; later methods fetch it again through getArray.
	 */
	public void setCustomCategoryArray() throws Exception {
		m_customArray = new CustomCategoryArray(this);
		m_customArray.getArray();
	}

	/**
	 * Returns the index the category has in the list setCategoryArrayAdapter builds. Custom
	 * entries equal to the header string are not shown, so a custom match is shifted down by the
	 * header entries seen so far. For example, with custom ["H","A","H","B"], where H is the
	 * header, "B" at i=3 with 2 headers gives 1. A built-in entry at index 2 gives 2 + 2 enabled =
	 * 4. No match gives 0.
	 */
	public int getCategoryPosition(String category) throws Exception {
		int i = 0;
		int custom_category_enabled_value_cnt = 0;
		int custom_category_disabled_value_cnt = 0;
		String[] category_array;
		String[] custom_category_array = m_customArray.getArray();
		// A null custom array means only built-in entries are listed, so their index is returned
		// unchanged.
		if (custom_category_array != null) {
			for (i = 0; i < custom_category_array.length; i++) {
				if (!custom_category_array[i]
						.equals(m_context
								.getResources()
								.getString(
										R.string.CustomCategorySettingsActivity_HeaderString))) {
					custom_category_enabled_value_cnt++;
				} else {
					custom_category_disabled_value_cnt++;
				}
				// The counters are updated before this test, so by the time a built-in search
				// starts the enabled count covers the whole custom array.
				if (custom_category_array[i].equals(category)) {
					return i - custom_category_disabled_value_cnt;
				}
			}
		}

		category_array = m_context.getResources().getStringArray(
				R.array.memo_category_entries);
		for (i = 0; i < category_array.length; i++) {
			if (category_array[i].equals(category)) {
				if (custom_category_array != null) {
					return i + custom_category_enabled_value_cnt;
				} else {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Appends without clearing, so calling this twice on the same adapter duplicates every entry.
	 * Non-header custom entries come first, then the built-in entries, which is the order
	 * getCategoryPosition assumes.
	 */
	public void setCategoryArrayAdapter(ArrayAdapter<String> adapter)
			throws Exception {
		int i;
		String[] category_array;
		String[] custom_category_array = m_customArray.getArray();

		if (custom_category_array != null) {
			for (i = 0; i < custom_category_array.length; i++) {
				if (!custom_category_array[i]
						.equals(m_context
								.getResources()
								.getString(
										R.string.CustomCategorySettingsActivity_HeaderString))) {
					adapter.add(custom_category_array[i]);
				}
			}
		}

		category_array = m_context.getResources().getStringArray(
				R.array.memo_category_entries);
		for (i = 0; i < category_array.length; i++) {
			adapter.add(category_array[i]);
		}
	}

	/**
	 * A lookup happens only when the category's first character equals the whole header string, so
	 * only a one-character header can ever match. An empty category throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getCustomCategoryColorString(String category)
			throws Exception {
		String result = null;
		if (category.substring(0, 1).equals(
				m_context
						.getResources()
						.getString(
								R.string.CustomCategorySettingsActivity_HeaderString))) {
			String[] custom_category_array = m_customArray.getArray();
			if (custom_category_array != null) {
				for (int i = 0; i < custom_category_array.length; i++) {
					if (custom_category_array[i].equals(category)) {
						// The color is fetched by the raw index, header entries included, not by
						// the shifted position getCategoryPosition returns.
						String color = m_customArray.getColorString(i);
						if (color != null) {
							// A stored color such as "FFCCCCCC" becomes "#FFCCCCCC". The result
							// stays null when the category is not custom, is not found, or has no
							// color.
							result = "#" + color;
						} else {
							result = null;
						}
						break;
					}
				}
			}
		}
		return result;
	}

	public int[] getRandomMsgId() throws Exception {
		Random rnd = new Random();
		// nextInt(8) + 1 yields 1 to 8 with equal chance, so the default branch can never run.
		int ran = rnd.nextInt(8) + 1;
		int[] id = new int[3];

		int promptID, okID, noID;
		switch (ran) {
		case 1:
			promptID = R.string.Random_EndPrompt1;
			okID = R.string.Random_EndOk1;
			noID = R.string.Random_EndCancel1;
			break;
		case 2:
			promptID = R.string.Random_EndPrompt2;
			okID = R.string.Random_EndOk2;
			noID = R.string.Random_EndCancel2;
			break;
		case 3:
			promptID = R.string.Random_EndPrompt3;
			okID = R.string.Random_EndOk3;
			noID = R.string.Random_EndCancel3;
			break;
		case 4:
			promptID = R.string.Random_EndPrompt4;
			okID = R.string.Random_EndOk4;
			noID = R.string.Random_EndCancel4;
			break;
		case 5:
			promptID = R.string.Random_EndPrompt5;
			okID = R.string.Random_EndOk5;
			noID = R.string.Random_EndCancel5;
			break;
		case 6:
			promptID = R.string.Random_EndPrompt6;
			okID = R.string.Random_EndOk6;
			noID = R.string.Random_EndCancel6;
			break;
		case 7:
			promptID = R.string.Random_EndPrompt7;
			okID = R.string.Random_EndOk7;
			noID = R.string.Random_EndCancel7;
			break;
		case 8:
			promptID = R.string.Random_EndPrompt8;
			okID = R.string.Random_EndOk8;
			noID = R.string.Random_EndCancel8;
			break;
		default:
			promptID = R.string.Random_EndPrompt1;
			okID = R.string.Random_EndOk1;
			noID = R.string.Random_EndCancel1;
			break;
		}
		id[RANDOM_PROMPT_ID] = promptID;
		id[RANDOM_OK_ID] = okID;
		id[RANDOM_NG_ID] = noID;
		return id;
	}

	// Only 6 of 30 outcomes pick a special image; the rest return null.
	public int[] getRandomImgId() throws Exception {
		Random rnd = new Random();
		// Values run from 1 to 30. Only cases 1 to 6 fill the array, so callers must handle a null
		// return.
		int ran = rnd.nextInt(30) + 1;
		int[] id = new int[3];
		int imgID = 0, okID, noID;

		switch (ran) {
		case 1:
			imgID = R.drawable.end_special01;
			okID = R.string.Random_EndOk91;
			noID = R.string.Random_EndCancel91;
			break;
		case 2:
			imgID = R.drawable.end_special02;
			okID = R.string.Random_EndOk92;
			noID = R.string.Random_EndCancel92;
			break;
		case 3:
			imgID = R.drawable.end_special03;
			okID = R.string.Random_EndOk93;
			noID = R.string.Random_EndCancel93;
			break;
		case 4:
			imgID = R.drawable.end_special04;
			okID = R.string.Random_EndOk94;
			noID = R.string.Random_EndCancel94;
			break;
		case 5:
			imgID = R.drawable.end_special05;
			okID = R.string.Random_EndOk95;
			noID = R.string.Random_EndCancel95;
			break;
		case 6:
			imgID = R.drawable.end_special06;
			okID = R.string.Random_EndOk96;
			noID = R.string.Random_EndCancel96;
			break;
		default:
			return null;
		}
		// Slot 0 holds a drawable id here, not a string id as in getRandomMsgId.
		id[RANDOM_IMAGE_ID] = imgID;
		id[RANDOM_OK_ID] = okID;
		id[RANDOM_NG_ID] = noID;
		return id;
	}

	/**
	 * Returns a two-slot array: a drawable id at slot 0 and a string id at slot 1, chosen
	 * uniformly from eight pairs. The default branch is unreachable.
	 */
	public int[] getRandomNowLoadingImgId() throws Exception {
		Random rnd = new Random();
		int ran = rnd.nextInt(8) + 1;
		int[] id = new int[2];
		int imgID;
		int okID;

		switch (ran) {
		case 1:
			imgID = R.drawable.now_loading1;
			okID = R.string.Random_NowLoading1;
			break;
		case 2:
			imgID = R.drawable.now_loading2;
			okID = R.string.Random_NowLoading2;
			break;
		case 3:
			imgID = R.drawable.now_loading3;
			okID = R.string.Random_NowLoading3;
			break;
		case 4:
			imgID = R.drawable.now_loading4;
			okID = R.string.Random_NowLoading4;
			break;
		case 5:
			imgID = R.drawable.now_loading5;
			okID = R.string.Random_NowLoading5;
			break;
		case 6:
			imgID = R.drawable.now_loading6;
			okID = R.string.Random_NowLoading6;
			break;
		case 7:
			imgID = R.drawable.now_loading7;
			okID = R.string.Random_NowLoading7;
			break;
		case 8:
			imgID = R.drawable.now_loading8;
			okID = R.string.Random_NowLoading8;
			break;
		default:
			imgID = R.drawable.now_loading1;
			okID = R.string.Random_NowLoading1;
			break;
		}
		id[RANDOM_IMAGE_ID] = imgID;
		id[RANDOM_MSG_ID] = okID;
		return id;
	}

	public int getRandomNowLoadingMsgId() throws Exception {
		Random rnd = new Random();
		// Values run from 1 to 5, matching the five cases exactly, so the default branch never
		// runs.
		int ran = rnd.nextInt(5) + 1;
		int id = 0;

		switch (ran) {
		case 1:
			id = R.string.SelectRecFileActivity_NowLoading1;
			break;
		case 2:
			id = R.string.SelectRecFileActivity_NowLoading2;
			break;
		case 3:
			id = R.string.SelectRecFileActivity_NowLoading3;
			break;
		case 4:
			id = R.string.SelectRecFileActivity_NowLoading4;
			break;
		case 5:
			id = R.string.SelectRecFileActivity_NowLoading5;
			break;
		default:
			id = R.string.SelectRecFileActivity_NowLoading1;
			break;
		}
		return id;
	}

	/**
	 * Succeeds only when both checks pass: a launcher activity belongs to the companion package,
	 * and a marker file exists in that package's shared_prefs directory. The search stops at the
	 * first activity from that package, whether or not the file is found.
	 */
	public boolean chkPlugin(PackageManager packageManager) throws Exception {
		boolean result = false;

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> appInfo = packageManager.queryIntentActivities(
				intent, 0);

		if (appInfo != null) {
			for (ResolveInfo rinfo : appInfo) {
				if (rinfo.activityInfo.packageName
						.equals(Common.PLUG_IN_PACKAGE_NAME)) {
					// Goes up two levels from this app's files directory to the directory that
					// holds per-app data directories, then down into the companion package's
					// shared_prefs.
					File file = new File(m_context.getFilesDir()
							.getParentFile().getParent()
							+ "/"
							+ Common.PLUG_IN_PACKAGE_NAME
							+ "/shared_prefs/" + Common.PLUG_IN_XML_FILE);
					// File.exists returns false both when the file is absent and when it cannot be
					// accessed, and both cases leave the result false.
					if (file.exists()) {
						result = true;
					}
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Returns true when none of the XML markup characters appear, and false at the first one
	 * found. An empty string passes, and a null string throws NullPointerException.
	 */
	public boolean chkXmlNgWord(String chkstr) {
		for (int i = 0; i < XML_NG_WORD.length; i++) {
			if (chkstr.contains(XML_NG_WORD[i])) {
				return false;
			}
		}
		return true;
	}
}
