/*
 * Settings screen that fills its preference entries from the main_settings XML resource and, like
 * the other screens, creates Common and Logger only to log onCreate; saving and change handling
 * come from PreferenceActivity itself.
 */
package kz.talrolor.vrecorder.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import kz.talrolor.vrecorder.R;
import kz.talrolor.vrecorder.common.Common;
import kz.talrolor.vrecorder.common.Logger;

/**
 * アプリケーションの設定画面
 */
public class SettingsPreferenceActivity extends PreferenceActivity {

    //共通処理インスタンス
    private Common m_Common = null;
    /**
     * Constructed from m_Common, so it can only be used once onCreate has built both.
     */
    private Logger m_Logger = null;

    //Debug用クラス名
    private final String CLASS_NAME = "SettingsPreferenceActivity";

    //====================================================================
    //基本処理
    //====================================================================
    /**
     * Createイベント
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //親クラスのイベント処理
        super.onCreate(savedInstanceState);

        //設定画面の読み込み
        addPreferencesFromResource(R.xml.main_settings);

        //共通処理
        m_Common = new Common(getApplicationContext());

        //共通処理（Log）
        m_Logger = new Logger(m_Common);

        //ログ
        m_Logger.infoLog(CLASS_NAME, "onCreate", "");
    }
}
