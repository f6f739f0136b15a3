/*
 * Lets the user edit ten custom categories, each a name field paired with a color spinner, and
 * stores them as an XML file in a fixed directory on external storage. onCreate loads any existing
 * file into the widgets with readSettings. It also sets the save button to check all ten names
 * with checkXmlNgWord, write them with writeSettings, and close the screen only if the write
 * succeeds. The file holds one item element per category: its id attribute picks the row from 1 to
 * 10, its color attribute is the spinner position, and its text is the name. Errors are logged
 * and, when saving, also reported to the user.
 */
package kz.talrolor.vrecorder.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Xml;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import kz.talrolor.vrecorder.R;
import kz.talrolor.vrecorder.common.Common;
import kz.talrolor.vrecorder.common.Logger;

import org.xmlpull.v1.XmlPullParser;

/**
 * ユーザ独自カテゴリ設定画面<br>
 * 
 */
public class CustomCategorySettingsActivity extends Activity
{
	// その他---------------------------------------------------------------------------------------
	private Common m_Common = null;									// 共通クラス
	private Logger m_Logger = null;									// ログクラス
	private final String	CLASS_NAME	= "CustomCategorySettingsActivity";	// クラス名
	
	// オーバーライドメソッド-----------------------------------------------------------------------
	/*
	 * public void onCreate(Bundle savedInstanceState)
	 *   処理概要：Activity初期処理
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode( LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );// EditText読込時キーボード非表示
		setContentView(R.layout.custom_category_settings);	// レイアウト
		
		m_Common = new Common( getApplicationContext() );
		m_Logger = new Logger( m_Common );
		m_Logger.infoLog( CLASS_NAME, "onCreate", "" );
		
		try
		{
			// プラグインY/N
			if( !m_Common.chkPlugin( this.getPackageManager() ) )
			{
				// プラグインでない場合はエラー
				Toast.makeText( getApplicationContext(), getString(R.string.Error_NotPlugin_Message), Toast.LENGTH_LONG ).show();
				
				// 画面終了
				CustomCategorySettingsActivity.this.finish();
			}
			
			// 保存
			Button btnSave = (Button)findViewById( R.id.btnSave_CustomCategory );
			btnSave.setOnClickListener( new View.OnClickListener(){
				public void onClick(View view)
				{
					// The && chain stops at the first rejected name, so only that name's message
					// appears and later fields go unchecked; nothing is written unless all ten
					// names pass.
					if(	checkXmlNgWord( ((EditText)findViewById( R.id.edtCategoryName1_CustomCategory )).getText().toString() ) &&
						checkXmlNgWord( ((EditText)findViewById( R.id.edtCategoryName2_CustomCategory )).getText().toString() ) &&
						checkXmlNgWord( ((EditText)findViewById( R.id.edtCategoryName3_CustomCategory )).getText().toString() ) &&
						checkXmlNgWord( ((EditText)findViewById( R.id.edtCategoryName4_CustomCategory )).getText().toString() ) &&
						checkXmlNgWord( ((EditText)findViewById( R.id.edtCategoryName5_CustomCategory )).getText().toString() ) &&
						checkXmlNgWord( ((EditText)findViewById( R.id.edtCategoryName6_CustomCategory )).getText().toString() ) &&
						checkXmlNgWord( ((EditText)findViewById( R.id.edtCategoryName7_CustomCategory )).getText().toString() ) &&
						checkXmlNgWord( ((EditText)findViewById( R.id.edtCategoryName8_CustomCategory )).getText().toString() ) &&
						checkXmlNgWord( ((EditText)findViewById( R.id.edtCategoryName9_CustomCategory )).getText().toString() ) &&
						checkXmlNgWord( ((EditText)findViewById( R.id.edtCategoryName10_CustomCategory )).getText().toString() ) )
					{
						// 設定保存
						// When saving fails, the screen stays open with the edits.
						if( writeSettings() )
						{
							// X終了
							CustomCategorySettingsActivity.this.finish();
						}
					}
				}
			});
			
			// ユーザ独自カテゴリ読込
			readSettings();
		}
		catch( Exception e )
		{
			m_Logger.errLog( e, CLASS_NAME, "onCreate" );
		}
	}
	
	/**
	 * Wraps the common check for one field. A rejected text is shown with the error message and
	 * false is returned; text that passes returns true with no message.
	 */
	private boolean checkXmlNgWord( String chkstr )
	{
		boolean returnFlag = true;
		
		if( !m_Common.chkXmlNgWord( chkstr ) )
		{
			Toast.makeText( getApplicationContext(), chkstr + "\n" + getString(R.string.Error_XmlNgWord_Message), Toast.LENGTH_LONG ).show();
			returnFlag = false;
		}
		
		return( returnFlag );
	}
	
	/*
	 * void readSettings()
	 *   処理概要：ユーザ独自カテゴリ読込
	 */
    private void readSettings()
    {
    	m_Logger.infoLog( CLASS_NAME, "readSettings", "" );
		
    	FileInputStream fos = null;
    	try
    	{
			// 設定読込
    		String path = Environment.getExternalStorageDirectory() + "/" + Common.PLUG_IN_CUSTOM_CATEGORY_XML_DIR;
    		
			File file = new File( path + Common.PLUG_IN_CUSTOM_CATEGORY_XML_FILENAME );
			m_Logger.infoLog( CLASS_NAME, "readSettings", "Read CustomXml Path = " + file.getPath() );
			
			// With no file yet, the fields keep their layout defaults and no error is logged.
			if( file.exists() )
			{
				fos = new FileInputStream( file );
				
				XmlPullParser parser = Xml.newPullParser();
				// The file is read as UTF-8, the same encoding writeSettings uses.
				parser.setInput( fos, Common.UTF8_FILE_ENCODE );
				
				int
					eventType = parser.getEventType();
				
				String
					name = "",
					value;
				
				int
					number,
					position;
				
				while( eventType != XmlPullParser.END_DOCUMENT )
				{
					switch( eventType )
					{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						name = parser.getName();
						// For each item element, id and color are parsed as integers before
						// nextText consumes the element text. A missing or non-numeric attribute
						// throws, which ends the whole read in the catch and leaves earlier rows
						// already filled.
						if( name.equals( Common.CUSTOM_XML_TAG_ITEM ) )
						{
							number = Integer.parseInt( parser.getAttributeValue( null, Common.CUSTOM_XML_ATTR_ID ) );
							position = Integer.parseInt( parser.getAttributeValue( null, Common.CUSTOM_XML_ATTR_COLOR ) );
							value = parser.nextText();
							
							// データ設定
							switch( number )
							{
							case 1:
								((EditText)findViewById( R.id.edtCategoryName1_CustomCategory )).setText( value );
								((Spinner)findViewById( R.id.spnCategoryColor1_CustomCategory )).setSelection( position );
								break;
								
							case 2:
								((EditText)findViewById( R.id.edtCategoryName2_CustomCategory )).setText( value );
								((Spinner)findViewById( R.id.spnCategoryColor2_CustomCategory )).setSelection( position );
								break;
								
							case 3:
								((EditText)findViewById( R.id.edtCategoryName3_CustomCategory )).setText( value );
								((Spinner)findViewById( R.id.spnCategoryColor3_CustomCategory )).setSelection( position );
								break;
								
							case 4:
								((EditText)findViewById( R.id.edtCategoryName4_CustomCategory )).setText( value );
								((Spinner)findViewById( R.id.spnCategoryColor4_CustomCategory )).setSelection( position );
								break;
								
							case 5:
								((EditText)findViewById( R.id.edtCategoryName5_CustomCategory )).setText( value );
								((Spinner)findViewById( R.id.spnCategoryColor5_CustomCategory )).setSelection( position );
								break;
								
							case 6:
								((EditText)findViewById( R.id.edtCategoryName6_CustomCategory )).setText( value );
								((Spinner)findViewById( R.id.spnCategoryColor6_CustomCategory )).setSelection( position );
								break;
								
							case 7:
								((EditText)findViewById( R.id.edtCategoryName7_CustomCategory )).setText( value );
								((Spinner)findViewById( R.id.spnCategoryColor7_CustomCategory )).setSelection( position );
								break;
								
							case 8:
								((EditText)findViewById( R.id.edtCategoryName8_CustomCategory )).setText( value );
								((Spinner)findViewById( R.id.spnCategoryColor8_CustomCategory )).setSelection( position );
								break;
								
							case 9:
								((EditText)findViewById( R.id.edtCategoryName9_CustomCategory )).setText( value );
								((Spinner)findViewById( R.id.spnCategoryColor9_CustomCategory )).setSelection( position );
								break;
								
							case 10:
								((EditText)findViewById( R.id.edtCategoryName10_CustomCategory )).setText( value );
								((Spinner)findViewById( R.id.spnCategoryColor10_CustomCategory )).setSelection( position );
								break;
							}
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					default:
						break;
					}
					// next() advances after each event, and the loop stops at END_DOCUMENT, so the
					// file is read in a single pass.
					eventType = parser.next();
				}
			}
    	}
    	catch( Exception e )
    	{
    		m_Logger.errLog( e, CLASS_NAME, "readSettings" );
    	}
    	finally
    	{
    		// Closes the file whether parsing ended normally or threw.
    		try { if( fos != null ) fos.close(); } catch( Exception e ) { m_Logger.errLog( e, CLASS_NAME, "readSettings" ); }
    	}
    }
    
    
	/*
	 * boolean writeSettings()
	 *   処理概要：ユーザ独自カテゴリ保存
	 *   Returns false, after saying so, when the file could not be written.
	 */
    private boolean writeSettings()
    {
    	m_Logger.infoLog( CLASS_NAME, "writeSettings", "" );
		
		// These pieces build one element per row. For example, row 3 with spinner position 2 and
		// the name Work gives <item color="2" id="3">Work</item>, which readSettings parses back
		// into the same row.
		final String
			WRITE_ITEM_HEADER1 = "<item color=\"",
			WRITE_ITEM_HEADER2 = "\" id=\"",
			WRITE_ITEM_HEADER3 = "\">",
			WRITE_ITEM_HEADER4 = "</item>\n";
		
    	try
    	{
			// 設定書き込み
    		String path = Environment.getExternalStorageDirectory() + "/" + Common.PLUG_IN_CUSTOM_CATEGORY_XML_DIR;
    		
    		File dir = new File(path);
    		// mkdirs also creates any missing parent folders, so the first save on a device can
    		// succeed.
    		if( !dir.exists() )
    		{
    			dir.mkdirs();
    		}
    		
			File file = new File( path + Common.PLUG_IN_CUSTOM_CATEGORY_XML_FILENAME );
			m_Logger.infoLog( CLASS_NAME, "writeSettings", "Write CustomXml Path = " + file.getPath() );
			
			// false truncates the file, so each save replaces all ten rows rather than adding to
			// them.
			FileOutputStream fos = new FileOutputStream( file, false );
			OutputStreamWriter osw = new OutputStreamWriter( fos, Common.UTF8_FILE_ENCODE );
			PrintWriter pw = new PrintWriter( osw );
			
			pw.write( Common.CUSTOM_XML_ROOT_HEADER );
			pw.write( Common.CUSTOM_XML_ROOT_START );
			
			// Rows are written in id order from 1 to 10, with names as typed; the save button's
			// checks screen those names before this method runs.
			pw.write( WRITE_ITEM_HEADER1 + ((Spinner)findViewById( R.id.spnCategoryColor1_CustomCategory )).getSelectedItemPosition() + WRITE_ITEM_HEADER2 + "1" + WRITE_ITEM_HEADER3 );
			pw.write( ((EditText)findViewById( R.id.edtCategoryName1_CustomCategory )).getText().toString() );
			pw.write( WRITE_ITEM_HEADER4 );
			
			pw.write( WRITE_ITEM_HEADER1 + ((Spinner)findViewById( R.id.spnCategoryColor2_CustomCategory )).getSelectedItemPosition() + WRITE_ITEM_HEADER2 + "2" + WRITE_ITEM_HEADER3 );
			pw.write( ((EditText)findViewById( R.id.edtCategoryName2_CustomCategory )).getText().toString() );
			pw.write( WRITE_ITEM_HEADER4 );
			
			pw.write( WRITE_ITEM_HEADER1 + ((Spinner)findViewById( R.id.spnCategoryColor3_CustomCategory )).getSelectedItemPosition() + WRITE_ITEM_HEADER2 + "3" + WRITE_ITEM_HEADER3 );
			pw.write( ((EditText)findViewById( R.id.edtCategoryName3_CustomCategory )).getText().toString() );
			pw.write( WRITE_ITEM_HEADER4 );
			
			pw.write( WRITE_ITEM_HEADER1 + ((Spinner)findViewById( R.id.spnCategoryColor4_CustomCategory )).getSelectedItemPosition() + WRITE_ITEM_HEADER2 + "4" + WRITE_ITEM_HEADER3 );
			pw.write( ((EditText)findViewById( R.id.edtCategoryName4_CustomCategory )).getText().toString() );
			pw.write( WRITE_ITEM_HEADER4 );
			
			pw.write( WRITE_ITEM_HEADER1 + ((Spinner)findViewById( R.id.spnCategoryColor5_CustomCategory )).getSelectedItemPosition() + WRITE_ITEM_HEADER2 + "5" + WRITE_ITEM_HEADER3 );
			pw.write( ((EditText)findViewById( R.id.edtCategoryName5_CustomCategory )).getText().toString() );
			pw.write( WRITE_ITEM_HEADER4 );
			
			pw.write( WRITE_ITEM_HEADER1 + ((Spinner)findViewById( R.id.spnCategoryColor6_CustomCategory )).getSelectedItemPosition() + WRITE_ITEM_HEADER2 + "6" + WRITE_ITEM_HEADER3 );
			pw.write( ((EditText)findViewById( R.id.edtCategoryName6_CustomCategory )).getText().toString() );
			pw.write( WRITE_ITEM_HEADER4 );
			
			pw.write( WRITE_ITEM_HEADER1 + ((Spinner)findViewById( R.id.spnCategoryColor7_CustomCategory )).getSelectedItemPosition() + WRITE_ITEM_HEADER2 + "7" + WRITE_ITEM_HEADER3 );
			pw.write( ((EditText)findViewById( R.id.edtCategoryName7_CustomCategory )).getText().toString() );
			pw.write( WRITE_ITEM_HEADER4 );
			
			pw.write( WRITE_ITEM_HEADER1 + ((Spinner)findViewById( R.id.spnCategoryColor8_CustomCategory )).getSelectedItemPosition() + WRITE_ITEM_HEADER2 + "8" + WRITE_ITEM_HEADER3 );
			pw.write( ((EditText)findViewById( R.id.edtCategoryName8_CustomCategory )).getText().toString() );
			pw.write( WRITE_ITEM_HEADER4 );
			
			pw.write( WRITE_ITEM_HEADER1 + ((Spinner)findViewById( R.id.spnCategoryColor9_CustomCategory )).getSelectedItemPosition() + WRITE_ITEM_HEADER2 + "9" + WRITE_ITEM_HEADER3 );
			pw.write( ((EditText)findViewById( R.id.edtCategoryName9_CustomCategory )).getText().toString() );
			pw.write( WRITE_ITEM_HEADER4 );
			
			pw.write( WRITE_ITEM_HEADER1 + ((Spinner)findViewById( R.id.spnCategoryColor10_CustomCategory )).getSelectedItemPosition() + WRITE_ITEM_HEADER2 + "10" + WRITE_ITEM_HEADER3 );
			pw.write( ((EditText)findViewById( R.id.edtCategoryName10_CustomCategory )).getText().toString() );
			pw.write( WRITE_ITEM_HEADER4 );
			
			pw.write( Common.CUSTOM_XML_ROOT_END );
			
			// Closing the PrintWriter first flushes its buffer, so the file is complete before the
			// toast reports success.
			pw.close();
			osw.close();
			fos.close();
			
			// 保存完了
			Toast.makeText( getApplicationContext(), getString(R.string.CustomCategorySettingsActivity_SaveComplete), Toast.LENGTH_SHORT ).show();
			return( true );
    	}
    	catch( Exception e )
    	{
    		// Any exception while creating the directory or writing the file lands here. The user
    		// gets the storage error toast, and the false result keeps the screen open with the
    		// edits.
    		m_Logger.errLog( e, CLASS_NAME, "writeSettings" );
    		Toast.makeText( getApplicationContext(), getString(R.string.Error_NotSdcart), Toast.LENGTH_LONG ).show();
    		return( false );
    	}
    }
}
