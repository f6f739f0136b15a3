/*
 * Fills rows of a recording file list from ListRecordFileData: file name, size, phone number,
 * record date, audio details and memo. The constructor reads the user's memo color from default
 * shared preferences and asks Common to prepare its custom category array, which getView later
 * queries for colors. A row whose record date equals the back string resource shows only the back
 * label, and other rows show the six detail views. The memo is dark gray when it equals the
 * empty-memo resource. Otherwise it takes the custom color of a category named at its start, or
 * the preference color if there is none.
 */
package kz.talrolor.vrecorder.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import kz.talrolor.vrecorder.R;
import kz.talrolor.vrecorder.common.Common;
import kz.talrolor.vrecorder.common.Logger;

public class ListRecordFileAdapter extends ArrayAdapter<ListRecordFileData>
{
	//*************************************************************************
	// メンバ
	//*************************************************************************

	// インスタンス化
	private Common m_Common = null;
	private Logger m_Logger = null;
	
	// クラス名
	private final String CLASS_NAME = "ListRecordFileAdapter";
	
	// LayoutInflater.
	private LayoutInflater m_layoutInflater;
	
	// Memoの色(ユーザ設定値)
	private String m_memoColor;
	
	//*************************************************************************
	// コンストラクタ
	//*************************************************************************
	public ListRecordFileAdapter(Context context,
							int textViewResourceId,
							List<ListRecordFileData> objects)
	{
		super(context, textViewResourceId, objects);
		
		// インスタンス化
		m_Common = new Common(context.getApplicationContext());
		m_Logger = new Logger(m_Common);
		
		// inflaterの生成.
		m_layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// プリファレンスオブジェクトを取得
		SharedPreferences prefSettings = PreferenceManager.getDefaultSharedPreferences(context);
		// Memoの色を読み込む
		m_memoColor = "#" + prefSettings.getString(Common.SETTING_KEY_LISTVIEW_MEMO_COLOR, Common.DEFAULT_LISTVIEW_MEMO_COLOR);
		
		// カスタムカテゴリ用配列設定
		try
		{
			// This runs once per adapter, before any getView call looks up category colors. A
			// failure is logged, and construction still completes.
			m_Common.setCustomCategoryArray();
		}
		catch (Exception e)
		{
            m_Logger.errLog(e, CLASS_NAME, "Constructor");
		}
		
	}
	
	//-------------------------------------------------------------------------
	// overrideメソッド
	//-------------------------------------------------------------------------
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// 返却するビュー
		View view = convertView;
		
		try
		{
			// Exceptions below are only logged, so a row can be returned half-filled, keeping a
			// recycled row's old text or color.
			ListRecordFileData item = (ListRecordFileData)getItem(position);
			
			if(view == null)
			{
				// ビューのインフレート.
				view = m_layoutInflater.inflate(R.layout.selectfile_row, null);
			}
			
			// ファイル名
			TextView textFileName = (TextView)view.findViewById(R.id.fileName_fileRow);
			textFileName.setText(item.getFileName());
			
			// ファイルサイズ
			TextView textFileSize = (TextView)view.findViewById(R.id.fileSize_fileRow);
			textFileSize.setText(item.getFileSize());
			
			// 電話番号
			TextView textPhoneNumber = (TextView)view.findViewById(R.id.phoneNumber_fileRow);
			textPhoneNumber.setText(item.getPhoneNumber());
			
			// 録音日
			TextView textRecordDate = (TextView)view.findViewById(R.id.recordDate_fileRow);
			textRecordDate.setText(item.getRecordDate());
			
			// オーディオファイル情報(再生時間やサンプリングレートなど)
			TextView textAudioExtra = (TextView)view.findViewById(R.id.audioExtra_fileRow);
			textAudioExtra.setText(item.getAudioExtra());
			
			// Memoが空の時の表示文字列
			String memo_empty = m_Common.getContext().getResources().getString(R.string.Memo_Empty);
			
			// Memo
			String memo = item.getMemo();
			// A null memo passes setText but makes the empty-memo check below throw. The catch
			// logs that, after the row's visibility has already been set.
			TextView textMemo = (TextView)view.findViewById(R.id.memo_fileRow);
			textMemo.setText(memo);

			// 戻るボタン
			TextView textBack = (TextView)view.findViewById(R.id.backButton_fileRow);
			String backString = m_Common.getContext().getResources().getString(R.string.SelectRecFileActivity_ListViewBackString);
			// A back row is marked by its record date equal to the back resource string. It hides
			// all six detail views and shows only the back label.
			if(item.getRecordDate().equals(backString))
			{
				textBack.setVisibility(View.VISIBLE);
				textBack.setText(backString);
				
				textRecordDate.setVisibility(View.GONE);
				textFileName.setVisibility(View.GONE);
				textFileSize.setVisibility(View.GONE);
				textPhoneNumber.setVisibility(View.GONE);
				textMemo.setVisibility(View.GONE);
				textAudioExtra.setVisibility(View.GONE);
			}
			else
			{
				textBack.setVisibility(View.GONE);
				
				textRecordDate.setVisibility(View.VISIBLE);
				textFileName.setVisibility(View.VISIBLE);
				textFileSize.setVisibility(View.VISIBLE);
				textPhoneNumber.setVisibility(View.VISIBLE);
				textMemo.setVisibility(View.VISIBLE);
				textAudioExtra.setVisibility(View.VISIBLE);
			}
			
			// Memoが空の時は、色を濃い灰色に
			if(memo.equals(memo_empty))
			{
				textMemo.setTextColor(Color.DKGRAY);
				
			}
			else
			{
				// Memoのカテゴリ名抽出
                String customColor;
            	// The category name runs from index 1 up to the end marker, so the first character
            	// is skipped. For example, a marker found at index 5 gives substring(1, 5), which
            	// is characters 1 to 4.
            	int category_end_position = 
            			memo.indexOf(
            					m_Common.getContext().getResources().getString(
                                        R.string.SelectRecFileActivity_CategoryEndString));
                // A memo with no end marker, or one at index 0, has no category name and never
                // gets a category color.
                if(category_end_position < 1)
                {
                	// カテゴリ終端文字が存在しない場合
                	customColor = null;
                }
                else
                {
                	// Common returns null for a name it has no custom color for, which falls
                	// through to the preference color.
                	customColor = m_Common.getCustomCategoryColorString(memo.substring(1, category_end_position));
                }
                
                // Color.parseColor throws IllegalArgumentException on a malformed color string.
                // The catch logs it, and the text keeps whatever color the recycled row had.
                if(customColor == null)
                {
                	// カスタムカテゴリ名以外の場合は、ユーザ設定のMemoの色にする
    				textMemo.setTextColor(Color.parseColor(m_memoColor));
                }
                else
                {
                	// カスタムカテゴリ名の場合
    				textMemo.setTextColor(Color.parseColor(customColor));
                }
			}
		}
		catch(Exception e)
		{
            m_Logger.errLog(e, CLASS_NAME, "getView");
		}
		
		return view;
		
	}
}
