/*
 * Reads custom category labels and their colours from an XML file on external storage, but only
 * while Common reports the plug-in as available. getArray parses the file again only when its
 * modification time differs from the one stored after the last parse, and otherwise returns the
 * cached array. It returns null when the plug-in check fails or the file is absent. getColorString
 * reads the colour array filled by that same parse, so colours exist only after getArray has
 * parsed, and index i in both arrays is the same item.
 */
package kz.talrolor.vrecorder.common;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import kz.talrolor.vrecorder.R;

import org.xmlpull.v1.XmlPullParser;

/*
 *  CustomCategoryArrayクラス
 * 
 * **********************************************************
 */
public class CustomCategoryArray{
	// 変数宣言
	private Common m_Common = null;
	private Logger m_Logger = null;
	private final String CLASS_NAME = "CustomCategoryArray";
	/**
	 * Modification time from the last parse. Starting at 0 makes the first getArray call with an
	 * existing file parse it.
	 */
	private long m_fileModified = 0;
	private String m_xmlPath = null;
	/**
	 * Parallel arrays rebuilt together by setCustomCategoryArray. Both stay null when the last
	 * parse found no items or threw.
	 */
	private String[] m_strArray = null;
	private String[] m_colorArray = null;
	Context m_context = null;
	
	
	/**
	 * コンストラクタ
	 * 
	 * @param	Common common
	 * 
	 */
	public CustomCategoryArray(Common	common) {
		
		// 変数初期化
		m_Common = null;
		m_Logger = null;
		m_context = null;
		
		// 変数セット
		m_Common = common;
		m_Logger = new Logger(m_Common);
		m_context = m_Common.getContext();
		
		// cusomXmlパス設定
		String extStr = Environment.getExternalStorageDirectory()
		+ "/" + Common.PLUG_IN_CUSTOM_CATEGORY_XML_DIR;
		// No separator is inserted between the directory constant and the file name; they are
		// joined as they are.
		m_xmlPath = extStr + Common.PLUG_IN_CUSTOM_CATEGORY_XML_FILENAME;
	}
	
	
	
	/**
	 * カスタムカテゴリ配列取得
	 * 
	 * @param	void
	 * @return	String[] 配列
	 * @throws Exception 
	 * 
	 */
	public String[] getArray()throws Exception{
		
		// ローカル変数宣言
		boolean isSetArray = false;
		
		// プラグイン状態によって処理
		if(m_Common.chkPlugin(m_context.getPackageManager())){
			
			// IO変数
			File fXml = new File(m_xmlPath);
			
			// カスタムファイル確認
			if(fXml.exists()){
				
				// XML更新判定
				if(m_fileModified != fXml.lastModified()){
					
					// Log
					m_Logger.debugLog(CLASS_NAME, "getArray","Read CustomXml Path = " + m_xmlPath);
					
					// 初回読み込みまたは更新有り
					m_fileModified = fXml.lastModified();
					
					// カスタムカテゴリ配列取得
					setCustomCategoryArray();
				}
				
				// 読み込み済みの配列を返す
				isSetArray = true;
			}
			else{
				// カスタムファイルなし
				isSetArray = false;
			}
		}
		
		// 結果
		if(isSetArray)	return m_strArray;
		else			return null;
	}
	
	
	/**
	 * カラーストリング取得
	 * 
	 * @param	Index	int	位置
	 * @return	String カラーストリング
	 * @throws Exception 
	 * 
	 */
	public String getColorString(int Index)throws Exception{
	
	    // カラーストリング
	    if (m_colorArray == null || m_colorArray.length <= Index)	return null;
	    
		// Returns null before any successful parse or for an index at or past the end.
		return m_colorArray[Index];

	}
	
	
	/**
	 * カスタムカテゴリ配列作成
	 * 
	 * @param	void
	 * @return	void
	 * @throws Exception 
	 * 
	 */
	private void setCustomCategoryArray()throws Exception{
		
		// ローカル変数宣言
		m_strArray = null;
		// Cleared before parsing, and getArray has already stored the new modification time. So a
		// parse that throws leaves both arrays null until the file changes again.
		m_colorArray = null;
		ArrayList<String> categoryArray = new ArrayList<String>();
		ArrayList<String> colorArray = new ArrayList<String>();
		String elementName = null;
		String itemValue = null;
		File fXml = new File(m_xmlPath);
		XmlPullParser parser = null;
		// Opened before the try, so a failed open leaves nothing for the finally to close.
		FileInputStream fos = new FileInputStream (fXml);
		// The file is closed in the finally below, whether parsing ends normally or throws.
		try{
		
			// カラー名配列取得
			String[] memoColorArray = m_context.getResources().getStringArray(R.array.settings_ListViewMemoColor_entryvalues);
		
			// ヘッダー取得
			String headerString = m_context.getResources().getString(R.string.CustomCategorySettingsActivity_HeaderString);
		
			// XML定義セット
			parser = Xml.newPullParser();
			parser.setInput(fos, Common.UTF8_FILE_ENCODE);
			int eventType = parser.getEventType();
		
			while(eventType != XmlPullParser.END_DOCUMENT){
			
				// 先頭判定
				if(eventType == XmlPullParser.START_TAG){
				
					elementName = parser.getName();
			
					// アイテムがあったか
					if(elementName.equals(Common.CUSTOM_XML_TAG_ITEM)){
					
						// The colour attribute is an index into the colour-name resource array. It
						// must be read before nextText moves the parser past this element. A
						// missing or non-numeric value throws here and aborts the whole parse.
						int colorIndex = Integer.parseInt(parser.getAttributeValue(null, Common.CUSTOM_XML_ATTR_COLOR));
						itemValue = parser.nextText();
					
						// 結果セット
						if(!itemValue.isEmpty()){
							// Each label is the header resource string followed by the item text,
							// for example header H and text Work give HWork. An empty item gives
							// just H.
							categoryArray.add(headerString + itemValue);	// カテゴリ
						}
						else{
							categoryArray.add(headerString);	// カテゴリ　ヘッダー
						}
						colorArray.add(memoColorArray[colorIndex]);	// カラー
					}
				}
			    eventType = parser.next();
			}
		}
		finally{
			fos.close();
		}
		
		// Valid Array Exist ?
		if(categoryArray.size() != 0){
			// Only a parse that found at least one item replaces the arrays; an empty file leaves
			// both null.
			m_strArray = categoryArray.toArray(new String[categoryArray.size()]);	// カテゴリ配列
			m_colorArray = colorArray.toArray(new String[colorArray.size()]);	// カラー配列
		}
	
	}
	

}
