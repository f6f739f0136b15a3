/*
 * Shows an information screen. On creation it fills a text view with storage paths, expands the
 * first section when launched with the easy-guide extra, and wires up buttons and section titles.
 * Four buttons each get an OnClickListener_StartIntentUrl that holds the activity, the logger and
 * a URL string, and hands that URL to the system as a VIEW intent when clicked. Six title views
 * each switch a matching area between VISIBLE and GONE. All of this wiring sits in one try block,
 * so the first exception is logged and every view after that point stays without a listener.
 */
package kz.talrolor.vrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import kz.talrolor.vrecorder.R;
import kz.talrolor.vrecorder.common.Common;
import kz.talrolor.vrecorder.common.Logger;

public class InformationActivity extends Activity {

	// 
    // Variables
    // 
	private Common	m_Common	= null;
    private Logger	m_Logger 	= null;

    //
    // define
    //
	private final String	CLASS_NAME = "InformationActivity";
	
	//=============================================================================
	// OnCreate
	//=============================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.information);
                
        // Common and Logger are built before the try block, so the catch at the end always has a
        // logger to report to.
        m_Common = new Common( getApplicationContext() );
        m_Logger = new Logger( m_Common );
        m_Logger.infoLog(CLASS_NAME, "onCreate", "");
        
        try {
            TextView textView = (TextView) findViewById(R.id.Information_Text_AppPathInfo);
            String sdcardPath = Environment.getExternalStorageDirectory().toString();
        	// The record folder is formed by joining the external storage root and
        	// Common.SDCARD_ROOT_RECORD_PATH with a slash.
        	String appPath = sdcardPath + "/" + Common.SDCARD_ROOT_RECORD_PATH;
        	// This goes two levels up from the files directory: for a files directory of
        	// /data/data/pkg/files, getParentFile gives /data/data/pkg and getParent gives
        	// /data/data.
        	String appDataPath = getApplicationContext().getFilesDir().getParentFile().getParent();
        	String appFileDir = getApplicationContext().getFilesDir().toString();
        	// The four paths are joined with a full-width colon and spaces, giving "sdcard ：
        	// record ： data ： files".
        	String strAppPathInfo = sdcardPath + " ： " + appPath + " ： " + appDataPath + " ： " + appFileDir ;
            textView.setText(strAppPathInfo);

            Intent intent = getIntent();
            // The extra defaults to false when absent, so it can only expand section 1 and never
            // collapses it; MainTabActivity sets it to true after a version change.
            boolean over = intent.getBooleanExtra(Common.OPEN_EASY_GUIDE, false);
            if (over) {
            	View textArea = findViewById(R.id.Information_Text1_Area);
            	textArea.setVisibility(View.VISIBLE);
            }
            
            //
            // Open Google Play
            //
            Button btn_OpenGooglePlay = (Button) findViewById( R.id.btn_OpenGooglePlay_info );
            // This button and the next build the same store URL from this app's own package name.
            btn_OpenGooglePlay.setOnClickListener(
            		new OnClickListener_StartIntentUrl( InformationActivity.this, m_Logger,
            			Common.GOOGLE_PALY_URL + getPackageName() ) );

            Button btn_OpenGooglePlay2 = (Button) findViewById( R.id.btn_OpenGooglePlay2_info );
            btn_OpenGooglePlay2.setOnClickListener(
            		new OnClickListener_StartIntentUrl( InformationActivity.this, m_Logger,
            			Common.GOOGLE_PALY_URL + getPackageName() ) );

            // The plugin button appends the plugin's package name in place of this app's.
            Button btn_OpenGooglePlay_Plugin = (Button) findViewById( R.id.btn_OpenGooglePlay_Plugin_info );
            btn_OpenGooglePlay_Plugin.setOnClickListener(
            		new OnClickListener_StartIntentUrl( InformationActivity.this, m_Logger,
            				Common.GOOGLE_PALY_URL + Common.PLUG_IN_PACKAGE_NAME ) );
            
            // This URL constant is used as it is, with no package name appended.
            Button btn_OpenGooglePlay_OtheApl_info = (Button) findViewById( R.id.btn_OpenGooglePlay_OtheApl_info );
            btn_OpenGooglePlay_OtheApl_info.setOnClickListener(
            		new OnClickListener_StartIntentUrl( InformationActivity.this, m_Logger, Common.GOOGLE_PLAY_KZAPP_URL ) );
            
            //
            // タイトルの操作
            //
            TextView text_title = (TextView)findViewById(R.id.Information_Text1_Title);
            // The toggle treats any state other than VISIBLE, including INVISIBLE, as hidden, so
            // the first click on such an area shows it.
            text_title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	            	// The area is looked up again on every click rather than captured once.
	            	View textArea = findViewById(R.id.Information_Text1_Area);
	            	if (textArea.getVisibility() == View.VISIBLE) {
	            		textArea.setVisibility(View.GONE);
	            	} else {
	                	textArea.setVisibility(View.VISIBLE);
	            	}
				}
            	});
            TextView text2_title = (TextView)findViewById(R.id.Information_Text2_Title);
            text2_title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	            	View textArea = findViewById(R.id.Information_Text2_Area);
	            	if (textArea.getVisibility() == View.VISIBLE) {
	            		textArea.setVisibility(View.GONE);
	            	} else {
	                	textArea.setVisibility(View.VISIBLE);
	            	}
				}
            	});
            TextView text3_title = (TextView)findViewById(R.id.Information_Text3_Title);
            text3_title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	            	View textArea = findViewById(R.id.Information_Text3_Area);
	            	if (textArea.getVisibility() == View.VISIBLE) {
	            		textArea.setVisibility(View.GONE);
	            	} else {
	                	textArea.setVisibility(View.VISIBLE);
	            	}
				}
            	});
            TextView text4_title = (TextView)findViewById(R.id.Information_Text4_Title);
            text4_title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	            	View textArea = findViewById(R.id.Information_Text4_Area);
	            	if (textArea.getVisibility() == View.VISIBLE) {
	            		textArea.setVisibility(View.GONE);
	            	} else {
	                	textArea.setVisibility(View.VISIBLE);
	            	}
				}
            	});
            TextView text5_title = (TextView)findViewById(R.id.Information_Text5_Title);
            text5_title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	            	View textArea = findViewById(R.id.Information_Text5_Area);
	            	if (textArea.getVisibility() == View.VISIBLE) {
	            		textArea.setVisibility(View.GONE);
	            	} else {
	                	textArea.setVisibility(View.VISIBLE);
	            	}
				}
            	});
            // The last group uses a different id naming pattern but the same show/hide toggle.
            TextView textGroupLast_title = (TextView)findViewById(R.id.groupLast_Title_info);
            textGroupLast_title.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
	            	View textArea = findViewById(R.id.groupLast_info);
	            	if (textArea.getVisibility() == View.VISIBLE) {
	            		textArea.setVisibility(View.GONE);
	            	} else {
	                	textArea.setVisibility(View.VISIBLE);
	            	}
				}
            	
            });
            
        } catch ( Exception e ) {
        	m_Logger.errLog(e, CLASS_NAME, "onCreate");
        }
    }
	
	//=============================================================================
	// open Google Play Store

	class OnClickListener_StartIntentUrl implements View.OnClickListener {
		
		// define
		private final String	CLASS_NAME_StartIntentUrl 	= "OnClickListener_StartIntentUrl";
		// variables
		private Logger			m_Logger_StartIntentUrl		= null;
		/**
		 * The activity is kept so that startActivity runs from an Activity context, which needs no
		 * new-task flag.
		 */
		private Activity		m_Activity_StartIntentUrl	= null;
		private String			m_StartIntentUrl			= null;
		
		/**
		 * Each instance is bound to one fixed URL, so the same class serves every store button.
		 */
		public OnClickListener_StartIntentUrl(Activity activity, Logger loggerClass, String intentUrl) {
			m_Activity_StartIntentUrl	= activity;
			m_Logger_StartIntentUrl		= loggerClass;
			m_StartIntentUrl			= intentUrl;
		}
		
		@Override
		public void onClick(View v) {
			m_Logger_StartIntentUrl.infoLog(CLASS_NAME_StartIntentUrl, "onClick", "");
		    try {
		    	m_Logger_StartIntentUrl.infoLog(CLASS_NAME_StartIntentUrl, "onClick", "Start Intent = " + m_StartIntentUrl );
		    	// Uri.parse does not validate the string; when no installed app can handle the
		    	// VIEW intent, startActivity throws ActivityNotFoundException, and the catch below
		    	// logs it, so the click does nothing.
		    	Uri uri = Uri.parse( m_StartIntentUrl );
		    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    	m_Activity_StartIntentUrl.startActivity(intent);
		    } catch ( Exception e ) {
		    	m_Logger_StartIntentUrl.errLog(e, CLASS_NAME_StartIntentUrl, "onClick");
		    }
		}
	}
}
