package kz.talrolor.vrecorder.common;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;

/*
 * 
 *  Loggerクラス
 * 
 * **********************************************************
 */
public class Logger{
	
	// 変数宣言
	private static FileOutputStream global_LogFileStream = null;
	private static OutputStreamWriter  global_LogOutWriter = null;
	private static BufferedWriter global_LogBfWriter = null;
	/**
	 * These fields are static and shared by every Logger instance. Each constructor reads the
	 * preference again and can overwrite the flag.
	 */
	private static boolean global_isDebugOn = false;
	
	private Common	m_Common = null;
	private final String CLASS_NAME = "Logger";
	private final String ERROR_MSG_HEADER = "######## Critical Error !! ########\n\n";
	

	/**
	 * コンストラクタ
	 * 
	 * @param Common
	 * 
	 */
	public Logger(Common Instance){
		
		// 変数初期化
		m_Common = null;
		
		// 変数セット
		m_Common = Instance;		
		
		// Debugモード判定
		try{
			// The debug preference is read on every construction, so a change takes effect the
			// next time a Logger is created.
			SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(m_Common.getContext());
			global_isDebugOn = prefManager.getBoolean(Common.SETTING_KEY_IS_DEBUG_ON1, false);
			
			// Debug Off -> On
			if((global_isDebugOn) && (global_LogBfWriter==null)){
				// The file is opened only when no writer exists yet. Later instances write to the
				// same open file instead of reopening it.
				warnLog(CLASS_NAME,"Logger","LogFile Init !!");
				// close also sets global_isDebugOn to false. Writing to the file depends only on
				// global_LogBfWriter being non-null, not on this flag.
				close();	// 既存ログクローズ
				openLogFile();	// ログオープン
			}
		}
		catch(Exception e){
			myErrLog(e,"Logger");
		}
	}
	
	
	/**
	 * ログクローズ
	 * 
	 * @param	void
	 * @return	void
	 * 
	 */
	public void close(){

		// Messages logged before the buffered writer is closed still reach the file. Messages
		// logged after it go to logcat only.
		infoLog(CLASS_NAME,"close","");
		try{
			// グローバル変数　ファイルクローズ
			if(global_LogBfWriter==null)	debugLog(CLASS_NAME,"close","global_LogBfWriter Not Open");
			else{
				warnLog(CLASS_NAME,"close","LogFile Close !!");
				// The outermost wrapper is closed first and each reference is set to null. The
				// checks below then see only the streams still open.
				global_LogBfWriter.close();
				global_LogBfWriter = null;
				infoLog(CLASS_NAME,"close","global_LogBfWriter Release OK");
			}
			if(global_LogOutWriter==null)		debugLog(CLASS_NAME,"close","global_LogOutWriter Not Open");
			else{
				global_LogOutWriter.close();
				global_LogOutWriter = null;
				infoLog(CLASS_NAME,"close","global_LogOutWriter Release OK");
			}
			if(global_LogFileStream==null)	debugLog(CLASS_NAME,"close","global_LogFileStream Not Open");
			else{
				global_LogFileStream.close();
				global_LogFileStream = null;
				infoLog(CLASS_NAME,"close","global_LogFileStream Release OK");
			}
			
			// Off
			global_isDebugOn = false;
		}
		catch(Exception e){
			myErrLog(e,"close");
		}
	}
	
	
	/**
	 * ログファイルオープン
	 * 
	 * @param	void
	 * @return	void
	 * 
	 */
	private void openLogFile(){
		
		infoLog(CLASS_NAME,"openLogFile","");
		try{		
			// ローカル変数
			String logDirPath = Environment.getExternalStorageDirectory() + "/"
							   + Common.SDCARD_ROOT_LOG_PATH;
			
			// パス作成
			File fDir = new File(logDirPath);
			if(!fDir.exists()){
				infoLog(CLASS_NAME,"openLogFile","MkDir = " + fDir.getPath());
				fDir.mkdirs();
			}
			File f = new File(logDirPath + "/" + Common.SDCARD_LOG_FILE_NAME);
			
			// log出力ストリームオープン
			infoLog(CLASS_NAME,"openLogFile","Open LogFile = " + f.getPath());
			// The file is opened in append mode, so the log keeps growing across sessions and is
			// never truncated here.
			global_LogFileStream = new FileOutputStream(f, true);
			global_LogOutWriter = new OutputStreamWriter(global_LogFileStream);
			// Until this line global_LogBfWriter is null, so the infoLog calls above reach logcat
			// only.
			global_LogBfWriter = new BufferedWriter(global_LogOutWriter);
			
			// 始めログ出力
			warnLog(CLASS_NAME,"openLogFile","LogFile Start !!");
		}
		catch(Exception e){
			myErrLog(e, "openLogFile");
		}
	}
	

	/**
	 * [D]debugモードログ
	 * 
	 * @param	ClassName	String	クラス名称
	 * @param	MethodName	String	メソッド名称
	 * @param	msg	String	メッセージ
	 * @return	void
	 * 
	 */
	public void debugLog(String ClassName, String MethodName, String msg){
		try{
			Log.d(ClassName, MethodName + ":" + msg);
			myLogWrite("D",ClassName, MethodName, msg);
		}catch(Exception e){
			myErrLog(e, "DebugLog");
		}
	}
	
	
	/**
	 * [I]infoログ
	 * 
	 * @param	ClassName	String	クラス名称
	 * @param	MethodName	String	メソッド名称
	 * @param	msg	String	メッセージ
	 * @return	void
	 * 
	 */
	public void infoLog(String ClassName, String MethodName, String msg){
		try{
			Log.i(ClassName, MethodName + ":" + msg);
			myLogWrite("I", ClassName, MethodName, msg);
		}catch(Exception e){
			myErrLog(e, "InfoLog");
		}
	}
	
	
	/**
	 * [W]warnログ
	 * 
	 * @param	ClassName	String	クラス名称
	 * @param	MethodName	String	メソッド名称
	 * @param	msg	String	メッセージ
	 * @return	void
	 * 
	 */
	public void warnLog(String ClassName, String MethodName, String msg){
		try{
			Log.w(ClassName, MethodName + ":" + msg);
			myLogWrite("W", ClassName, MethodName, msg);
		}catch(Exception e){
			myErrLog(e, "WarnLog");
		}
	}
	
	
	/**
	 * [E]errorログ
	 * 
	 * @param	err	Exception	exceptionオブジェクト
	 * @param	ClassName	String	クラス名称
	 * @param	MethodName	String	メソッド名称
	 * @return	void
	 * 
	 */
	public void errLog(Exception err, String ClassName, String MethodName){
		try{
			Log.e(ClassName, MethodName + ":" + err.toString());
			err.printStackTrace();
			myLogWrite("E", ClassName, MethodName, err.toString() + "\n" + getStackTrace(err));
			// Besides logging, the error text is shown to the user as a long message with the
			// critical-error header in front.
			m_Common.showMessageLong(ERROR_MSG_HEADER + err.toString());
		}catch(Exception e){
			myErrLog(e, "ErrLog");
		}
	}
	
	
	/**
	 * [E]errorログ
	 * 
	 * @param	ClassName	String	クラス名称
	 * @param	MethodName	String	メソッド名称
	 * @param	msg	String	メッセージ
	 * @return	void
	 * 
	 */
	public void errLog(String ClassName, String MethodName, String msg){
		try{
			Log.e(ClassName, MethodName + ":" + msg);
			myLogWrite("E", ClassName, MethodName, msg);
			m_Common.showMessageLong(msg);
		}catch(Exception e){
			myErrLog(e, "ErrLog");
		}
	}
	
	
	/**
	 * [D],[I],[W],[E] ログテキストファイル出力
	 * 
	 * @param	tag	String	ログ種別
	 * @param	ClassName	String	クラス名称
	 * @param	MethodName	String	メソッド名称
	 * @param	msg	String	メッセージ
	 * @return	void
	 * 
	 */
	private void myLogWrite(String tag, String ClassName, String MethodName, String msg){
		
		// global変数nullcheck
		if(global_LogBfWriter!=null){
			
			try{
				// ローカル変数
				SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
				// java.sql.Date extends java.util.Date and is formatted the same way, for example
				// "2020/01/02-03:04:05".
				java.util.Date logTime	= new Date(System.currentTimeMillis());
				String nowDate = df.format(logTime);
				
				// write
				global_LogBfWriter.write("[" + tag + "]" + ":" + nowDate + ":" + ClassName + ":" + MethodName + ":" + msg + "\n");
				
				// 即時反映
				global_LogBfWriter.flush();
			}
			catch(Exception e){
				// myErrLog never calls myLogWrite, so a failed write cannot recurse back into this
				// method.
				myErrLog(e, "myLogWrite");
			}
		}
	}
	
	
	/**
	 * My InterCritical Error
	 * 
	 * @param	e	Exception	exceptionオブジェクト
	 * @param	MethodName	String	メソッド名称
	 * @return	void
	 * 
	 */
	private void myErrLog(Exception e, String MethodName){
		// Internal failures go only to the user message and logcat, never to the log file.
		m_Common.showMessageLong(ERROR_MSG_HEADER + e.toString());
		Log.e(CLASS_NAME, MethodName + ":" + e.toString());
		e.printStackTrace();
	}
	
	
	/**
	 * getStackTrace
	 * 
	 * @param	e	Exception	exceptionオブジェクト
	 * @return	String StackTrace
	 * @throws Exception
	 * 
	 */
	private String getStackTrace(Exception e)throws Exception{
		
		// ローカル変数宣言
		String cacheString = "";
		
		StackTraceElement[] ste = e.getStackTrace();
		for(StackTraceElement sTraceElement : ste){
			// Each frame becomes one line, for example "a.B.run(B.java:42)".
			cacheString += sTraceElement.getClassName()+"."+sTraceElement.getMethodName()+
			"(" + sTraceElement.getFileName() + ":" + sTraceElement.getLineNumber() + ")\n";
		}
		return cacheString;
	}
	
}
