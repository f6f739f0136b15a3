/*
 * Fills rows of a date list from ListRecordDateData, where each row is either a date row (date and
 * weekday) or a search row (label, category, memo and phone number). A row is a search row when
 * its record date text equals the searching string resource. getView then shows the four search
 * views and hides the two date views, or the reverse. Both branches set every view's visibility
 * because rows are reused, and a recycled row would otherwise keep the previous item's layout.
 * Exceptions are logged, and the view is returned as it stands.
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

public class ListRecordDateAdapter extends ArrayAdapter<ListRecordDateData>
{
	//*************************************************************************
	// メンバ
	//*************************************************************************

	// インスタンス化
	private Common m_Common = null;
	private Logger m_Logger = null;
	
	// クラス名
	private final String CLASS_NAME = "ListRecordDateAdapter";
	
	// LayoutInflater.
	private LayoutInflater m_layoutInflater;
	
	//*************************************************************************
	// コンストラクタ
	//*************************************************************************
	public ListRecordDateAdapter(Context context,
							int textViewResourceId,
							List<ListRecordDateData> objects)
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
		
		// Exceptions are only logged; if one is thrown partway, the returned row may mix this
		// item's values with those of a recycled item.
		try
		{
			ListRecordDateData item = (ListRecordDateData)getItem(position);
			
			// Only a missing convertView is inflated, so all six views below exist in every row
			// and must all be set each time.
			if(view == null)
			{
				// ビューのインフレート.
				view = m_layoutInflater.inflate(R.layout.selectdate_row, null);
			}
			
			// 日付
			TextView textRecordDate = (TextView)view.findViewById(R.id.recordDate_dateRow);
			textRecordDate.setText(item.getRecordDate());
			
			// 曜日
			TextView textDayOfWeek = (TextView)view.findViewById(R.id.dayOfWeek_dateRow);
			textDayOfWeek.setText(item.getDayOfWeek());
			
			// 検索中
			TextView textSearching = (TextView)view.findViewById(R.id.searching_dateRow);
			TextView textSearchCategory = (TextView)view.findViewById(R.id.searchCategory_dateRow);
			TextView textSearchMemo = (TextView)view.findViewById(R.id.searchMemo_dateRow);
			TextView textSearchPhoneNumber = (TextView)view.findViewById(R.id.searchPhoneNumber_dateRow);
			String searchString = m_Common.getContext().getResources().getString(R.string.SelectRecFileActivity_ListViewSearchingString);
			// The record date doubles as the row kind marker: an item whose date equals the
			// searching resource string takes the search layout. A null date throws here, and the
			// catch below logs it.
			if(item.getRecordDate().equals(searchString))
			{
				textSearching.setVisibility(View.VISIBLE);
				textSearchCategory.setVisibility(View.VISIBLE);
				textSearchMemo.setVisibility(View.VISIBLE);
				textSearchPhoneNumber.setVisibility(View.VISIBLE);
				
				// The label comes from the resource string, not from the item's searching field.
				textSearching.setText(searchString);
				textSearchCategory.setText(item.getSearchCategory());
				textSearchMemo.setText(item.getSearchMemo());
				textSearchPhoneNumber.setText(item.getSearchPhoneNumber());
				
				textRecordDate.setVisibility(View.GONE);
				textDayOfWeek.setVisibility(View.GONE);
			}
			else
			{
				// Rows are recycled, so the date views are made visible again and the search views
				// hidden, even if this row showed a search result last time.
				textRecordDate.setVisibility(View.VISIBLE);
				textDayOfWeek.setVisibility(View.VISIBLE);
				
				textSearching.setVisibility(View.GONE);
				textSearchCategory.setVisibility(View.GONE);
				textSearchMemo.setVisibility(View.GONE);
				textSearchPhoneNumber.setVisibility(View.GONE);
			}
		}
		catch(Exception e)
		{
            m_Logger.errLog(e, CLASS_NAME, "getView");
		}
		
		return view;
	}
}
