/*
 * Shows the recordings kept in one folder on external storage, for the tab named in the launching
 * intent, and lets the user play them, edit a memo and category on them, delete them or filter
 * them. The same ListView works in two modes, switched by m_isDateSelectNow: a list of dates with
 * per-day file counts, and a list of the files of the chosen date headed by a back row.
 * updateListRecord shows a progress dialog and starts a worker thread that runs
 * getUpdateList_Thread; that method scans the folder, applies the saved search and builds one
 * adapter, which a Handler post then puts in the list on the UI thread. Memos and categories live
 * in a separate preferences file keyed by file name, search values live in the default preferences
 * keyed per tab, and the m_select* fields carry the tapped file's details from the list click to
 * the dialogs.
 */
package kz.talrolor.vrecorder.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kz.talrolor.vrecorder.R;
import kz.talrolor.vrecorder.common.Common;
import kz.talrolor.vrecorder.common.Logger;
import kz.talrolor.vrecorder.view.ListRecordDateAdapter;
import kz.talrolor.vrecorder.view.ListRecordDateData;
import kz.talrolor.vrecorder.view.ListRecordFileAdapter;
import kz.talrolor.vrecorder.view.ListRecordFileData;
import kz.talrolor.vrecorder.view.OnClickListener_DefaultKoukoku;

/**
 * One activity instance serves one tab; every list refresh goes through updateListRecord, so any
 * change that alters files or preferences should end with a call to it.
 */
public class SelectRecFileActivity extends Activity {

	private Common m_Common = null;
	private Logger m_Logger = null;
    /**
     * Tag passed to every m_Logger call; onCreate appends the first character of the tab path, so
     * a tab path starting with "x" logs as "SelectRecFileActivity(x)".
     */
    private String CLASS_NAME = "SelectRecFileActivity";
    
    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog refills
     * the memo and search dialogs before every showing.
     */
    private final int FILE_EXECUTE_DIALOG_ID = 1101;
    /**
     * These three values are item indexes in the string array menu_FILE_EXECUTE_DIALOG, so they
     * must follow the order of that array's entries; any other index falls to the default branch
     * and does nothing.
     */
    private final int FILE_EXECUTE_DIALOG_PLAY = 0;
    private final int FILE_EXECUTE_DIALOG_EDIT_MEMO = 1;
    private final int FILE_EXECUTE_DIALOG_DELETE = 2;
    private final int EDIT_MEMO_DIALOG_ID = 1103;
    private final int SEARCH_MEMO_DIALOG_ID = 1104;
    private final int DELETE_CONFIRM_DIALOG_ID = 1105;
    private final int OPEN_PLUGIN_APL_DIALOG_ID = 1106;
    
    /**
     * Each option id is also passed as the sort order in onCreateOptionsMenu, so these offsets set
     * the order in which the menu shows the items.
     */
    private final int OPTION_MENU_PLUGIN_BKUPRESTORE = Menu.FIRST;
    private final int OPTION_MENU_PLUGIN_CUSTOM_CATEGORY = Menu.FIRST + 1;
    private final int OPTION_MENU_TOTAL = Menu.FIRST + 2;
    private final int OPTION_MENU_SEARCH = Menu.FIRST + 3;
    private final int OPTION_MENU_INFO = Menu.FIRST + 4;
    private final int OPTION_MENU_CONFIG = Menu.FIRST + 5;
    
    /**
     * Tab path read from the intent; it names the subfolder under the record root and is part of
     * each search preference key, so each tab keeps its own search.
     */
    private String m_tabPath = null;
    /**
     * Full folder path of this tab's recordings; file paths are built by appending "/" and a file
     * name.
     */
    private String m_rootRecPath;
    /**
     * Filled in when a file row is tapped and read later by the play, memo and delete dialogs, so
     * they always refer to the most recently tapped file.
     */
    private String m_selectFilePath = null;
    private String m_selectFileSize = null;
    private String m_selectPhoneNumber = null;
    private String m_selectRecordDate = null;
    private String m_selectAudioExtra = null;
    private String m_selectMemo = null;
    
    /**
     * True while the list shows dates, false while it shows the files of m_selectDateSelectNow,
     * which holds a date in the "yyyy/MM/dd" form built in getUpdateList_Thread.
     */
    private boolean m_isDateSelectNow = true;
    private String m_selectDateSelectNow = "";
    
    /**
     * Totals for the current tab after the search filter; they are recomputed only when a date
     * list is built, which is why the Total menu item asks the user to go back to the date list
     * first.
     */
    private long m_totalFileNum = 0 ;
    private long m_totalFileSizeByte = 0 ;
    
    /**
     * Written by the worker thread and read by the posted UI runnable; after a successful load
     * just one of the two is non-null, matching the current mode, and after a failure both are
     * null.
     */
    private ListRecordDateAdapter m_listDatesDataAdapter = null;
    private ListRecordFileAdapter m_listFilesDataAdapter = null;
    /**
     * Set true inside getUpdateList_Thread and false in its finally block; while true,
     * updateListRecord skips the refresh.
     */
    private boolean m_isNowLoading = false;
    /**
     * Created on the UI thread in each updateListRecord call, so every Runnable posted to it from
     * the worker thread runs on the UI thread.
     */
    private Handler m_hdUpdateList = null;
    
    /**
     * Button shown in place of the ad view when no ad arrives; both stay hidden when chkPlugin
     * returns true.
     */
    private Button m_btnDefaultKoukoku= null;
    private LinearLayout m_lytADGkoukoku= null;
    private ADG m_ADG= null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectfile);
        
        // Common and Logger are created before anything else because every later step, including
        // the error handling, uses them.
        m_Common = new Common(getApplicationContext());
        m_Logger = new Logger(m_Common);
        m_Logger.infoLog(CLASS_NAME, "onCreate", "");
        
        try {
        	//ADG
        	m_btnDefaultKoukoku = (Button) findViewById(R.id.Btn_Default_Koukoku_selectfile);
        	m_lytADGkoukoku = (LinearLayout) findViewById(R.id.Lyt_ADG_Koukoku_selectfile);
        	// When chkPlugin returns true no ADG object is created and both the ad layout and the
        	// default button are hidden, so m_ADG stays null for the whole activity.
        	if (m_Common.chkPlugin(this.getPackageManager())) {
        		m_ADG = null;
        		m_Logger.warnLog(CLASS_NAME, "onCreate", "Disable Koukoku(Plugin)");
        		m_lytADGkoukoku.setVisibility(View.GONE);
        		m_btnDefaultKoukoku.setVisibility(View.GONE);
        	} else {
        		m_ADG = new ADG(this);
        		m_ADG.setLocationId("YOUR_ADG_LOCATION_ID");
        		// The listener swaps the two ad areas: a received ad shows the ADG layout and
        		// hides the default button, a failed request does the reverse; each swap is
        		// wrapped so a view error is only logged.
        		m_ADG.setAdListener(new ADGListener() {
        			@Override
        			public void onReceiveAd() {
        				m_Logger.infoLog(CLASS_NAME, "onReceiveAd", "");
        				try {
        					m_lytADGkoukoku.setVisibility(View.VISIBLE);
        					m_btnDefaultKoukoku.setVisibility(View.GONE);
        				} catch (Exception err) {
        					m_Logger.warnLog(CLASS_NAME, "onReceiveAd", err.toString());
        					err.printStackTrace();
        				}
        			}
        			@Override
        			public void onFailedToReceiveAd() {
        				m_Logger.infoLog(CLASS_NAME, "onFailedToReceiveAd", "");
        				try {
        					m_lytADGkoukoku.setVisibility(View.GONE);
        					m_btnDefaultKoukoku.setVisibility(View.VISIBLE);
        				} catch (Exception err) {
        					m_Logger.warnLog(CLASS_NAME, "onFailedToReceiveAd", err.toString());
        					err.printStackTrace();
        				}
        			}
        			@Override
        			public void onInternalBrowserOpen() {}
        			@Override
        			public void onInternalBrowserClose() {}
        			@Override
        			public void onVideoPlayerStart() {}
        			@Override
        			public void onVideoPlayerEnd() {}
        		});
        		// The ADG view is added to the layout here, before any ad arrives; the layout's
        		// visibility is changed later by the listener.
        		m_lytADGkoukoku.addView(m_ADG);
        		m_btnDefaultKoukoku.setOnClickListener(new OnClickListener_DefaultKoukoku(this, m_Logger));
        	}
        	
            // The activity always starts on the date list.
            m_isDateSelectNow = true;
            
            Intent intent = getIntent();
            // The intent must carry Common.TAB_NOW; the substring call and the later equals calls
            // need a non-null value, and an exception here is caught below, which leaves the list
            // click listener unset.
            m_tabPath = intent.getStringExtra(Common.TAB_NOW);
        
            // The folder is the external storage root, then Common.SDCARD_ROOT_RECORD_PATH, then
            // the tab path, joined with "/"; getUpdateList_Thread creates it if it does not exist.
            m_rootRecPath = Environment.getExternalStorageDirectory() + "/" + Common.SDCARD_ROOT_RECORD_PATH + "/" + m_tabPath;
            m_Logger.infoLog(CLASS_NAME, "onCreate", "Tab = " + m_tabPath);
            m_Logger.infoLog(CLASS_NAME, "onCreate", "RootPath = " + m_rootRecPath);
            
            CLASS_NAME += "(" + m_tabPath.substring(0, 1) + ")";
            
            ////////////////////////////////////////////////////////////////////////////////////
            // List Files
            ////////////////////////////////////////////////////////////////////////////////////
            final ListView listView = (ListView) findViewById(R.id.listRecordFiles);
            // One listener serves both modes, so the row object is cast to ListRecordDateData or
            // ListRecordFileData according to m_isDateSelectNow at the moment of the tap.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    m_Logger.infoLog(CLASS_NAME, "listRecordFiles + onItemClick", "");
                    try {
                        ListView listView = (ListView) parent;
                        if (m_isDateSelectNow) {
                            ListRecordDateData listData = (ListRecordDateData) listView.getItemAtPosition(position);
                            m_Logger.infoLog(CLASS_NAME, "listRecordFiles + onItemClick", "Select Date = " + listData.getRecordDate() + listData.getDayOfWeek() );
                            
                            // The search header row carries the searching string as its record
                            // date; tapping it does nothing, while any real date row switches the
                            // list to that date's files.
                            if (!getString(R.string.SelectRecFileActivity_ListViewSearchingString).equals(listData.getRecordDate())) {
                                m_selectDateSelectNow = listData.getRecordDate();
                                m_isDateSelectNow = false;
                                updateListRecord();
                            }
                        } else {
                            ListRecordFileData listData = (ListRecordFileData) listView.getItemAtPosition(position);
                            m_Logger.infoLog(CLASS_NAME, "listRecordFiles + onItemClick", "Select File = " + listData.getFileName() );
                            
                            // Every field of the tapped row is copied before the back-row check,
                            // so tapping the back row also overwrites the m_select* values with
                            // its empty strings.
                            m_selectFilePath = m_rootRecPath + "/" + listData.getFileName();
                            m_selectFileSize = listData.getFileSize();
                            m_selectPhoneNumber = listData.getPhoneNumber();
                            m_selectRecordDate  = listData.getRecordDate();
                            m_selectAudioExtra  = listData.getAudioExtra();
                            m_selectMemo = listData.getMemo();
                            
                            // The back row is recognised only by its record date, which
                            // getUpdateList_Thread sets to the back string; it returns to the date
                            // list instead of opening the file dialog.
                            if (m_selectRecordDate.equals(getString(R.string.SelectRecFileActivity_ListViewBackString))) {
                                m_isDateSelectNow = true;
                                updateListRecord();
                            } else {
                                showDialog(FILE_EXECUTE_DIALOG_ID);
                            }
                        }
                    } catch (Exception err) {
                        m_Logger.errLog(err, CLASS_NAME, "listRecordFiles + onItemClick");
                    }
                }
            });
            
            // Called once at creation, before any memo or search dialog fills its category spinner
            // in onPrepareDialog.
            m_Common.setCustomCategoryArray();
            
        } catch (Exception err) {
            m_Logger.errLog(err, CLASS_NAME, "onCreate");
        }
    }

    /**
     * キーダウン時に呼び出されます.
     * 
     * 戻るキーの場合、ファイル選択中なら日付け選択に戻します.
     * 
     * @param keyCode keyCode
     * @param event KeyEvent
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        m_Logger.infoLog(CLASS_NAME, "onKeyDown", "");
        // The method answers true when it consumes the key; in file mode the back key returns to
        // the date list and is consumed, in date mode it answers false without calling super, and
        // every other key goes to super.
        boolean state = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // バックキーの有効化
            if (!m_isDateSelectNow) {
                m_isDateSelectNow = true;
                updateListRecord();
            } else {
                state = false;
            }
        } else {
            state = super.onKeyDown(keyCode, event);
        }
        return state;
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        m_Logger.infoLog(CLASS_NAME, "onCreateDialog", "");
        // Stays null for an unknown id or when building throws, and null is what the framework
        // receives in those cases.
        Dialog dialog = null;
        try {
            if (id == FILE_EXECUTE_DIALOG_ID) {
                // The item labels come from a string array resource; the tapped item's index is
                // matched against the FILE_EXECUTE_DIALOG_* constants.
                String[] menu = getResources().getStringArray(R.array.menu_FILE_EXECUTE_DIALOG);
                dialog = new AlertDialog.Builder(SelectRecFileActivity.this)
                    .setTitle(getResources().getString(R.string.SelectRecFileActivity_FILE_EXECUTE_DIALOG_Tiele))
                    .setItems(menu, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int index) {
                        m_Logger.infoLog(CLASS_NAME, "FILE_EXECUTE_DIALOG + onClick", "");
                        try {
                            switch (index) {
                            case FILE_EXECUTE_DIALOG_PLAY:
                                m_Logger.infoLog(CLASS_NAME, "FILE_EXECUTE_DIALOG + onClick", "Select Play");
                                // The player activity receives the selected file's path and every
                                // display field of its row as string extras, so it does not rescan
                                // the folder.
                                Intent startPlayIntent = new Intent(getApplicationContext(), PlayNowActivity.class);
                                startPlayIntent.putExtra(Common.PLAY_EXTRA_FILE_PATH, m_selectFilePath);
                                startPlayIntent.putExtra(Common.PLAY_EXTRA_FILE_SIZE, m_selectFileSize);
                                startPlayIntent.putExtra(Common.PLAY_EXTRA_PHONE_NUMBER, m_selectPhoneNumber);
                                startPlayIntent.putExtra(Common.PLAY_EXTRA_RECORD_DATE, m_selectRecordDate);
                                startPlayIntent.putExtra(Common.PLAY_EXTRA_AUDIO_EXTRA, m_selectAudioExtra);
                                startPlayIntent.putExtra(Common.PLAY_EXTRA_MEMO, m_selectMemo);
                                startActivity(startPlayIntent);
                                break;
                                
                            case FILE_EXECUTE_DIALOG_EDIT_MEMO:
                                m_Logger.infoLog(CLASS_NAME, "FILE_EXECUTE_DIALOG + onClick", "Select Edit Memo");
                                // Editing and deleting open further dialogs that read
                                // m_selectFilePath, which still holds the tapped file while this
                                // dialog is open.
                                showDialog(EDIT_MEMO_DIALOG_ID);
                                break;
                                
                            case FILE_EXECUTE_DIALOG_DELETE:
                                m_Logger.infoLog(CLASS_NAME, "FILE_EXECUTE_DIALOG + onClick", "Select Delete");
                                showDialog(DELETE_CONFIRM_DIALOG_ID);
                                break;
                            
                            default:
                                m_Logger.infoLog(CLASS_NAME, "FILE_EXECUTE_DIALOG + onClick", "Select Other");
                                break;    
                            }
                        } catch (Exception err) {
                            m_Logger.errLog(err, CLASS_NAME, "FILE_EXECUTE_DIALOG + onClick");
                        }
                    }
                }).create();
            }
            // The edit view is inflated once here; onPrepareDialog later finds the same EditText
            // and Spinner inside the dialog by id and fills them.
            if (id == EDIT_MEMO_DIALOG_ID) {
                LayoutInflater factory = LayoutInflater.from(this);
                final View dialogView = factory.inflate(R.layout.dialog_editmemo, null);
                final EditText edtMemo = (EditText) dialogView.findViewById(R.id.edtMemo_dlgEditMemo);
                final Spinner spnCategory = (Spinner) dialogView.findViewById(R.id.spnCategory_dlgEditMemo);
                dialog =  new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.Dialog_MemoEdit_Title))
                    .setView(dialogView)
                    .setPositiveButton(getString(R.string.Dialog_BtnOk), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            m_Logger.infoLog(CLASS_NAME, "EDIT_MEMO_DIALOG + onClick_OK", "");
                            try {
                                // Memo keys use only the file name plus a footer, not the folder,
                                // so the key is the same whichever path the file is reached
                                // through.
                                String keyName_Category = new File(m_selectFilePath).getName() + Common.SETTING_KEY_CATEGORY_FOOTER;
                                String keyName_Memo = new File(m_selectFilePath).getName() + Common.SETTING_KEY_MEMO_FOOTER;
                                String category = (String)spnCategory.getSelectedItem();
                                String memo = edtMemo.getText().toString();
                                // A memo over Common.MEMO_MAX_LENGTH characters is rejected with a
                                // message and nothing is saved; otherwise both the memo and the
                                // chosen category must pass chkXmlNgWord before they are stored.
                                if (memo.length() > Common.MEMO_MAX_LENGTH) {
                                    m_Common.showMessageLong(getResources().getString(R.string.Error_MemoCountOver));
                                } else if ((m_Common.chkXmlNgWord(memo)) && (m_Common.chkXmlNgWord(category))) {
                                    m_Logger.infoLog(CLASS_NAME, "EDIT_MEMO_DIALOG + onClick_OK", "Edit keyName_Category = " + keyName_Category );
                                    m_Logger.infoLog(CLASS_NAME, "EDIT_MEMO_DIALOG + onClick_OK", "Edit keyName_Memo = " + keyName_Memo );
                                    m_Logger.infoLog(CLASS_NAME, "EDIT_MEMO_DIALOG + onClick_OK", "Edit Category = " + category );
                                    m_Logger.infoLog(CLASS_NAME, "EDIT_MEMO_DIALOG + onClick_OK", "Edit Memo = " + memo );
                                    // Memos and categories go to their own preferences file, not
                                    // the default preferences that hold settings and search
                                    // values.
                                    SharedPreferences prefSettings_Memo = getSharedPreferences(Common.MEMO_SETTING_FILE_NAME, MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefSettings_Memo.edit();
                                    editor.putString(keyName_Category, category);
                                    editor.putString(keyName_Memo, memo );
                                    // commit writes synchronously, so the list refresh that
                                    // follows already reads the new memo.
                                    editor.commit();
                                    updateListRecord();
                                } else {
                                    m_Common.showMessageLong(getString(R.string.Error_XmlNgWord_Message));
                                }
                            } catch (Exception err) {
                                m_Logger.errLog(err, CLASS_NAME, "EDIT_MEMO_DIALOG + onClick_OK");
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.Dialog_BtnCancel), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            m_Logger.infoLog(CLASS_NAME, "EDIT_MEMO_DIALOG + onClick_Cancel", "");
                        }
                    })
                    .create();
            }
            else if (id == SEARCH_MEMO_DIALOG_ID) {
                //検索値取得
                final SharedPreferences prefSettings = PreferenceManager.getDefaultSharedPreferences(this);
                final String keyName_Category = Common.SETTING_KEY_SEARCH_VALUE + m_tabPath + Common.SETTING_KEY_CATEGORY_FOOTER;
                final String keyName_Memo = Common.SETTING_KEY_SEARCH_VALUE + m_tabPath + Common.SETTING_KEY_MEMO_FOOTER;
                final String keyName_PhoneNumber = Common.SETTING_KEY_SEARCH_VALUE + m_tabPath + Common.SETTING_KEY_PHONENUMBER_FOOTER;
                
                LayoutInflater factory = LayoutInflater.from(this);
                final View dialogView = factory.inflate(R.layout.dialog_searchall, null);
                final EditText edtMemo = (EditText) dialogView.findViewById(R.id.edtMemo_dlgSearch);
                final Spinner spnCategory = (Spinner) dialogView.findViewById(R.id.spnCategory_dlgSearch);
                // The phone field exists only in the search dialog; onPrepareDialog sets its input
                // type from the display-name setting each time.
                final EditText edtPhoneNumber = (EditText) dialogView.findViewById(R.id.edtPhoneNumber_dlgSearch);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.Dialog_MemoSearch_Title))
                    .setView(dialogView)
                    .setPositiveButton(getString(R.string.Dialog_BtnOk), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            m_Logger.infoLog(CLASS_NAME, "SEARCH_MEMO_DIALOG + onClick_OK", "");
                            try {
                                String memo = edtMemo.getText().toString();
                                String category = (String)spnCategory.getSelectedItem();
                                String phonenumber = edtPhoneNumber.getText().toString();
                                // Only the memo length is checked here; category and phone number
                                // are saved as entered, and an empty value means no filter for
                                // that field.
                                if (memo.length() > Common.MEMO_MAX_LENGTH) {
                                    m_Common.showMessageLong(getResources().getString(R.string.Error_MemoCountOver));
                                } else {
                                    m_Logger.infoLog(CLASS_NAME, "SEARCH_MEMO_DIALOG + onClick_OK", "Search keyName_Category = " + keyName_Category );
                                    m_Logger.infoLog(CLASS_NAME, "SEARCH_MEMO_DIALOG + onClick_OK", "Search keyName_Memo = " + keyName_Memo );
                                    m_Logger.infoLog(CLASS_NAME, "SEARCH_MEMO_DIALOG + onClick_OK", "Search keyName_PhoneNumber = " + keyName_PhoneNumber );
                                    m_Logger.infoLog(CLASS_NAME, "SEARCH_MEMO_DIALOG + onClick_OK", "Search Category = " + category );
                                    m_Logger.infoLog(CLASS_NAME, "SEARCH_MEMO_DIALOG + onClick_OK", "Search Memo = " + memo );
                                    m_Logger.infoLog(CLASS_NAME, "SEARCH_MEMO_DIALOG + onClick_OK", "Search PhoneNumber = " + phonenumber );
                                    // Saving the values is what turns the search on, because
                                    // getUpdateList_Thread reads these keys on every refresh;
                                    // updateListRecord then shows the filtered list.
                                    SharedPreferences.Editor editor = prefSettings.edit();
                                    editor.putString(keyName_Category, category);
                                    editor.putString(keyName_Memo, memo);
                                    editor.putString(keyName_PhoneNumber, phonenumber);
                                    editor.commit();
                                    
                                    updateListRecord();
                                }
                            } catch (Exception err) {
                                m_Logger.errLog(err, CLASS_NAME, "SEARCH_MEMO_DIALOG + onClick_OK");
                            }
                        }
                    })
                    .setNeutralButton(getString(R.string.Dialog_BtnClear), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            m_Logger.infoLog(CLASS_NAME, "SEARCH_MEMO_DIALOG + onClick_Clear", "");
                            // Clear removes the three keys instead of writing empty strings;
                            // getUpdateList_Thread reads missing keys as "", which disables
                            // filtering.
                            SharedPreferences.Editor editor = prefSettings.edit();
                            editor.remove(keyName_Category);
                            editor.remove(keyName_Memo);
                            editor.remove(keyName_PhoneNumber);
                            editor.commit();
                            updateListRecord();
                        }
                    })
                    .setNegativeButton(getString(R.string.Dialog_BtnCancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            m_Logger.infoLog(CLASS_NAME, "SEARCH_MEMO_DIALOG + onClick_Cancel", "");
                        }
                    })
                    .create();    
            }
            else if (id == DELETE_CONFIRM_DIALOG_ID) {
                // Confirmation step for the delete item; only the OK button acts, Cancel just
                // closes the dialog.
                dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.Dialog_BeforeDelete_Title))
                    .setMessage(getResources().getString(R.string.SelectRecFileActivity_DeleteFileConfirmMessage))
                    .setPositiveButton(getString(R.string.Dialog_BtnOk), new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						m_Logger.infoLog(CLASS_NAME, "DELETE_CONFIRM_DIALOG + onClick_OK", "");
    	                    try {
                                // The file is deleted before the refresh, so the rebuilt list no
                                // longer contains it; deleteSelectFile itself refuses missing
                                // files and paths outside the record root.
                                deleteSelectFile(m_selectFilePath);
                                updateListRecord();
                            } catch (Exception err) {
                                m_Logger.errLog(err, CLASS_NAME, "DELETE_CONFIRM_DIALOG + onClick_OK");
                            }
    					}
    					
    				})
    				.setNegativeButton(getString(R.string.Dialog_BtnCancel), null)
    				.create();
            }
            else if (id == OPEN_PLUGIN_APL_DIALOG_ID) {
                // Shown when a plugin menu item is chosen but chkPlugin returns false; OK opens a
                // view intent for the URL built from GOOGLE_PALY_URL and PLUG_IN_PACKAGE_NAME.
                dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.Dialog_OpenPluginApl_Title))
                .setMessage(getString(R.string.SelectRecFileActivity_OpenPluginMessage))
                .setPositiveButton(getString(R.string.Dialog_BtnOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Uri uri = Uri.parse(Common.GOOGLE_PALY_URL + Common.PLUG_IN_PACKAGE_NAME);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getString(R.string.Dialog_BtnCancel), null)
                .create();
            }
        } catch (Exception err) {
            m_Logger.errLog(err, CLASS_NAME, "onCreateDialog");
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs before every showing of a dialog, so values stored after the dialog was first built
        // are loaded into it again here.
        m_Logger.infoLog(CLASS_NAME, "onPrepareDialog", "");
        try {
            if (id == EDIT_MEMO_DIALOG_ID || id == SEARCH_MEMO_DIALOG_ID) {
                // The edit dialog reads the memo preferences file, the search dialog reads the
                // default preferences; both are opened so one code path can serve either dialog.
                SharedPreferences prefSettings = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences prefSettings_Memo = getSharedPreferences(Common.MEMO_SETTING_FILE_NAME, MODE_PRIVATE);
                
                EditText edMemo = null;
                Spinner spnCategory = null;
                EditText edtPhoneNumber = null;
                
                String keyValue_Category = "";
                String keyValue_Memo = "";
                String keyValue_PhoneNumber = "";
                
                //カテゴリー選択肢
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
                m_Common.setCategoryArrayAdapter(adapter);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                
                // Of the three fields only the phone number stays null for the edit dialog, which
                // is why the phone block below runs only for the search dialog.
                if (id == EDIT_MEMO_DIALOG_ID) {
                    edMemo = (EditText) dialog.findViewById(R.id.edtMemo_dlgEditMemo);
                    spnCategory = (Spinner) dialog.findViewById(R.id.spnCategory_dlgEditMemo);
                    edtPhoneNumber = null;
                    
                    String keyName_Category = new File(m_selectFilePath).getName() + Common.SETTING_KEY_CATEGORY_FOOTER;
                    String keyName_Memo = new File(m_selectFilePath).getName() + Common.SETTING_KEY_MEMO_FOOTER;
                    // A null default tells an unset value apart from a stored one; unset values
                    // fall back to spinner position 0 and empty text below.
                    keyValue_Category = prefSettings_Memo.getString(keyName_Category, null);
                    keyValue_Memo = prefSettings_Memo.getString(keyName_Memo, null);
                    keyValue_PhoneNumber = null;
                    
                    spnCategory.setAdapter(adapter);
                } else if (id == SEARCH_MEMO_DIALOG_ID) {
                    edMemo = (EditText) dialog.findViewById(R.id.edtMemo_dlgSearch);
                    spnCategory = (Spinner) dialog.findViewById(R.id.spnCategory_dlgSearch);
                    edtPhoneNumber = (EditText) dialog.findViewById(R.id.edtPhoneNumber_dlgSearch);
                    
                    String keyName_Category = Common.SETTING_KEY_SEARCH_VALUE + m_tabPath + Common.SETTING_KEY_CATEGORY_FOOTER;
                    String keyName_Memo = Common.SETTING_KEY_SEARCH_VALUE + m_tabPath + Common.SETTING_KEY_MEMO_FOOTER;
                    String keyName_PhoneNumber = Common.SETTING_KEY_SEARCH_VALUE + m_tabPath + Common.SETTING_KEY_PHONENUMBER_FOOTER;
                    keyValue_Category = prefSettings.getString(keyName_Category, null);
                    keyValue_Memo = prefSettings.getString(keyName_Memo, null);
                    keyValue_PhoneNumber = prefSettings.getString(keyName_PhoneNumber, null);
                    
                    spnCategory.setAdapter(adapter);

                    // When display names are hidden, getUpdateList_Thread searches the bare
                    // number, so a phone keypad fits; otherwise names are prepended to numbers and
                    // plain text input lets the user type a name.
                    boolean isNotShow_ListPhoneDisplayName = prefSettings.getBoolean(Common.SETTING_KEY_IS_NOT_SHOW_LIST_PHONE_DIPLAY_NAME, false);
                    if (isNotShow_ListPhoneDisplayName) {
                        edtPhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
                    } else {
                        edtPhoneNumber.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                }
                
                // getCategoryPosition maps the stored category text to a spinner index; with no
                // stored value the first entry is selected.
                if (keyValue_Category != null) {
                    spnCategory.setSelection(m_Common.getCategoryPosition(keyValue_Category));
                } else {
                    spnCategory.setSelection(0);
                }
                if (keyValue_Memo != null) {
                    edMemo.setText(keyValue_Memo);
                } else {
                    edMemo.setText("");
                }                
                // The phone field is filled only for the search dialog, since the edit dialog has
                // no phone field and its variable is null.
                if (id == SEARCH_MEMO_DIALOG_ID) {
                    if ( keyValue_PhoneNumber != null) {
                        edtPhoneNumber.setText(keyValue_PhoneNumber);
                    } else {
                        edtPhoneNumber.setText("");
                    }              
                }
            }
            // super runs after the fields are filled, inside the same try, so an error while
            // filling also skips the super call and is only logged.
            super.onPrepareDialog(id, dialog);
        } catch (Exception err) {
            m_Logger.errLog(err, CLASS_NAME, "onPrepareDialog");
        }
    }
    
	@Override
    public void onResume() {
        super.onResume();
        m_Logger.infoLog(CLASS_NAME, "onResume", "");

        // The list is rebuilt each time the activity comes to the front, including on return from
        // the player, settings or category screens, so changes made there appear.
        updateListRecord();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        m_Logger.infoLog(CLASS_NAME, "onRestart", "");
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	m_Logger.infoLog(CLASS_NAME, "onCreateOptionsMenu", "");
		// All items share group 1 and use their id as the order value, so the items appear in id
		// order from backup/restore to settings.
		menu.add(
	            1,     			// グループ化
	            OPTION_MENU_PLUGIN_BKUPRESTORE,    // menu item id
	            OPTION_MENU_PLUGIN_BKUPRESTORE,    // 並び順
	            getResources().getString(R.string.SelectRecFileActivity_OPTION_MENU_PLUGIN_BKUPRESTORE)
				).setIcon(R.drawable.menu_backup_restore);
		menu.add(
	            1,     			// グループ化
	            OPTION_MENU_PLUGIN_CUSTOM_CATEGORY,    // menu item id
	            OPTION_MENU_PLUGIN_CUSTOM_CATEGORY,    // 並び順
	            getResources().getString(R.string.SelectRecFileActivity_OPTION_MENU_PLUGIN_CUSTOM_CATEGORY)
				).setIcon(R.drawable.menu_custom_category);
      	menu.add(
            	1,      // グループ化
            	OPTION_MENU_TOTAL,       // menu item id
	            OPTION_MENU_TOTAL,       // 並び順
	            getResources().getString(R.string.SelectRecFileActivity_OPTION_MENU_TOTAL)
				).setIcon(R.drawable.menu_total);
        menu.add(
            	1,      // グループ化
            	OPTION_MENU_SEARCH,       // menu item id
	            OPTION_MENU_SEARCH,       // 並び順
	            getResources().getString(R.string.SelectRecFileActivity_OPTION_MENU_SEARCH)
	            ).setIcon(R.drawable.menu_search);
        menu.add(
            	1,     			// グループ化
	            OPTION_MENU_INFO,    	// menu item id
	            OPTION_MENU_INFO,    	// 並び順
	            getResources().getString(R.string.SelectRecFileActivity_OPTION_MENU_INFO)
				).setIcon(R.drawable.menu_info);
        menu.add(
            	1,     			// グループ化
	            OPTION_MENU_CONFIG,    	// menu item id
	            OPTION_MENU_CONFIG,    	// 並び順
	            getResources().getString(R.string.SelectRecFileActivity_OPTION_MENU_CONFIG)
				).setIcon(R.drawable.menu_settings);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		m_Logger.infoLog(CLASS_NAME, "onOptionsItemSelected", "");
        try {
            // 選択されたメニューアイテムのIDごとに処理を分ける
            switch (item.getItemId()) {
            // Both plugin items behave alike: without the plugin they show the store dialog, with
            // it they open their own activity.
            case OPTION_MENU_PLUGIN_BKUPRESTORE:
                if (!m_Common.chkPlugin(getPackageManager())) {
                    showDialog(OPEN_PLUGIN_APL_DIALOG_ID);
                } else {
                    Intent intent = new Intent(getApplicationContext(), BackupRestoreActivity.class);
                    startActivity(intent);
                }
                break;
            case OPTION_MENU_PLUGIN_CUSTOM_CATEGORY:
                if (!m_Common.chkPlugin(getPackageManager())) {
                    showDialog(OPEN_PLUGIN_APL_DIALOG_ID);
                } else {
                    Intent intent = new Intent(getApplicationContext(), CustomCategorySettingsActivity.class);
                    startActivity(intent);
                }
                break;
                
            case OPTION_MENU_TOTAL:
                // Totals are only valid after a date list build, so in file mode a message asks
                // the user to return to the date list.
                if (!m_isDateSelectNow) {
                    m_Common.showMessage(getString(R.string.SelectRecFileActivity_PleaseBackDateSelect));
                } else {
                    String tabStr = "";
                    // The tab path is matched against the three tab constants to pick a label; an
                    // unmatched path leaves the label empty.
                    if (m_tabPath.equals(Common.TAB_MYREC)) {
                    	tabStr = getResources().getString(R.string.Tab_MyRec);
                    } else if (m_tabPath.equals(Common.TAB_INCOMING)) {
                    	tabStr = getResources().getString(R.string.Tab_Incoming);
                    } else if (m_tabPath.equals(Common.TAB_OUTGOING)) {
                    	tabStr = getResources().getString(R.string.Tab_Outgoing);
                    }
                
                    m_Logger.infoLog(CLASS_NAME, "onOptionsItemSelected", "Select Total");
                    // The message joins five resource strings with the tab label, the file count
                    // and the size string from getStringFileSize.
                    m_Common.showMessage(getString(R.string.SelectRecFileActivity_TotalNum1) +  tabStr + getString(R.string.SelectRecFileActivity_TotalNum2) +
                                    getString(R.string.SelectRecFileActivity_TotalNum3) + Long.toString(m_totalFileNum) +  getString(R.string.SelectRecFileActivity_TotalNum4) + 
                                    getString(R.string.SelectRecFileActivity_TotalNum5) + m_Common.getStringFileSize(m_totalFileSizeByte));
                }
                break;
            case OPTION_MENU_SEARCH:
                m_Logger.infoLog(CLASS_NAME, "onOptionsItemSelected", "Select Search");
                showDialog(SEARCH_MEMO_DIALOG_ID);
                break;
            case OPTION_MENU_INFO:
                m_Logger.infoLog(CLASS_NAME, "onOptionsItemSelected", "Select Info");
                Intent infoIntent = new Intent(getApplicationContext(), InformationActivity.class);
                startActivity(infoIntent);
                break;
            case OPTION_MENU_CONFIG:
                m_Logger.infoLog(CLASS_NAME, "onOptionsItemSelected", "Select Config");
                Intent settingsIntent = new Intent(getApplicationContext(), SettingsPreferenceActivity.class);
                startActivity(settingsIntent);
                break;
                
            default:
                break;
            } //end switch
        } catch (Exception err) {
            m_Logger.errLog(err, CLASS_NAME, "onOptionsItemSelected");
        }
        
        // Every selection is reported as handled, including unknown ids.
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
    }
    
    /////////////////////////////////////////////////////////////////////////////////////
    // Refresh list and view
    /////////////////////////////////////////////////////////////////////////////////////
    private void updateListRecord() {
        m_Logger.infoLog(CLASS_NAME, "updateListRecord", "");
        try {
            // Only one load runs at a time; a call during a load is dropped with a warning and
            // does not queue a second refresh.
            if (m_isNowLoading) {
                m_Logger.warnLog(CLASS_NAME, "updateListRecord", "Not Update,Now Loading");
            } else {
            	// The spinner dialog cannot be cancelled and is dismissed only in the posted
            	// runnable, which keeps the user from acting on the list while it is rebuilt.
            	final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setIndeterminate(true);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage(getString(m_Common.getRandomNowLoadingMsgId()));
                dialog.setCancelable(false);
                dialog.show();
                
                final ListView listView = (ListView) findViewById(R.id.listRecordFiles);
                
                final ImageView imgNowLoading = (ImageView) findViewById(R.id.imgNowLoading_selFile);
                final TextView txtNowLoading = (TextView) findViewById(R.id.txtNowLoading_selFile);
                // getRandomNowLoadingImgId returns an image id and a message id, picked out with
                // the RANDOM_IMAGE_ID and RANDOM_MSG_ID indexes.
                int[] imgAndTextIds = m_Common.getRandomNowLoadingImgId();
                imgNowLoading.setImageResource(imgAndTextIds[Common.RANDOM_IMAGE_ID]);
                txtNowLoading.setText(getString(imgAndTextIds[Common.RANDOM_MSG_ID]));
                //Now Loading表示
                imgNowLoading.setVisibility(View.VISIBLE);
                txtNowLoading.setVisibility(View.VISIBLE);
                
                //リストを空にする
                List<ListRecordDateData> listDatesData = new ArrayList<ListRecordDateData>();
                listView.setAdapter(new ListRecordDateAdapter(this, 0, listDatesData));
            
                // The Handler is created here on the UI thread before the worker starts, because
                // both the worker and getPhoneDisplayName_Thread post to m_hdUpdateList.
                m_hdUpdateList = new Handler();
                Thread thUpdateList = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            m_Logger.infoLog(CLASS_NAME, "updateListRecord", "Thread Start");
                            
                            // Both adapters are cleared before the load so a stale adapter from
                            // the last run cannot be installed if this load fails.
                            m_listDatesDataAdapter = null;
                            m_listFilesDataAdapter = null;
                            getUpdateList_Thread();
                            
                            // The posted runnable installs whichever adapter the worker built,
                            // date adapter first; if both are null the empty list set above stays,
                            // and in every case the loading views are hidden and the dialog
                            // dismissed.
                            m_hdUpdateList.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (m_listDatesDataAdapter != null) {
                                            //日付けリスト
                                            listView.setAdapter(m_listDatesDataAdapter);
                                        } else if (m_listFilesDataAdapter != null) {
                                            listView.setAdapter(m_listFilesDataAdapter);
                                        }

                                        //Now Loading非表示
                                        imgNowLoading.setVisibility(View.GONE);
                                        txtNowLoading.setVisibility(View.GONE);
                                        
                                        dialog.dismiss();
                                    } catch (Exception err) {
                                        m_Logger.errLog(err, CLASS_NAME, "updateListRecord");
                                    }
                                }
                            });
                            
                            m_Logger.infoLog(CLASS_NAME, "updateListRecord", "Thread Stop");
                        } catch (Exception err) {
                            m_Logger.errLog(err, CLASS_NAME, "updateListRecord");
                        }
                    }
                });
                thUpdateList.start();
            }
        } catch (Exception err) {
            m_Logger.errLog(err, CLASS_NAME, "updateListRecord");
        } 
    }
    
    /**
     * Runs on the worker thread and reports only through the two adapter fields and the two total
     * fields; Activity methods such as getString and getSharedPreferences are called from this
     * thread.
     */
    private void getUpdateList_Thread() {
        String dayOfWeek = "";
        String audioChannels = "";
        String audioSource = "";
        String phoneNumber = null;
        String phoneDisplayName = null;
        List<ListRecordDateData> listDatesData = null;
        List<ListRecordFileData> listFilesData = null;
    	
        try {
        	m_listDatesDataAdapter = null;
            m_listFilesDataAdapter = null;   
            // The flag is raised here, after the thread has started, and lowered in finally, so it
            // covers exactly the span of this method.
            m_isNowLoading = true;
            m_Logger.warnLog(CLASS_NAME, "getUpdateList_Thread", "Start Loading,NowLoading = ON");
            
            // Totals are reset before any early return, so a folder with no files shows zero in
            // the Total message.
            m_totalFileNum = 0 ;
            m_totalFileSizeByte = 0;
            
            File rootDir = new File(m_rootRecPath);
            // A missing tab folder is created so the listing below works on first use.
            if (!rootDir.exists()) {
                m_Logger.infoLog(CLASS_NAME, "getUpdateList_Thread", "Mkdir = " + rootDir.getPath() );
                rootDir.mkdirs();
            }
            
            m_Logger.infoLog(CLASS_NAME, "getUpdateList_Thread", "Record RootPath = " + m_rootRecPath);
            
            File fArray[] = rootDir.listFiles();
            // An empty folder yields an empty adapter for the current mode and returns at once;
            // the finally block still lowers m_isNowLoading.
            if (fArray.length == 0) {
                m_Logger.infoLog(CLASS_NAME, "getUpdateList_Thread", "NO FILES" );
                if (m_isDateSelectNow) {
                    listDatesData = new ArrayList<ListRecordDateData>();
                    m_listDatesDataAdapter = new ListRecordDateAdapter(this, 0, listDatesData);
                } else {
                    listFilesData = new ArrayList<ListRecordFileData>();
                    m_listFilesDataAdapter = new ListRecordFileAdapter(this, 0, listFilesData);
                }
                return;
            }
            
            //検索値取得
            final SharedPreferences prefSettings = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences prefSettings_Memo = getSharedPreferences(Common.MEMO_SETTING_FILE_NAME, MODE_PRIVATE);
            String memoSearchKeyName_Category = Common.SETTING_KEY_SEARCH_VALUE + m_tabPath + Common.SETTING_KEY_CATEGORY_FOOTER;
            String memoSearchKeyName_Memo = Common.SETTING_KEY_SEARCH_VALUE + m_tabPath + Common.SETTING_KEY_MEMO_FOOTER;
            String memoSearchKeyName_PhoneNumber = Common.SETTING_KEY_SEARCH_VALUE + m_tabPath + Common.SETTING_KEY_PHONENUMBER_FOOTER;
            // Missing search keys read as "", and since every string contains "", an empty value
            // lets every file through for that field.
            String memoSearchValue_Category = prefSettings.getString(memoSearchKeyName_Category, "");
            String memoSearchValue_Memo     = prefSettings.getString(memoSearchKeyName_Memo,     "");
            String memoSearchValue_PhoneNumber = prefSettings.getString(memoSearchKeyName_PhoneNumber, "");
            m_Logger.debugLog(CLASS_NAME, "getUpdateList_Thread", "Search_Category = " + memoSearchValue_Category);
            m_Logger.debugLog(CLASS_NAME, "getUpdateList_Thread", "Search_Memo = " + memoSearchValue_Memo);
            m_Logger.debugLog(CLASS_NAME, "getUpdateList_Thread", "Search_PhoneNumber = " + memoSearchValue_PhoneNumber);
            
            //設定値:リストに電話帳の表示名を表示しない
            boolean isNotShow_ListPhoneDisplayName = prefSettings.getBoolean(Common.SETTING_KEY_IS_NOT_SHOW_LIST_PHONE_DIPLAY_NAME, false);
            
            ArrayList<String> fileNameArray = new ArrayList<String>();
            for(int i=0; i<fArray.length; i++){
                // fArray[i] already holds the full path, and getName keeps only the last segment,
                // so fileName is the plain name of the entry.
                String fileName = new File(m_rootRecPath + "/" + fArray[i]).getName();
                
                // Names without Common.RECORD_SUFFIX are skipped; after the suffix is removed the
                // rest must split on "_" into 3 or 5 parts whose first part is 15 characters long.
                if (!fileName.contains(Common.RECORD_SUFFIX)) {
                    m_Logger.warnLog(CLASS_NAME, "getUpdateList_Thread", "Not Record Suffix = " + fileName );
                    continue;      
                }
                String[] strAry = fileName.replace(Common.RECORD_SUFFIX, "").split("_");
                if (strAry.length != 3 && strAry.length != 5) {
                    m_Logger.warnLog(CLASS_NAME, "getUpdateList_Thread", "Not Record Split = " + fileName );
                    continue;       //レコードファイルでない
                }
                // The first part is the timestamp; later code reads characters 0-3 as year, 4-5
                // month, 6-7 day, 9-10 hour, 11-12 minute and 13 onward second, and character 8 is
                // not read.
                if (strAry[0].length() != 15) {
                    m_Logger.warnLog(CLASS_NAME, "getUpdateList_Thread", "Not Record Date = " + fileName );
                    continue;       //レコードファイルでない
                }
                
                phoneNumber = strAry[1];
                //myrec以外&&設定 on&&電話番号検索あり
                if (!m_tabPath.equals(Common.TAB_MYREC) && !isNotShow_ListPhoneDisplayName
                        && memoSearchValue_PhoneNumber.length() != 0) {
                        phoneDisplayName = getPhoneDisplayName_Thread(phoneNumber);
                        if (phoneDisplayName != null) {
                            phoneNumber = phoneDisplayName + phoneNumber; 
                        } 
                }
                
                //検索あり
                if (!(memoSearchValue_Category.length() == 0 && memoSearchValue_Memo.length() == 0 && memoSearchValue_PhoneNumber.length() == 0)) {
                    String category = prefSettings_Memo.getString(fileName + Common.SETTING_KEY_CATEGORY_FOOTER, "");
                    String memo= prefSettings_Memo.getString(fileName + Common.SETTING_KEY_MEMO_FOOTER, "");
                    if (!(category.contains(memoSearchValue_Category) && memo.contains(memoSearchValue_Memo) && phoneNumber.contains(memoSearchValue_PhoneNumber))) {
                        continue;  //検索にhitしない
                    }
                }

                fileNameArray.add(fileName);
            } //file loop
            
            // Names start with the timestamp, so a string sort orders them oldest first, and both
            // loops below walk the list from the end to show the newest first.
            Collections.sort(fileNameArray);    //ファイル名でソート
            
            if (m_isDateSelectNow) {
                //////////////////////////////////////////////////////////////////////////////////////////
                // Date Select
                //////////////////////////////////////////////////////////////////////////////////////////
                m_Logger.infoLog(CLASS_NAME, "getUpdateList_Thread", "Date Select Activity");
                
                listDatesData = new ArrayList<ListRecordDateData>();
                
                // The total starts at 1 and has 1 taken away when stored, so the stored count
                // equals the number of files counted; dirFileNum also starts at 1 because the
                // first file of each day is counted before the increment.
                long totalFileNum = 1; //合計ファイルNum
                long dirFileNum = 1;   //日ごとのファイルNum
                long totalFileSizeByte = 0; //合計ファイルサイズByte
                // While a search is active, a header row listing the three search values comes
                // first; its record date is the searching string, which the click listener
                // ignores.
                if (!(memoSearchValue_Category.length() == 0 && memoSearchValue_Memo.length() == 0 && memoSearchValue_PhoneNumber.length() == 0)) {
                    ListRecordDateData item = new ListRecordDateData();
                    item.setRecordDate(getString(R.string.SelectRecFileActivity_ListViewSearchingString));
                    item.setDayOfWeek("");
                    item.setSearchCategory(getString(R.string.SelectRecFileActivity_SearchingHeader1) + memoSearchValue_Category);
                    item.setSearchMemo(getString(R.string.SelectRecFileActivity_SearchingHeader2) + memoSearchValue_Memo);
                    item.setSearchPhoneNumber(getString(R.string.SelectRecFileActivity_SearchingHeader3) + memoSearchValue_PhoneNumber);
                    listDatesData.add(item);
                } 
                
                // A day row is added at the oldest file of each day; for a sorted list b1, a1, a2
                // with a* on one day, a2 adds 1 to the count, a1 emits day a with 2 and resets to
                // 0, then b1 emits day b with 1.
                for (int i = fileNameArray.size() - 1 ; i >= 0 ; i--) {
                    String fileName = fileNameArray.get(i);
                    
                    long fileByteSize = new File(m_rootRecPath + "/" + fileName).length() ;    //ファイルサイズ
                    
                    String[] strAry = fileName.split("_");
                    // The date text is "yyyy/MM/dd"; this same form is stored as the row's record
                    // date and later compared with the first 10 characters of each file's time
                    // text.
                    String recordString = strAry[0].substring(0, 4) + "/" + strAry[0].substring(4, 6) + "/" + strAry[0].substring(6, 8);
                    
                    String recordStringNext = "";
                    // The oldest file has no next file, so the next date is "" and that file
                    // always closes its day.
                    if (i != 0) {
                        String fileNameNext = fileNameArray.get(i - 1);
                        String[] strAryNext = fileNameNext.split("_");
                        recordStringNext = strAryNext[0].substring(0, 4) + "/" + strAryNext[0].substring(4, 6) + "/" + strAryNext[0].substring(6, 8);
                    }
                    
                    //次ファイルと現ファイルの日付けが異なる場合、リスト追加
                    if (!recordStringNext.equals(recordString)) {
                        //1日のファイル全部ループ終わったので画面表示用にリストに加える
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                        // The date text is parsed back into a Date only to format the weekday with
                        // pattern "E", which uses the default locale.
                        Date date = sdf.parse(recordString);
                        SimpleDateFormat sdf2 = new SimpleDateFormat("E");
                        dayOfWeek = sdf2.format(date);
                        
                        ListRecordDateData item = new ListRecordDateData();
                        item.setRecordDate(recordString);
                        item.setDayOfWeek(getString(R.string.SelectRecFileActivity_ViewDayOfStringStart) 
                                    + dayOfWeek + getString(R.string.SelectRecFileActivity_ViewDayOfStringEnd) + getString(R.string.ViewSepaString) + Long.toString(dirFileNum) + getString(R.string.SelectRecFileActivity_ViewDayOfStringFile));
                        listDatesData.add(item);
                        dirFileNum = 0; //初期化
                    }
                    
                    // Every file that passed the filter adds to the total count and size, so the
                    // Total message reflects the search.
                    totalFileNum ++; //合計ファイルNum++
                    totalFileSizeByte += fileByteSize; //合計ファイルサイズByte
                    dirFileNum++;
                }
                
                m_totalFileNum = totalFileNum - 1; //合計ファイルNum
                m_totalFileSizeByte = totalFileSizeByte; //合計ファイルサイズByte
                    
                // The adapter is only stored here; the posted UI runnable puts it in the ListView.
                m_listDatesDataAdapter = new ListRecordDateAdapter(this, 0, listDatesData);
                
            } else {
                //////////////////////////////////////////////////////////////////////////////////////////
                // File Select
                //////////////////////////////////////////////////////////////////////////////////////////
                m_Logger.infoLog(CLASS_NAME, "getUpdateList_Thread", "File Select Activity");
                
                //設定値:リスト画面でプレイ時間を取得しない
                boolean isNotShow_ListPlayTime = prefSettings.getBoolean(Common.SETTING_KEY_IS_NOT_SHOW_LIST_PLAYTIME, false);

                listFilesData = new ArrayList<ListRecordFileData>();
                // The back row is always first; only its record date is meaningful, set to the
                // back string that the click listener looks for.
                ListRecordFileData item_back = new ListRecordFileData();
                item_back.setRecordDate(getString(R.string.SelectRecFileActivity_ListViewBackString));
                item_back.setFileName("");
                item_back.setFileSize("");
                item_back.setPhoneNumber("");
                item_back.setMemo("");
                listFilesData.add(item_back);
                
                for (int i = fileNameArray.size() - 1 ; i >= 0 ; i--) {
                    File file = new File(m_rootRecPath + "/" + fileNameArray.get(i));
                    long fileByteSize = file.length() ;    //ファイルサイズ
                  
                    String fileName = file.getName();
                    // Unlike the date loop, the suffix is removed before splitting, so strAry[2]
                    // and the optional strAry[3] and strAry[4] hold clean values.
                    String[] strAry = fileName.replace(Common.RECORD_SUFFIX, "").split("_");
                    
                    // The time text has the form "yyyy/MM/dd HH:mm:ss" followed by a resource
                    // string, so its first 10 characters are the date used for the match below.
                    String recordDate = strAry[0].substring(0, 4) + "/" + strAry[0].substring(4, 6) + "/" + strAry[0].substring(6, 8)
                            + " " + strAry[0].substring(9, 11) + ":" + strAry[0].substring(11, 13) + ":" + strAry[0].substring(13) + getString(R.string.ViewRecordEndString);
                    //選択中の日付けと比較する
                    if (!m_selectDateSelectNow.equals(recordDate.substring(0, 10))) {
                        continue;
                    }

                    audioChannels = "";
                    audioSource = "";
                    
                    //myrec以外&&設定 on
                    phoneNumber = strAry[1];
                    // In file mode the contact name is looked up for each row regardless of any
                    // search, and shown as name, separator, number.
                    if (!m_tabPath.equals(Common.TAB_MYREC) && !isNotShow_ListPhoneDisplayName) {
                        phoneDisplayName = getPhoneDisplayName_Thread(phoneNumber);
                        if (phoneDisplayName != null) {
                            phoneNumber = phoneDisplayName + getString(R.string.ViewSepaString) + phoneNumber; 
                        } 
                    }
                    
                    String samplingRate = m_Common.getStringRate(strAry[2]);
                    // For the myrec tab the phone text is replaced by a fixed string; the other
                    // two tabs append an incoming or outgoing marker to the number or name.
                    if (m_tabPath.equals(Common.TAB_MYREC)) {
                        phoneNumber = getString(R.string.SelectRecFileActivity_PhoneMyRecFooter);
                    } else if (m_tabPath.equals(Common.TAB_INCOMING)) {
                        phoneNumber = phoneNumber + getString(R.string.SelectRecFileActivity_PhoneIncomingFooter);
                    } else if (m_tabPath.equals(Common.TAB_OUTGOING)) {
                        phoneNumber = phoneNumber + getString(R.string.SelectRecFileActivity_PhoneOutgoingFooter);
                    }
                    
                    String playMaxTimeStr = "";
                    // Opening each file with MediaPlayer gives its duration in milliseconds; any
                    // failure leaves the duration at 0 and logs a warning, and the player is reset
                    // and released in both paths.
                    if (!isNotShow_ListPlayTime) {
	                    MediaPlayer player = new MediaPlayer();
	                    //再生時間を読み込み
	                    int playMaxTime = 0;
	                    try {
	                        player.setDataSource(file.getPath());
	                        player.prepare();
	                        playMaxTime = player.getDuration();
	                        player.reset();
	                        player.release();
	                    } catch (Exception e) {
	                        m_Logger.warnLog(CLASS_NAME, "getUpdateList_Thread", "Not Play File = " + fileName );
	                        player.reset();
	                        player.release();
	                    }
                        playMaxTimeStr = m_Common.getStringTime(playMaxTime) + " - ";
                    }
                    
                    //5分割のファイル名はチャンネル数と音源を持つ
                    if (strAry.length == 5) {
                        if (strAry[3].equals(getString(R.string.AudioChannelsMonoInt))) {
                            audioChannels = getString(R.string.AudioChannelsMonoString);
                        } else if (strAry[3].equals(getString(R.string.AudioChannelsStereoInt))) {
                            audioChannels = getString(R.string.AudioChannelsStereoString);
                        } else {
                            audioChannels = getString(R.string.AudioUnknownString);
                        }
                        
                        if (strAry[4].equals(Integer.toString(MediaRecorder.AudioSource.MIC))) {
                            audioSource = getString(R.string.AudioSourceMicString);
                        } else if (strAry[4].equals(Integer.toString(MediaRecorder.AudioSource.VOICE_CALL))) {
                                audioSource = getString(R.string.AudioSourceVoiceCallString);
                        } else {
                            audioSource = getString(R.string.AudioUnknownString);
                        }
                    }
                        
                    String memoAndCategory = "";
                    String category = prefSettings_Memo.getString(fileName + Common.SETTING_KEY_CATEGORY_FOOTER, "");
                    String memo= prefSettings_Memo.getString(fileName + Common.SETTING_KEY_MEMO_FOOTER, "");
                    // Four display forms: both empty gives the empty-memo text, no category gives
                    // a prefix plus the memo, no memo gives the bracketed category, and both give
                    // the bracketed category followed by the memo.
                    if (category.length() == 0 && memo.length() == 0) {
                        memoAndCategory = getResources().getString(R.string.Memo_Empty);
                    } else if (category.length() == 0) {
                        memoAndCategory = getString(R.string.SelectRecFileActivity_CategoryEmptyString) + memo;
                    } else if (memo.length() == 0) {
                        memoAndCategory = getString(R.string.SelectRecFileActivity_CategoryStartString) + category + getString(R.string.SelectRecFileActivity_CategoryEndString);
                    } else {
                        memoAndCategory = getString(R.string.SelectRecFileActivity_CategoryStartString) + category + getString(R.string.SelectRecFileActivity_CategoryEndString) + memo;
                    }
                        
                    ListRecordFileData item = new ListRecordFileData(); //リストにAdd
                    item.setRecordDate( recordDate );
                    item.setFileName( fileName );
                    // The size column joins the duration text and " - " with the formatted size,
                    // or shows the size alone when durations are turned off.
                    item.setFileSize( playMaxTimeStr + m_Common.getStringFileSize(fileByteSize) );
                    // The audio details show the sampling rate, channels and source for five-part
                    // names and only the rate for three-part names.
                    if (strAry.length == 5) {
                        item.setAudioExtra( samplingRate + getString(R.string.ViewSepaString) + audioChannels + getString(R.string.ViewSepaString) + audioSource );
                    }
                    if (strAry.length == 3) {
                        item.setAudioExtra( samplingRate );
                    }
                    item.setPhoneNumber( phoneNumber );
                    item.setMemo( memoAndCategory );
                    listFilesData.add(item);
                }
                    
                m_listFilesDataAdapter = new ListRecordFileAdapter(this, 0, listFilesData);
            }
        } catch (final Exception err) {
            // The error is logged through the Handler so the logging runs on the UI thread, and
            // both adapters are cleared so the UI keeps the empty list.
            m_hdUpdateList.post(new Runnable() {
                @Override
                public void run() {
                    m_Logger.errLog(err, CLASS_NAME, "getUpdateList_Thread");
                }
            });
            
            m_listDatesDataAdapter = null;
            m_listFilesDataAdapter = null;
        } finally {
            // Runs on every exit, including the early return for an empty folder, so a later
            // updateListRecord call is not blocked.
            m_isNowLoading = false;
            m_Logger.warnLog(CLASS_NAME, "getUpdateList_Thread", "Finish Loading,NowLoading = OFF");
        }
    }
    
    /**
     * Looks up a contact display name for a phone number on the worker thread; it returns the
     * first match, null when nothing matches, or Common.ERRROR_GET_PHONE_DISPLAY_NAME when the
     * query throws, and callers prepend any non-null result to the number.
     */
    private String getPhoneDisplayName_Thread(String phoneNumber) {
        String ret = null;
        final String err_phoneNumber = phoneNumber;    //エラー時に使用
        try {
            // The stored number in data1 has "-", spaces and parentheses stripped before an exact
            // comparison, so a contact saved as "(12) 34-56" matches the file number "123456".
            final String where = "replace(replace(replace(replace(data1,\'-\',''),' ',''),'(',''),')','') = ?";
            final String[] proj = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
            final ContentResolver cr = getContentResolver();
            final Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, proj, where, new String[] { phoneNumber }, null);

            // A cursor with no rows gives null, so the caller keeps the bare number; the cursor is
            // closed in both branches.
            if (cursor.getCount() == 0) {
                ret = null;
                cursor.close();
            } else {
                // Only the first matching row is read, so a number shared by several contacts
                // shows one name.
                cursor.moveToFirst();
                final int field_displayName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                ret = cursor.getString(field_displayName);
                cursor.close();
            }
            
        } catch (final Exception err) {
            final SharedPreferences settingPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The error is shown to the user only when the debug setting is on, and through the
            // Handler because this method runs off the UI thread.
            if (settingPref.getBoolean(Common.SETTING_KEY_IS_DEBUG_ON1, false)) {
                m_hdUpdateList.post(new Runnable() {
                    @Override
                    public void run() {
                        m_Common.showMessage(err_phoneNumber + getString(R.string.Error_GetPhoneDisplayName));
                        m_Logger.errLog(err, CLASS_NAME, "getPhoneDisplayName_Thread");
                    }
                });
            }
            ret = Common.ERRROR_GET_PHONE_DISPLAY_NAME;
        }
        
        return ret;
    }
    
    /**
     * Deletes one recording and its memo entries; a missing file or a path that does not contain
     * Common.SDCARD_ROOT_RECORD_PATH only shows a message and touches nothing.
     */
    private void deleteSelectFile(final String filePath) throws Exception {
        m_Logger.infoLog(CLASS_NAME, "deleteSelectFile", "");
        File delFile = new File(filePath);
        
        if (!delFile.exists()) {
            m_Common.showMessageLong(filePath + getString(R.string.Error_NotEixtFile));
        } else if (!(filePath.contains(Common.SDCARD_ROOT_RECORD_PATH))) {
            m_Common.showMessageLong(Common.SDCARD_ROOT_RECORD_PATH + getString(R.string.Error_NotMyAplFile));
        } else {
            m_Logger.infoLog(CLASS_NAME, "deleteSelectFile", "File Delete = " + delFile.getPath());
            delFile.delete();
            
            // The memo and category keys are removed together with the file, using the same
            // file-name-plus-footer keys the edit dialog writes.
            String keyName_Category = delFile.getName() + Common.SETTING_KEY_CATEGORY_FOOTER;
            String keyName_Memo = delFile.getName() + Common.SETTING_KEY_MEMO_FOOTER;
            SharedPreferences prefSettings = getSharedPreferences(Common.MEMO_SETTING_FILE_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefSettings.edit();
            m_Logger.infoLog(CLASS_NAME, "deleteSelectFile", "Pref Delete = " + keyName_Category );
            m_Logger.infoLog(CLASS_NAME, "deleteSelectFile", "Pref Delete = " + keyName_Memo );
            editor.remove( keyName_Category );
            editor.remove( keyName_Memo );
            editor.commit();
        }
    }
}
