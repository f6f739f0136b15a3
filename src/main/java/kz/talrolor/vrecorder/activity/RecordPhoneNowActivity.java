/*
 * Screen that only loads the recordphonenow layout, creates the shared Common and Logger helpers
 * and logs its creation; it sets up no views or handlers.
 */
package kz.talrolor.vrecorder.activity;

import android.app.Activity;
import android.os.Bundle;

import kz.talrolor.vrecorder.R;
import kz.talrolor.vrecorder.common.Common;
import kz.talrolor.vrecorder.common.Logger;

/**
 * (今の電話を)録音処理画面
 */
public class RecordPhoneNowActivity extends Activity {

    //共通処理インスタンス
    private Common m_Common = null;
    /**
     * Built from m_Common, so onCreate must create Common first, as it does.
     */
    private Logger m_Logger = null;

    //Debug用クラス名
    private final String CLASS_NAME = "RecordPhoneNowActivity";

    //====================================================================
    //基本処理
    //====================================================================
    /**
     * Createイベント
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //親クラスのイベント処理
        super.onCreate(savedInstanceState);

        //画面レイアウト設定
        setContentView(R.layout.recordphonenow);

        //共通処理
        m_Common = new Common(getApplicationContext());

        //共通処理（Log）
        m_Logger = new Logger(m_Common);

        //ログ
        m_Logger.infoLog(CLASS_NAME, "onCreate", "");
    }

}
