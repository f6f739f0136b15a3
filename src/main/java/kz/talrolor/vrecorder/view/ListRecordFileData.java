/*
 * Carries the display strings for one recording list row, all read by ListRecordFileAdapter. The
 * record date also marks a back row when it equals the back string resource. Unless it equals the
 * empty-memo string, the memo may start with a category name that selects its color.
 */
package kz.talrolor.vrecorder.view;

public class ListRecordFileData
{
	// ファイル名
	private String m_fileName;
	// ファイルサイズ
	private String m_fileSize;
	// 電話番号
	private String m_phoneNumber;
	// 録音日
	private String m_recordDate;
	// 音声ファイル情報
	private String m_audioExtra;
	// メモ
	private String m_memo;

	//*************************************************************************
	// アクセサ
	//*************************************************************************
	public String getFileName()
	{
		return m_fileName;
	}
	public void setFileName(String fileName)
	{
		this.m_fileName = fileName;
	}
	
	public String getFileSize()
	{
		return m_fileSize;
	}
	public void setFileSize(String fileSize)
	{
		this.m_fileSize = fileSize;
	}
	
	public String getPhoneNumber()
	{
		return m_phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber)
	{
		this.m_phoneNumber = phoneNumber;
	}

	public String getRecordDate()
	{
		return m_recordDate;
	}
	public void setRecordDate(String recordDate)
	{
		this.m_recordDate = recordDate;
	}
	
	public String getAudioExtra()
	{
		return m_audioExtra;
	}
	public void setAudioExtra(String audioExtra)
	{
		this.m_audioExtra = audioExtra;
	}
	
	public String getMemo()
	{
		return m_memo;
	}
	/**
	 * This value is never null-checked, but the adapter compares the memo with equals, so a null
	 * memo makes its getView throw for that row.
	 */
	public void setMemo(String Memo)
	{
		this.m_memo = Memo;
	}
	
}
