/*
 * Backs up the app's settings preferences to timestamped XML files in a backup directory on
 * external storage, and restores them from a file chosen in a list. onCreate wires the backup
 * button to backupSettings and fills the list through updateListView. Tapping a list row stores
 * the file name in m_importFileName and shows a confirmation dialog; its OK button runs
 * restoreSettings with that name and then closes the screen. A backup is abandoned if any value
 * fails the common XML word check, and the list is refreshed after each successful write. Errors
 * in each step are logged rather than thrown.
 */
package kz.talrolor.vrecorder.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kz.talrolor.vrecorder.R;
import kz.talrolor.vrecorder.common.Common;
import kz.talrolor.vrecorder.common.Logger;
import kz.talrolor.vrecorder.view.ListBackupRestoreXmlAdapter;
import kz.talrolor.vrecorder.view.ListBackupRestoreXmlData;

import org.xmlpull.v1.XmlPullParser;

/**
 * バックアップ／リストア画面<br>
 * 
 */
public class BackupRestoreActivity extends Activity
{
	// プライベートメンバ変数＋プライベート定数＋パブリック定数---------------------------------------
	private String m_importFileName = "";														// インポートファイル名
	/**
	 * Dialog id that the list click passes to showDialog and onCreateDialog matches; any other id
	 * yields no dialog.
	 */
	int DIALOG_BEFORE_IMPORT = 2;																// インポート前ダイアログ
	
	// その他---------------------------------------------------------------------------------------
	private Common m_Common = null;																// 共通クラス
	private Logger m_Logger = null;																// ログクラス
	private final String	CLASS_NAME	= "BackupRestoreActivity";								// クラス名
	
	// オーバーライドメソッド-----------------------------------------------------------------------
	/*
	 * public void onCreate(Bundle savedInstanceState)
	 *   処理概要：Activity初期処理
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_restore);	// レイアウト
		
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
				BackupRestoreActivity.this.finish();
			}
			
			// バックアップ
			Button btnBackup = (Button)findViewById( R.id.btnBackup_BkupRestore );
			btnBackup.setOnClickListener( new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// The fixed-width stamp makes file names sort as strings in time order, which
					// updateListView relies on to show the newest backup first. Two presses within
					// the same second give the same name, and the later write replaces the earlier
					// file because backupSettings opens it without append.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
					String fileDate = sdf.format( new Date() );
					// バックアップ
					backupSettings( Common.MEMO_SETTING_FILE_NAME, "backup_" + fileDate + ".xml" );
				}
			});
			
			// リストビューのデータ更新
			updateListView();
		}
		catch( Exception e )
		{
			m_Logger.errLog( e, CLASS_NAME, "onCreate" );
		}
	}
	
	
	/*
	 * protected Dialog onCreateDialog(int id)
	 *   処理概要：ダイアログ作成
	 */
	@Override
    protected Dialog onCreateDialog(int id)
    {
    	m_Logger.infoLog( CLASS_NAME, "onCreateDialog", "" );
    	
		Dialog dialog = null;
		AlertDialog.Builder builderDialog = null;
		
		// The framework builds a managed dialog once per id and reuses it, so the OK handler reads
		// m_importFileName only when clicked; the file picked last is therefore the one restored,
		// even on later taps.
		if( id == DIALOG_BEFORE_IMPORT )
		{
			// インポート前ダイアログ
			builderDialog = new AlertDialog.Builder( this )
			.setTitle(getString(R.string.Dialog_BeforeRestore_Title)).setMessage(getString(R.string.BackupRestoreActivity_BeforeRestoreMessage))
			.setPositiveButton(getString(R.string.Dialog_BtnOk), new DialogInterface.OnClickListener(){
				// The screen is finished whether or not the restore worked, because
				// restoreSettings logs its own errors and returns normally; Cancel, having a null
				// listener, only dismisses the dialog.
				public void onClick(DialogInterface dialog, int which)
				{
					// リストア処理実行
					restoreSettings( Common.MEMO_SETTING_FILE_NAME, m_importFileName );
					
					// X終了
					BackupRestoreActivity.this.finish();
				}
			})
			.setNegativeButton(getString(R.string.Dialog_BtnCancel), null);
	
			dialog = builderDialog.create();
		}
		
		// ダイアログ
		return ( dialog );
    }
	
	// プライベートメソッド-------------------------------------------------------------------------
	/*
	 * void updateListView()
	 *   処理概要：リストビュー更新
	 */
    private void updateListView()
    {
    	m_Logger.infoLog( CLASS_NAME, "updateListView", "" );
		
    	try
    	{
    		// Backup and restore build this same directory path, so the files listed here are the
    		// ones backupSettings writes and restoreSettings reads.
    		String path = Environment.getExternalStorageDirectory() + "/" + Common.PLUG_IN_BACKUP_XML_DIR;
    		
			m_Logger.infoLog( CLASS_NAME, "updateListView", "Read BackupXml Path = " + path );
			
			File dir = new File(path);
			// foldがあるか確認
			if( dir.exists() )
			{
				// listは選ばれたディレクトリ下にあるファイル/ディレクトリ一覧の取得
				String[] files = dir.list();
				
				ArrayList<String> fileNameArray = new ArrayList<String>();
				
				// listを用いた処理
				for( int i = 0; i < files.length; i++ )
				{
					fileNameArray.add( files[i] );
				}
				// Sorting ascending and then walking from the end fills the list newest first.
				// Positions in listFilesData then match the row index that the click listener
				// receives.
				Collections.sort( fileNameArray );
				
				List<ListBackupRestoreXmlData> listFilesData = new ArrayList<ListBackupRestoreXmlData>();
				
		    	for( int i = fileNameArray.size() - 1; i >= 0; i-- )
		    	{
		    		ListBackupRestoreXmlData item = new ListBackupRestoreXmlData();
		    		item.setXmlFileName( fileNameArray.get(i) );
					listFilesData.add(item);
		    	}
				
				ListBackupRestoreXmlAdapter customAdapater = new ListBackupRestoreXmlAdapter( this, 0, listFilesData );
				
				// リストビュー取得
				ListView listFiles = (ListView)findViewById( R.id.listImportFiles_BkupRestore );
				// リストビューにアダプタを設定
				listFiles.setAdapter( customAdapater );
				
				// リストビューにクリックリスナーを設定
				listFiles.setOnItemClickListener( new AdapterView.OnItemClickListener()
				{
					public void onItemClick( AdapterView<?> parent, View view, int position, long id )
					{
						// 選択XMLファイル名
						ListBackupRestoreXmlData item = listFilesData.get(position);
						m_importFileName = item.getXmlFileName();
						
						m_Logger.infoLog( CLASS_NAME, "listFiles + onItemClick", "selected = " + m_importFileName );
						
						showDialog( DIALOG_BEFORE_IMPORT );
					}
				});
			}
    	}
    	catch( Exception e )
    	{
    		m_Logger.errLog( e, CLASS_NAME, "updateListView" );
    	}
    }
    
    
	/*
	 * void restoreSettings( String settingsFilename, String restoreFileName )
	 *   処理概要：リストア処理
	 */
    private void restoreSettings( String settingsFilename, String restoreFileName )
    {
    	m_Logger.infoLog( CLASS_NAME, "restoreSettings", "" );
		
    	FileInputStream fos = null;
    	try
    	{
    		// Restore writes into the same private preferences file that backupSettings reads, so
    		// keys found in the XML overwrite keys of the same name and all other keys are left as
    		// they are.
    		SharedPreferences prefSettings = getSharedPreferences( settingsFilename, Context.MODE_PRIVATE );
    		
    		String path = Environment.getExternalStorageDirectory() + "/" + Common.PLUG_IN_BACKUP_XML_DIR;
    		
			File file = new File( path + restoreFileName );
			m_Logger.infoLog( CLASS_NAME, "restoreSettings", "Restore BackupXml Path = " + file.getPath() );
			
			fos = new FileInputStream( file );
			
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput( fos, Common.UTF8_FILE_ENCODE );
			
			int
				eventType = parser.getEventType();
			
			String
				name = "",
				key,
				value;
			
			while( eventType != XmlPullParser.END_DOCUMENT )
			{
				switch( eventType )
				{
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					// Only item elements carry data: the name attribute becomes the key and the
					// element text the value, stored as a string with one commit per item.
					// nextText leaves the parser on the item's end tag, so the next() call below
					// continues after it.
					if( name.equals( Common.CUSTOM_XML_TAG_ITEM ) )
					{
						key = parser.getAttributeValue( null, Common.CUSTOM_XML_ATTR_NAME );
						value = parser.nextText();
						
						// データ設定
						prefSettings.edit().putString( key, value ).commit();
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			
			// The message shows only the part of the path below the external storage root.
			Toast.makeText( getApplicationContext(), getString(R.string.BackupRestoreActivity_RestoreComplete) + file.getPath().replace( Environment.getExternalStorageDirectory().toString(), "" ), Toast.LENGTH_LONG ).show();
    	}
    	catch( Exception e )
    	{
    		// A parse or file error ends the loop, but items already committed stay in the
    		// preferences, and no completion message is shown.
    		m_Logger.errLog( e, CLASS_NAME, "restoreSettings" );
    	}
    	finally
    	{
    		// Closes the file whether parsing ended normally or threw.
    		try { if( fos != null ) fos.close(); } catch( Exception e ) { m_Logger.errLog( e, CLASS_NAME, "restoreSettings" ); }
    	}
    }
    
    
	/*
	 * void backupSettings( String settingsFilename, String backupFileName )
	 *   処理概要：バックアップ処理
	 */
    private void backupSettings( String settingsFilename, String backupFileName )
    {
    	m_Logger.infoLog( CLASS_NAME, "backupSettings", "" );
		
    	try
    	{
    		SharedPreferences prefSettings = getSharedPreferences( settingsFilename, Context.MODE_PRIVATE );
    		Map<String, ?> allPrefSettings = prefSettings.getAll();
    		
    		// Every value is checked before the directory or file is touched, so one rejected
    		// value aborts the backup with a message naming its key, and nothing is written.
    		for( String key : allPrefSettings.keySet() )
    		{
    			if( !m_Common.chkXmlNgWord( allPrefSettings.get(key).toString() ) )
    			{
    				m_Common.showMessageLong( key + "\n" + getString(R.string.Error_XmlNgWord_Message) );
    				return;
    			}
    		}
    		
    		String path = Environment.getExternalStorageDirectory() + "/" + Common.PLUG_IN_BACKUP_XML_DIR;
    		
    		File dir = new File(path);
    		if( !dir.exists() )
    		{
    			dir.mkdirs();
    		}
    		
			File file = new File( path + backupFileName );
			m_Logger.infoLog( CLASS_NAME, "backupSettings", "Backup BackupXml Path = " + file.getPath() );
			
			// false opens the file to overwrite rather than append.
			FileOutputStream fos = new FileOutputStream( file, false );
			OutputStreamWriter osw = new OutputStreamWriter( fos, Common.UTF8_FILE_ENCODE );
			PrintWriter pw = new PrintWriter( osw );
			
			pw.write( Common.CUSTOM_XML_ROOT_HEADER );
			pw.write( Common.CUSTOM_XML_ROOT_START );
			
			// Each entry is written as an item element whose name attribute holds the key, which
			// is the shape restoreSettings parses back. Values are written through toString, so
			// non-string preferences are saved as their text form.
			for( String key : allPrefSettings.keySet() )
			{
				pw.write( "<item name=\"" + key + "\">" );
				pw.write( allPrefSettings.get(key).toString() );
				pw.write( "</item>\n" );
			}
			pw.write( Common.CUSTOM_XML_ROOT_END );
			
			// Closing the PrintWriter first flushes its buffered text through the UTF-8 writer
			// into the file.
			pw.close();
			osw.close();
			fos.close();
			
			// After the toast, the list is rebuilt so the new file appears at the top.
			Toast.makeText( getApplicationContext(), getString(R.string.BackupRestoreActivity_BackupComplete) + file.getPath().replace( Environment.getExternalStorageDirectory().toString(), "" ), Toast.LENGTH_LONG ).show();
			
			// リストビューのデータ更新
			updateListView();
    	}
    	catch( Exception e )
    	{
    		m_Logger.errLog( e, CLASS_NAME, "backupSettings" );
    	}
    }
}
