/*
 * Click listener that logs each click and opens the URL in Common.GOOGLE_PLAY_KZAPP_URL with an
 * ACTION_VIEW intent started from the given activity. It uses the logger passed in by the caller
 * instead of building its own.
 */
package kz.talrolor.vrecorder.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import kz.talrolor.vrecorder.common.Common;
import kz.talrolor.vrecorder.common.Logger;

//******************************************************************************
// 概要
// onClick()が自動的に呼び出されるようにするクラス
//******************************************************************************
public class OnClickListener_DefaultKoukoku implements View.OnClickListener
{
	private Logger m_Logger = null;
	// インスタンス化
	private Activity m_Activity = null;
	
	// クラス名
	private final String CLASS_NAME = "OnClickListener_DefaultKoukoku";
	
	//*************************************************************************
	// コンストラクタ
	//*************************************************************************
	public OnClickListener_DefaultKoukoku(Activity activity, Logger logger)
	{
		// インスタンス化
		m_Activity = activity;
		// Both references are kept as given, and the activity must still be able to start
		// activities when a click arrives.
		m_Logger = logger;
	}
	//*************************************************************************
	// overrideメソッド
	//*************************************************************************
	@Override
	public void onClick(View v)
	{
		// This log call sits before the try, so the catch below does not cover it.
		m_Logger.infoLog(CLASS_NAME, "onClick", "");
		
		try
		{
			Uri uri_other = Uri.parse(Common.GOOGLE_PLAY_KZAPP_URL);
			Intent intent_other = new Intent(Intent.ACTION_VIEW, uri_other);
			// If no installed app handles the view intent, startActivity throws
			// ActivityNotFoundException, which the catch logs instead of letting the click crash.
			m_Activity.startActivity(intent_other);
			
		}
		catch(Exception e)
		{
            m_Logger.errLog(e, CLASS_NAME, "onClick");
		}
	}
	
}
