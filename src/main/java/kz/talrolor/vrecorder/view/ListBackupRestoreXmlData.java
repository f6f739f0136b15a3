/*
 * Holds one XML file name for a backup/restore list row, read by ListBackupRestoreXmlAdapter when
 * it fills the row.
 */
package kz.talrolor.vrecorder.view;

public class ListBackupRestoreXmlData
{
	// XMLファイル名
	private String m_xmlFileName;

	//*************************************************************************
	// アクセサ
	//*************************************************************************
	
	public String getXmlFileName()
	{
		return m_xmlFileName;
	}
	public void setXmlFileName(String xmlFileName)
	{
		this.m_xmlFileName = xmlFileName;
	}
	
}
