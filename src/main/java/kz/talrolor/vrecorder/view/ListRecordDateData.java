/*
 * Carries the text for one row of the date list: a record date and weekday, plus the category,
 * memo and phone number shown when the row is a search row. ListRecordDateAdapter chooses the
 * search layout when the record date equals its searching string, so on such rows the record date
 * holds that string.
 */
package kz.talrolor.vrecorder.view;

public class ListRecordDateData
{
	// 録音日
	private String m_recordDate;
	// 曜日
	private String m_dayOfWeek;
	
	// 検索から表示させる場合
	// 検索中("Searching")
	private String m_searching;
	/**
	 * Displayed only on search rows.
	 */
	private String m_searchCategory;
	private String m_searchMemo;
	private String m_searchPhoneNumber;
	
	//*************************************************************************
	// アクセサ
	//*************************************************************************
	public String getRecordDate()
	{
		return m_recordDate;
	}
	public void setRecordDate(String recordDate)
	{
		this.m_recordDate = recordDate;
	}
	
	public String getDayOfWeek()
	{
		return m_dayOfWeek;
	}
	public void setDayOfWeek(String dayOfWeek)
	{
		this.m_dayOfWeek = dayOfWeek;
	}

	public String getSearching()
	{
		return m_searching;
	}
	public void setSearching(String searching)
	{
		this.m_searching = searching;
	}
	
	public String getSearchCategory()
	{
		return m_searchCategory;
	}
	public void setSearchCategory(String searchCategory)
	{
		this.m_searchCategory = searchCategory;
	}
	
	public String getSearchMemo()
	{
		return m_searchMemo;
	}
	public void setSearchMemo(String searchMemo)
	{
		this.m_searchMemo = searchMemo;
	}
	
	public String getSearchPhoneNumber()
	{
		return m_searchPhoneNumber;
	}
	public void setSearchPhoneNumber(String searchPhoneNumber)
	{
		this.m_searchPhoneNumber = searchPhoneNumber;
	}
}
