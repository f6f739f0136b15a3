/*
 * Shows each ListBackupRestoreXmlData item in a list row as its XML file name. The constructor
 * builds Common and Logger from the application context and gets a LayoutInflater from the given
 * context. getView reuses the recycled row or inflates backup_restore_xml_row, then writes the
 * item's file name into it. Any exception in getView is logged, and the view is returned as it
 * stands at that point.
 */
package kz.talrolor.vrecorder.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import kz.talrolor.vrecorder.R;
import kz.talrolor.vrecorder.common.Common;
import kz.talrolor.vrecorder.common.Logger;

public class ListBackupRestoreXmlAdapter extends ArrayAdapter<ListBackupRestoreXmlData>
{
	// インスタンス化
	private Common m_Common = null;
	private Logger m_Logger = null;
	
	// クラス名
	private final String CLASS_NAME = "ListBackupRestoreXmlAdapter";
	
	// LayoutInflater.
	private LayoutInflater m_layoutInflater;
	
	//*************************************************************************
	// コンストラクタ
	//*************************************************************************
	public ListBackupRestoreXmlAdapter(Context context,
							int textViewResourceId,
							List<ListBackupRestoreXmlData> objects)
	{
		super(context, textViewResourceId, objects);
		
		// インスタンス化
        m_Common = new Common(context.getApplicationContext());
		m_Logger = new Logger(m_Common);
		
		// inflaterの生成.
		m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	//-------------------------------------------------------------------------
	// overrideメソッド
	//-------------------------------------------------------------------------
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// 返却するビュー
		View view = convertView;
		
		// An exception anywhere below is only logged, so a failed inflate can return null and a
		// failed lookup returns a row still holding the previous item's text.
		try
		{
			ListBackupRestoreXmlData item = (ListBackupRestoreXmlData)getItem(position);
			
			// Recycled rows already have this layout, so inflation happens only when no view is
			// passed in.
			if(view == null)
			{
				// ビューのインフレート.
				view = m_layoutInflater.inflate(R.layout.backup_restore_xml_row, null);
			}
			
			// ファイル名
			TextView textXmlFile = (TextView)view.findViewById(R.id.fileName_BkupRestoreXmlRow);
			textXmlFile.setText(item.getXmlFileName());
			
		}
		catch(Exception e)
		{
            m_Logger.errLog(e, CLASS_NAME, "getView");
		}
		
		return view;
	}
}
