/*
 * Hosts the main tab screen with four tabs: three run SelectRecFileActivity with different TAB_NOW
 * values, and one runs RecordNowActivity. onCreate creates Common and Logger, then initApp checks
 * external storage, builds the tabs, selects the requested one, logs device details when a debug
 * setting is on, and opens the settings and guide screens when the stored version differs from the
 * installed one. The Back key opens an end confirmation built in onCreateDialog with randomly
 * chosen texts or an image; confirming clears nine saved search keys and finishes. Every callback
 * logs through m_Logger, which onDestroy closes last.
 */
package kz.talrolor.vrecorder.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TabHost;

import kz.talrolor.vrecorder.R;
import kz.talrolor.vrecorder.common.Common;
import kz.talrolor.vrecorder.common.Logger;

public class MainTabActivity extends TabActivity
{
	//=============================================================================
	// variable
	//=============================================================================
	private Common	m_Common				= null;
    private Logger	m_Logger 				= null;

    /* ダイアログIDの指定 */
    private final String	CLASS_NAME 		= "MainTabActivity";
    /**
     * This id is passed to showDialog and matched in onCreateDialog; onCreateDialog returns null
     * for any other id.
     */
    private final int		END_DIALOG_ID	= 1;
    
	//=============================================================================
	// OnCreate
	//=============================================================================    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintab);
        
        m_Common = new Common( getApplicationContext() );
        m_Logger = new Logger( m_Common );
        m_Logger.infoLog(CLASS_NAME, "onCreate", "");
        
        try {
             // Exceptions from initApp, such as a NameNotFoundException from getPackageInfo, are
             // only logged; the screen keeps whatever tabs were added before the failure.
             initApp();
             
        } catch ( Exception e ) {
        	m_Logger.errLog(e, CLASS_NAME, "onCreate");
        }
        
    }

	//=============================================================================
	// OnCPause
	//=============================================================================
    @Override
    public void onPause() {		
		super.onPause();
		m_Logger.infoLog(CLASS_NAME, "onPause", "");
    }
    
	//=============================================================================
    // OnStop
	//=============================================================================
    @Override
    public void onStop() {    	
    	super.onStop();
    	m_Logger.infoLog(CLASS_NAME, "onStop", "");
    }	    

	//=============================================================================
	// OnDestroy
	//=============================================================================
	@Override
    public void onDestroy() {
    	super.onDestroy();
    	// The destroy message is logged before close, since the logger is not used after it is
    	// closed.
    	m_Logger.infoLog(CLASS_NAME, "onDestroy", "");
    	m_Logger.close();
    }

	//=============================================================================
	// KeyDown
	//=============================================================================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	m_Logger.infoLog(CLASS_NAME, "onKeyDown", "");
        boolean result = false;
        switch ( keyCode ) {
        /* Android終了ダイアログ */
        case KeyEvent.KEYCODE_BACK:
            // Back skips super.onKeyDown and opens the confirmation dialog instead; every other
            // key falls through to the default handling.
            showDialog(END_DIALOG_ID);
            result = false;
            break;

        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        
        return result;
    }

    //=============================================================================
    // onCreateDialog
    protected Dialog onCreateDialog(int id) {
    	// With managed dialogs, onCreateDialog runs only the first time an id is shown, so the
    	// random texts and image stay fixed for later Back presses while this activity lives.
    	m_Logger.infoLog(CLASS_NAME, "onCreateDialog", "");
    	Dialog d = null;
    	try {
    		if (id == END_DIALOG_ID){
    			// ランダムにメッセージ & ランダムにボタンを設定する
    			int randomMsgIdArray[] = m_Common.getRandomMsgId();
    			String strMsgPrompt = getString( randomMsgIdArray[Common.RANDOM_PROMPT_ID] );
        		String strOK = getString( randomMsgIdArray[Common.RANDOM_OK_ID] );
        		String strNG = getString( randomMsgIdArray[Common.RANDOM_NG_ID] );
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		
        		// ランダムに表示するImageを設定する
    			int randomImgIdArray[] = m_Common.getRandomImgId();
    			// A non-null image array replaces the text prompt with an image, and its own OK
    			// and NG string ids override the ones taken from the message array.
    			if ( randomImgIdArray != null ) {
        			ImageView image = new ImageView(this);
        			image.setImageResource( randomImgIdArray[Common.RANDOM_IMAGE_ID] );
        			builder.setView( image );
        			strOK = getString( randomImgIdArray[Common.RANDOM_OK_ID] );
        			strNG = getString( randomImgIdArray[Common.RANDOM_NG_ID] );
        		} else {
            		builder.setMessage( strMsgPrompt );
        		}
        		// The negative button has no listener and only dismisses the dialog; the positive
        		// one clears the search state and ends the activity.
        		d = builder.setTitle( getString(R.string.Dialog_EndConfirm_Title) )
        						.setPositiveButton( strOK,new DialogInterface.OnClickListener() {
        							public void onClick(DialogInterface dialog, int whichButton) {
        								m_Logger.infoLog(CLASS_NAME, "FINISH_DIALOG + onClickOK", "");

        								// 検索条件をクリアする
        								final String keyName_myrec_category = Common.SETTING_KEY_SEARCH_VALUE + Common.TAB_MYREC + Common.SETTING_KEY_CATEGORY_FOOTER;
        			               	 	final String keyName_myrec_memo     = Common.SETTING_KEY_SEARCH_VALUE + Common.TAB_MYREC + Common.SETTING_KEY_MEMO_FOOTER;
        			               	 	final String keyName_myrec_phone    = Common.SETTING_KEY_SEARCH_VALUE + Common.TAB_MYREC + Common.SETTING_KEY_PHONENUMBER_FOOTER;
        			               	 	final String keyName_in_category	= Common.SETTING_KEY_SEARCH_VALUE + Common.TAB_INCOMING + Common.SETTING_KEY_CATEGORY_FOOTER;
        			               	 	final String keyName_in_memo		= Common.SETTING_KEY_SEARCH_VALUE + Common.TAB_INCOMING + Common.SETTING_KEY_MEMO_FOOTER;
        			               	 	final String keyName_in_phone		= Common.SETTING_KEY_SEARCH_VALUE + Common.TAB_INCOMING + Common.SETTING_KEY_PHONENUMBER_FOOTER;
        			               	 	final String keyName_out_category	= Common.SETTING_KEY_SEARCH_VALUE + Common.TAB_OUTGOING + Common.SETTING_KEY_CATEGORY_FOOTER;
        			               	 	final String keyName_out_memo		= Common.SETTING_KEY_SEARCH_VALUE + Common.TAB_OUTGOING + Common.SETTING_KEY_MEMO_FOOTER;
        			               	 	final String keyName_out_phone		= Common.SETTING_KEY_SEARCH_VALUE + Common.TAB_OUTGOING + Common.SETTING_KEY_PHONENUMBER_FOOTER;
        			            	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainTabActivity.this);
        			            	    SharedPreferences.Editor editor = pref.edit();
        			            	    editor.remove( keyName_myrec_category );
        			            	    editor.remove( keyName_myrec_memo );
        			            	    editor.remove( keyName_myrec_phone );
        			            	    editor.remove( keyName_in_category );
        			            	    editor.remove( keyName_in_memo );
        			            	    editor.remove( keyName_in_phone );
        			            	    editor.remove( keyName_out_category );
        			            	    editor.remove( keyName_out_memo );
        			            	    editor.remove( keyName_out_phone );
        			            	    // commit writes synchronously, so the search conditions
        			            	    // are already cleared before finish and before any next
        			            	    // launch reads them.
        			            	    editor.commit();
        			                    finish();
        							}
    							}).setNegativeButton( strNG, null).create();
    		}
        } catch ( Exception e ) {
        	m_Logger.errLog(e, CLASS_NAME, "onCreateDialog");
        }
        
        // d stays null when the id does not match or building the dialog throws.
        return d;
    }

	//=============================================================================
	// initApp
	//=============================================================================    
    private void initApp() throws Exception {
    	
    	m_Logger.infoLog(CLASS_NAME, "InitApp", "");

    	/* SDカードが入ってなければログを出して終了 */
    	if(!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))){
    		m_Logger.errLog(CLASS_NAME, "InitApp", getResources().getString(R.string.Error_NotSdcart) );
    		finish();
    		return;
    	}

    	/* リソースの取得 */
    	Resources res = getResources();

    	/* TabHostの取得 */
    	TabHost tabHost = getTabHost();

    	/* MEMOタブの作成 */
    	int currentTab = getIntent().getIntExtra(Common.MAIN_EXTRA_CURRENT_TAB, 0);
    	m_Logger.infoLog(CLASS_NAME, "InitApp", "CURRENT TAB = " + Integer.toString( currentTab ));
    	
    	Intent myrecTabIntent = new Intent().setClass(this, SelectRecFileActivity.class);
    	myrecTabIntent.putExtra(Common.TAB_NOW, Common.TAB_MYREC);
    	TabHost.TabSpec myrecTabSpec = tabHost.newTabSpec(Common.TAB_MYREC).setIndicator(getResources()
    				.getString(R.string.Tab_MyRec), res.getDrawable(R.drawable.tab_memo)).setContent(myrecTabIntent);
        tabHost.addTab( myrecTabSpec );

    	/* OUTGOINGタブの作成 */
        Intent outgoingTabIntent = new Intent().setClass(this, SelectRecFileActivity.class);
        outgoingTabIntent.putExtra(Common.TAB_NOW, Common.TAB_OUTGOING);
        TabHost.TabSpec outgoingTabSpec = tabHost.newTabSpec(Common.TAB_OUTGOING).setIndicator(getResources()
        	    .getString(R.string.Tab_Outgoing), res.getDrawable(R.drawable.tab_outgoing)).setContent(outgoingTabIntent);
        tabHost.addTab( outgoingTabSpec );

    	/* INCOMINGタブの作成 */
        Intent incomingTabIntent = new Intent().setClass(this, SelectRecFileActivity.class);
        incomingTabIntent.putExtra(Common.TAB_NOW, Common.TAB_INCOMING);
        TabHost.TabSpec incomingTabSpec = tabHost.newTabSpec(Common.TAB_INCOMING).setIndicator(getResources()
        	    .getString(R.string.Tab_Incoming), res.getDrawable(R.drawable.tab_incoming)).setContent(incomingTabIntent);
        tabHost.addTab( incomingTabSpec );

    	/* RecordNowタブの作成 */
        Intent recordNowTabIntent = new Intent().setClass(this, RecordNowActivity.class);
        recordNowTabIntent.putExtra(Common.TAB_NOW, Common.TAB_RECORDNOW);
        // Only index 3, the RecordNow tab, adds RECORD_EXTRA_START_NOW=true to that tab's intent.
        if (currentTab == 3 ) {
        	recordNowTabIntent.putExtra(Common.RECORD_EXTRA_START_NOW, true);
        }
        TabHost.TabSpec recordNowTabSpec = tabHost.newTabSpec(Common.TAB_RECORDNOW).setIndicator(getResources()
        	    .getString(R.string.Tab_RecordNow), res.getDrawable(R.drawable.tab_record)).setContent(recordNowTabIntent);
        tabHost.addTab( recordNowTabSpec );
        
        // 指定されたタブを初期画面に設定
        tabHost.setCurrentTab(currentTab);

		//
		// バージョンを取得する
		//
		PackageManager packageManager = this.getPackageManager();
		// The installed versionName is compared below with the value saved on the last run.
		PackageInfo packageInfo = packageManager.getPackageInfo( this.getPackageName(), PackageManager.GET_META_DATA);
		String myVersion = packageInfo.versionName;
        
		// 
		// 設定画面DEBUGがTRUEのとき、各種バージョンに関する情報Logする
		// 
	    SharedPreferences prefSettings = PreferenceManager.getDefaultSharedPreferences( m_Common.getContext() );
	    // Device details are logged only when the debug setting is on; it defaults to false.
	    boolean isDebugOn = prefSettings.getBoolean( Common.SETTING_KEY_IS_DEBUG_ON1, false );
	    if ( isDebugOn ) {
			m_Logger.infoLog(CLASS_NAME, "InitApp", "APL VERSION = " + myVersion);
			m_Logger.infoLog(CLASS_NAME, "InitApp", "BRAND = " + Build.BRAND);
			m_Logger.infoLog(CLASS_NAME, "InitApp", "MODEL = " + Build.MODEL);
			m_Logger.infoLog(CLASS_NAME, "InitApp", "MANUFACTURER = " + Build.MANUFACTURER);
			m_Logger.infoLog(CLASS_NAME, "InitApp", "OS VERSION = " + Build.VERSION.RELEASE);
			m_Logger.infoLog(CLASS_NAME, "InitApp", "OS SDK = " + Build.VERSION.SDK);
	    }
	    
		//
		// バージョンが上がっていれば、簡易マニュアルを表示する
		//		
        String aplVersion = prefSettings.getString(Common.SETTING_KEY_APL_VERSION, "");
        if ( !aplVersion.equals(myVersion) ) {
            // 設定画面を開く
        	Intent setting_intent = new Intent( getApplicationContext() , SettingsPreferenceActivity.class);
            // Settings is started first and the guide second, so the guide appears on top and the
            // user reaches settings after closing it.
            startActivity(setting_intent);
        	
        	// 簡易マニュアルを開く
        	Intent info_intent = new Intent( getApplicationContext() , InformationActivity.class);
            info_intent.putExtra(Common.OPEN_EASY_GUIDE, true);
            startActivity(info_intent);
            
			// The new version is stored right after both screens are started, so they open only
			// once per version.
			SharedPreferences.Editor editor = prefSettings.edit();
			editor.putString(Common.SETTING_KEY_APL_VERSION, myVersion);
			editor.commit();
        }
        
    }

}
