/*
 * Plays one recorded audio file named by the launching Intent, and keeps a seek bar, an
 * elapsed-time text and a wall-clock text in step with the playback position. onCreate sets up the
 * ad area, the seek bar and six buttons, then calls playStart. playStart reads the Intent extras,
 * prepares and starts a MediaPlayer, and launches a polling thread that copies the player position
 * into the seek bar about every 100 ms. The UI handlers and that thread share m_isPlay,
 * m_thPlayPause and m_thPlayHalt: handlers raise the pause flag around manual seeks, and
 * playStopRelase raises the halt flag, waits for the thread to exit, then stops and releases the
 * player. playStopRelase runs from the Stop button, on completion, after a failed start and in
 * onDestroy.
 */
package kz.talrolor.vrecorder.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kz.talrolor.vrecorder.R;
import kz.talrolor.vrecorder.common.Common;
import kz.talrolor.vrecorder.common.Logger;
import kz.talrolor.vrecorder.view.OnClickListener_DefaultKoukoku;

/**
 * 再生画面
 */
public class PlayNowActivity extends Activity {

    //再生関連
    private boolean m_isPlay = false;                               //再生フラグ trueの時は再生中
    /**
     * Created in playStart and set back to null in playStopRelase; the button and seek-bar
     * handlers only call seekTo on it when m_isPlay is true.
     */
    private MediaPlayer m_player = null;                            //プレイヤーインスタンス
    /**
     * Its max is the track duration in milliseconds and its progress a position in milliseconds,
     * so progress values pass straight to MediaPlayer.seekTo and to the Calendar arithmetic in the
     * change listener.
     */
    private SeekBar m_seekPlayBar = null;                           //Zeekバーインスタンス
    private TextView m_txtPlayTime = null;                          //Playtimeインスタンス
    /**
     * Shows the recording start time plus the current bar progress, that is, the wall-clock moment
     * of the audio being heard.
     */
    private TextView m_txtPlayRecordDateTimeNow = null;             //RecordTimeインスタンス
    /**
     * Only one polling thread is tracked at a time; playStopRelase waits for it to die and then
     * clears this reference, which lets a later playStart create a new one.
     */
    private Thread m_thPlay = null;                                 //再生スレッド
    /**
     * Volatile because playStopRelase writes it on the UI thread while the polling loop reads it
     * on its own thread; the loop returns as soon as it sees true.
     */
    private volatile boolean m_thPlayHalt = false;                  //スレッド停止通知
    /**
     * True while a finger drags the bar or a button repositions it, so the polling thread skips
     * its setProgress and does not pull the bar back to a stale player position.
     */
    private boolean m_thPlayPause = false;                          //スレッド一時停止通知
    /**
     * Raised by the Stop button just before stopping; on halt the polling thread checks it to
     * decide whether to move the bar to the end, then clears it.
     */
    private boolean m_isBtnPlayPause = false;                       //Stopボタン押下判断

    //共通処理インスタンス
    private Common m_Common = null;
    /**
     * Built from m_Common in onCreate; every method and callback here logs through it, so onCreate
     * must create it before anything else runs.
     */
    private Logger m_Logger = null;

    //Debug用クラス名
    private final String CLASS_NAME = "PlayNowActivity";

    //再生の時の倍速処理
    private final int PLAY_REW_AND_FF_MSEC = 5000;

    //録音開始日時
    private Date m_recordDateTimeNow = null;

    //広告関連
    private Button m_btnDefaultKoukoku = null;
    /**
     * Hidden until the ad reports a successful receive; on failure the fallback button is shown in
     * its place.
     */
    private LinearLayout m_lytADGkoukoku = null;
    /**
     * Stays null when Common.chkPlugin returns true; in that case the container and the fallback
     * button are both hidden and no listeners are installed.
     */
    private ADG m_ADG = null;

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
        setContentView(R.layout.playnow);

        //共通処理
        m_Common = new Common(getApplicationContext());

        //共通処理（Log）
        m_Logger = new Logger(m_Common);

        //ログ
        m_Logger.infoLog(CLASS_NAME, "onCreate", "");

        // Any exception during setup is only logged, so a failure part way through leaves the
        // later buttons without listeners and skips the automatic playStart at the end.
        try {
            //広告処理
            {
                //広告ボタン
                m_btnDefaultKoukoku = (Button) findViewById(R.id.Btn_Default_Koukoku_playnow);
                //広告画面
                m_lytADGkoukoku = (LinearLayout) findViewById(R.id.Lyt_ADG_Koukoku_playnow);
                //広告インスタンス
                if (m_Common.chkPlugin(getPackageManager())) {
                    // On this path no ad listener and no click handler for the fallback button are
                    // set, because both views are hidden.
                    m_ADG = null;
                    m_Logger.warnLog(CLASS_NAME, "onCreate", "Disable Koukoku(Plugin)");
                    //広告画面非表示
                    m_lytADGkoukoku.setVisibility(View.GONE);
                    //広告ボタン非表示
                    m_btnDefaultKoukoku.setVisibility(View.GONE);
                } else {
                    m_ADG = new ADG(PlayNowActivity.this);
                    //AD Gene用のアプリID
                    m_ADG.setLocationId("YOUR_ADG_LOCATION_ID");
                    // Only the receive and failure callbacks act, switching which of the container
                    // and the fallback button is visible; the browser and video callbacks have
                    // nothing to do.
                    m_ADG.setAdListener(new ADGListener() {
                        @Override
                        public void onReceiveAd() {
                            m_Logger.infoLog(CLASS_NAME, "onReceiveAd", "");
                            try {
                                //広告成功（表示）
                                m_lytADGkoukoku.setVisibility(View.VISIBLE);
                                //広告ボタン非表示
                                m_btnDefaultKoukoku.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                m_Logger.warnLog(CLASS_NAME, "onReceiveAd", ex.toString());
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onInternalBrowserOpen() {
                        }

                        @Override
                        public void onInternalBrowserClose() {
                        }

                        @Override
                        public void onVideoPlayerStart() {
                        }

                        @Override
                        public void onVideoPlayerEnd() {
                        }

                        @Override
                        public void onFailedToReceiveAd() {
                            m_Logger.infoLog(CLASS_NAME, "onFailedToReceiveAd", "");
                            try {
                                //広告失敗（非表示）
                                m_lytADGkoukoku.setVisibility(View.GONE);
                                //広告ボタン表示
                                m_btnDefaultKoukoku.setVisibility(View.VISIBLE);
                            } catch (Exception ex) {
                                m_Logger.warnLog(CLASS_NAME, "onFailedToReceiveAd", ex.toString());
                                ex.printStackTrace();
                            }
                        }
                    });
                    //広告追加
                    m_lytADGkoukoku.addView(m_ADG);
                    //広告イベント
                    m_btnDefaultKoukoku.setOnClickListener(new OnClickListener_DefaultKoukoku(PlayNowActivity.this, m_Logger));
                }
            }

            //インスタンスの取得(Controller系)
            m_seekPlayBar = (SeekBar) findViewById(R.id.seekPlayBar_play);
            m_txtPlayTime = (TextView) findViewById(R.id.txtPlayTime_play);
            m_txtPlayRecordDateTimeNow = (TextView) findViewById(R.id.txtPlayRecordDateTimeNow_play);

            //再生バーの初期値
            m_seekPlayBar.setProgress(0);
            // A max of 0 keeps the bar pinned at 0 until playStart sets the duration, so no
            // position can be chosen before a file is prepared.
            m_seekPlayBar.setMax(0);

            //再生バーのイベント設定
            m_seekPlayBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Kept as listener fields so the same strings and a single Calendar instance are
                // reused for every progress change instead of being built each time.
                String playStartTimeStr = "";
                String playRecordDateTimeStr = "";
                Calendar playRecordDateTime = Calendar.getInstance();

                //Touch
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Pausing the polling thread while the finger is down stops it from snapping
                    // the thumb back to the player position in the middle of a drag.
                    if (m_isPlay) {
                        m_thPlayPause = true;
                    }
                }

                //Change
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Runs for user drags and for every setProgress from the polling thread and
                    // the buttons, so both texts always follow the bar whichever side moved it.
                    try {
                        //再生時間文字列変換
                        playStartTimeStr = getString(R.string.PlayNowActivity_InitTime);
                        // Progress 0 shows the fixed initial-time string rather than a formatted
                        // zero.
                        if (progress != 0) {
                            playStartTimeStr = m_Common.getStringTime(progress);
                        }

                        //再生現在日時文字列変換
                        playRecordDateTime.setTime(m_recordDateTimeNow);
                        // Adds the playback offset to the recording start; for example a start of
                        // 10:00:00 and progress 65000 gives 10:01:05.
                        playRecordDateTime.add(Calendar.MILLISECOND, progress);
                        // Calendar.MONTH is zero-based, hence the +1 in the month field.
                        playRecordDateTimeStr = String.format("%04d/%02d/%02d %02d:%02d:%02d",
                                playRecordDateTime.get(Calendar.YEAR),
                                playRecordDateTime.get(Calendar.MONTH) + 1,
                                playRecordDateTime.get(Calendar.DAY_OF_MONTH),
                                playRecordDateTime.get(Calendar.HOUR_OF_DAY),
                                playRecordDateTime.get(Calendar.MINUTE),
                                playRecordDateTime.get(Calendar.SECOND));

                        //画面に表示（再生時間／現在時刻）
                        m_txtPlayTime.setText(playStartTimeStr);
                        m_txtPlayRecordDateTimeNow.setText(playRecordDateTimeStr);
                    } catch (Exception ex) {
                        m_Logger.errLog(ex, CLASS_NAME, "onCreate");
                    }
                }

                //Touch
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // While playing, the released position is applied to the player and polling
                    // resumes; when stopped, the drag only moves the bar and the displayed times.
                    if (m_isPlay) {
                        //変更の値を再生に反映
                        m_player.seekTo(seekBar.getProgress());
                        //スレッドの停止を解除
                        m_thPlayPause = false;
                    }
                }
            });

            //Startにボタンのイベントと画像を設定
            ImageButton btnPlayStart = (ImageButton) findViewById(R.id.btnPlayStart_play);
            // Start is refused while already playing, so a second player and polling thread are
            // never created on top of the first.
            btnPlayStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_Logger.infoLog(CLASS_NAME, "btnPlayStart", "");

                    //vibrator(50ms)
                    {
                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(Common.BUTTON_VIBRATOR_MSEC);
                    }

                    //再生開始
                    if (!m_isPlay) {
                        playStart();
                    } else if (m_isPlay) {
                        m_Logger.warnLog(CLASS_NAME, "btnPlayStart", "Failed = Now Playing");
                        m_Common.showMessage(getResources().getString(R.string.PlayNowActivity_NowPlaying));
                    }
                }
            });

            //Stopにボタンのイベントと画像を設定
            ImageButton btnPlayStop = (ImageButton) findViewById(R.id.btnPlayStop_play);
            // Both branches below call playStopRelase; it checks the thread and the player for
            // null separately, so it is harmless when nothing is left to release.
            btnPlayStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_Logger.infoLog(CLASS_NAME, "btnPlayStop", "");

                    //vibrator(50ms)
                    {
                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(Common.BUTTON_VIBRATOR_MSEC);
                    }

                    //Stopボタン押下を通知
                    m_isBtnPlayPause = true;

                    //再生停止
                    if (m_isPlay) {
                        playStopRelase();
                    } else {
                        m_Logger.warnLog(CLASS_NAME, "btnPlayStop", "Failed = Not Playing");
                        m_Common.showMessage(getResources().getString(R.string.PlayNowActivity_NotPlaying));
                        playStopRelase();
                    }
                }
            });

            //GoToPlayTopのボタンイベントを設定
            ImageButton btnPlayGoTop = (ImageButton) findViewById(R.id.btnPlayGoTop_play);
            // The bar and time text are reset even when stopped, and playStart takes the bar's
            // progress as its start point, so the next Start plays from 0.
            btnPlayGoTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_Logger.infoLog(CLASS_NAME, "btnPlayGoTop", "");

                    //vibrator(50ms)
                    {
                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(Common.BUTTON_VIBRATOR_MSEC);
                    }

                    //スレッドの停止処理
                    m_thPlayPause = true;

                    //時間の0に変更
                    m_txtPlayTime.setText(getString(R.string.PlayNowActivity_InitTime));
                    //スライドバー
                    m_seekPlayBar.setProgress(0);
                    //再生の処理
                    if (m_isPlay) {
                        m_player.seekTo(0);
                    }

                    //スレッドの停止を解除
                    m_thPlayPause = false;
                }
            });

            //GoToPlayEndのボタンイベントを設定
            ImageButton btnPlayGoEnd = (ImageButton) findViewById(R.id.btnPlayGoEnd_play);
            // The bar max equals the duration once playStart has run; when stopped, only the bar
            // and the displayed times move.
            btnPlayGoEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_Logger.infoLog(CLASS_NAME, "btnPlayGoEnd", "");

                    //vibrator(50ms)
                    {
                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(Common.BUTTON_VIBRATOR_MSEC);
                    }

                    //スレッドの停止処理
                    m_thPlayPause = true;

                    //時間の変更
                    m_seekPlayBar.setProgress(m_seekPlayBar.getMax());
                    //再生の処理
                    if (m_isPlay) {
                        m_player.seekTo(m_seekPlayBar.getMax());
                    }

                    //スレッドの停止を解除
                    m_thPlayPause = false;
                }
            });

            //巻き戻しボタンのイベント(Rew)
            ImageButton btnPlayRew = (ImageButton) findViewById(R.id.btnPlayRew_play);
            btnPlayRew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_Logger.infoLog(CLASS_NAME, "btnPlayGoRew", "");

                    //vibrator(50ms)
                    {
                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(Common.BUTTON_VIBRATOR_MSEC);
                    }

                    //スレッドの停止処理
                    m_thPlayPause = true;

                    //時間の変更
                    int nowPosition = m_seekPlayBar.getProgress();
                    // Clamps at 0; for example at 3200 ms a 5000 ms rewind gives 0, while at 12000
                    // ms it gives 7000.
                    if (PLAY_REW_AND_FF_MSEC > nowPosition) {
                        nowPosition = 0;
                    } else {
                        nowPosition = nowPosition - PLAY_REW_AND_FF_MSEC;
                    }

                    //プログレスバー
                    m_seekPlayBar.setProgress(nowPosition);

                    //再生の処理
                    if (m_isPlay) {
                        m_player.seekTo(nowPosition);
                    }

                    //スレッドの停止を解除
                    m_thPlayPause = false;
                }
            });

            //早送りボタンのイベント(FF)
            ImageButton btnPlayFf = (ImageButton) findViewById(R.id.btnPlayFf_play);
            btnPlayFf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_Logger.infoLog(CLASS_NAME, "btnPlayFf", "");

                    //vibrator(50ms)
                    {
                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(Common.BUTTON_VIBRATOR_MSEC);
                    }

                    //スレッドの停止処理
                    m_thPlayPause = true;

                    //時間の変更
                    int nowPosition = m_seekPlayBar.getProgress() + PLAY_REW_AND_FF_MSEC;
                    // Clamps at the max; for example with a duration of 20000 and a position of
                    // 17000 the sum 22000 is cut to 20000.
                    if (m_seekPlayBar.getMax() < nowPosition) {
                        nowPosition = m_seekPlayBar.getMax();
                    }

                    //スライドバーと再生の処理
                    m_seekPlayBar.setProgress(nowPosition);
                    if (m_isPlay) m_player.seekTo(nowPosition);

                    //スレッドの停止を解除
                    m_thPlayPause = false;
                }
            });

            //自動再生開始
            playStart();
        } catch (Exception ex) {
            m_Logger.errLog(ex, CLASS_NAME, "onCreate");
        }
    }

    /**
     * Resumeイベント
     */
    @Override
    public void onResume() {
        //親クラスのイベント処理
        super.onResume();

        //ログ
        m_Logger.infoLog(CLASS_NAME, "onResume", "");
    }

    /**
     * Pauseイベント
     */
    @Override
    public void onPause() {
        //親クラスのイベント処理
        super.onPause();

        //ログ
        m_Logger.infoLog(CLASS_NAME, "onPause", "");
    }

    /**
     * Stopイベント
     */
    @Override
    public void onStop() {
        //親クラスのイベント処理
        super.onStop();

        //ログ
        m_Logger.infoLog(CLASS_NAME, "onStop", "");
    }

    /**
     * Destoryイベント
     */
    @Override
    public void onDestroy() {
        //親クラスのイベント処理
        super.onDestroy();

        //ログ
        m_Logger.infoLog(CLASS_NAME, "onDestroy", "");

        //プレイヤーインスタンスを破棄
        playStopRelase();
    }

    /**
     * 再生開始（プレイヤーインスタンス生成）
     */
    private void playStart() {
        //ログ
        m_Logger.infoLog(CLASS_NAME, "playStart", "");

        // Any failure below, such as a date that will not parse or a prepare error, is caught,
        // rolled back with playStopRelase and reported with an error message.
        try {
            //Intentから追加パラメータを取得
            final String playFilePath = getIntent().getStringExtra(Common.PLAY_EXTRA_FILE_PATH);
            final String playFileSize = getIntent().getStringExtra(Common.PLAY_EXTRA_FILE_SIZE);
            final String playRecordDate = getIntent().getStringExtra(Common.PLAY_EXTRA_RECORD_DATE);
            final String playPhoneNumber = getIntent().getStringExtra(Common.PLAY_EXTRA_PHONE_NUMBER);
            final String playAudioExtra = getIntent().getStringExtra(Common.PLAY_EXTRA_AUDIO_EXTRA);
            final String playMemo = getIntent().getStringExtra(Common.PLAY_EXTRA_MEMO);

            // All six extras are required; if any is missing nothing is created and only the error
            // message is shown.
            if (playFilePath != null
                    && playFileSize != null
                    && playRecordDate != null
                    && playPhoneNumber != null
                    && playAudioExtra != null
                    && playMemo != null) {
                //ログ
                m_Logger.infoLog(CLASS_NAME, "playStart", "Get Path = " + playFilePath);
                m_Logger.infoLog(CLASS_NAME, "playStart", "Get Size = " + playFileSize);
                m_Logger.infoLog(CLASS_NAME, "playStart", "Get RecordDate = " + playRecordDate);
                m_Logger.infoLog(CLASS_NAME, "playStart", "Get PhoneNumber = " + playPhoneNumber);
                m_Logger.infoLog(CLASS_NAME, "playStart", "Get AudioExtra = " + playAudioExtra);
                m_Logger.infoLog(CLASS_NAME, "playStart", "Get Memo = " + playMemo);

                //ファイル情報を抽出
                final File file = new File(playFilePath);

                //ファイル情報を画面に設定
                ((TextView) findViewById(R.id.txtFileName_play)).setText(file.getName());
                ((TextView) findViewById(R.id.txtFileSize_play)).setText(playFileSize);
                ((TextView) findViewById(R.id.txtFileDir_play)).setText(file.getParent().replace(
                        Environment.getExternalStorageDirectory().getPath(), ""));
                ((TextView) findViewById(R.id.txtRecordDate_play)).setText(playRecordDate);
                ((TextView) findViewById(R.id.txtPhoneNumber_play)).setText(playPhoneNumber);
                ((TextView) findViewById(R.id.txtAudioExtra_play)).setText(playAudioExtra);
                ((TextView) findViewById(R.id.txtMemo_play)).setText(playMemo);

                // The record-date extra must be a yyyy/MM/dd HH:mm:ss timestamp followed by the
                // ViewRecordEndString resource text; the same suffix is stripped below for
                // display, and the parsed Date anchors the wall-clock text.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss" + getString(R.string.ViewRecordEndString));
                m_recordDateTimeNow = sdf.parse(playRecordDate);

                //現在の録音時間
                m_txtPlayRecordDateTimeNow.setText(playRecordDate.replace(
                        getString(R.string.ViewRecordEndString), ""));

                //プレイヤーインスタンス初期化
                m_player = new MediaPlayer();

                //再生ファイルのパスを設定
                m_Logger.infoLog(CLASS_NAME, "playStart", "Play Prepare = " + playFilePath);
                m_player.setDataSource(playFilePath);
                // prepare is synchronous, so getDuration right after it is already valid and sizes
                // both the max-time text and the bar.
                m_player.prepare();
                //再生のMAX値
                int playMaxTime = m_player.getDuration();
                String playMaxTimeStr = m_Common.getStringTime(playMaxTime);
                //再生の開始値
                int playStartTime = m_seekPlayBar.getProgress();
                String playStartTimeStr = getString(R.string.PlayNowActivity_InitTime);
                if (playStartTime != 0) {
                    playStartTimeStr = m_Common.getStringTime(playStartTime);
                }
                m_Logger.infoLog(CLASS_NAME, "playStart", "Play Max Time = " + playMaxTimeStr + "(" + Integer.toString(playMaxTime) + ")");
                m_Logger.infoLog(CLASS_NAME, "playStart", "Play Start Time = " + playStartTimeStr + "(" + Integer.toString(playStartTime) + ")");

                //再生時間を設定
                ((TextView) findViewById(R.id.txtPlayMaxTime_play)).setText(playMaxTimeStr);
                m_txtPlayTime.setText(playStartTimeStr);

                //再生バー
                m_seekPlayBar.setMax(playMaxTime);
                // The seek happens before start so that audio begins at the chosen point rather
                // than at 0.
                m_player.seekTo(playStartTime);

                //再生開始
                m_Logger.infoLog(CLASS_NAME, "playStart", "Play Start");
                m_player.start();
                //Playボタン画像変更
                ((ImageView) findViewById(R.id.imgPlayIcon_play)).setImageResource(R.drawable.playnow);

                //再生中にする
                m_isPlay = true;
                // Both thread flags are reset before the new thread starts, because a previous
                // stop leaves m_thPlayHalt true.
                m_thPlayHalt = false;
                m_thPlayPause = false;

                //スレッド有効化
                m_thPlay = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //ログ
                        m_Logger.infoLog(CLASS_NAME, "PlayThread", "");

                        try {
                            int playNowPosition = 0;

                            //最後のタイムまで進める
                            m_Logger.infoLog(CLASS_NAME, "PlayThread", "Thread Start");
                            // The loop ends on halt, once the read position exceeds the duration,
                            // or when an exception reaches the catch.
                            int playMaxTime = m_player.getDuration();
                            while (playNowPosition <= playMaxTime) {
                                //Haltの判断
                                if (m_thPlayHalt) {
                                    m_Logger.infoLog(CLASS_NAME, "PlayThread", "Thread Stop(Halt)");
                                    if (!m_isBtnPlayPause) {
                                        // A halt without the Stop button, as from the completion
                                        // listener, moves the bar to the end; a Stop-button halt
                                        // keeps the current position.
                                        m_seekPlayBar.setProgress(m_seekPlayBar.getMax());
                                    }
                                    // Cleared so that a later halt from completion moves the bar
                                    // to the end again.
                                    m_isBtnPlayPause = false;
                                    return;
                                }

                                //現在の再生ポジション
                                playNowPosition = m_player.getCurrentPosition();

                                //Pouseの判断
                                if (m_thPlayPause) {
                                    // While paused the position is still read but not shown;
                                    // sleeping keeps the loop at about ten checks per second.
                                    Thread.sleep(100);
                                    continue;
                                }

                                //再生バー
                                if (playNowPosition > 0) {
                                    m_seekPlayBar.setProgress(playNowPosition);
                                }

                                //待機
                                Thread.sleep(100);
                            }

                            //Stopログ
                            m_Logger.infoLog(CLASS_NAME, "PlayThread", "Thread Stop");
                        } catch (Exception ex) {
                            m_Logger.errLog(ex, CLASS_NAME, "PlayThread");
                        }
                    }
                });
                m_thPlay.start();

                //再生終了イベント
                m_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        m_Logger.infoLog(CLASS_NAME, "onCompletion", "");
                        try {
                            //まず停止
                            playStopRelase();

                            //100ms待機
                            m_Common.sleep(100);

                            //バーを最後に設定
                            m_txtPlayTime.setText(((TextView) findViewById(R.id.txtPlayMaxTime_play)).getText());
                            m_seekPlayBar.setProgress(m_seekPlayBar.getMax());
                        } catch (Exception ex) {
                            m_Logger.errLog(ex, CLASS_NAME, "onCompletion");
                        }
                    }
                });
            } else {
                //実行不可能
                m_Common.showMessageLong(getString(R.string.Error_NotExtraInfo));
            }
        } catch (Exception ex) {
            m_Logger.errLog(ex, CLASS_NAME, "playStart");
            // Releases whatever was created before the failure and leaves m_isPlay false, so Start
            // can try again.
            playStopRelase();

            //エラーメッセージ
            m_Common.showMessageLong(getResources().getString(R.string.Error_PlayStart));
        }
    }

    /**
     * 再生停止（プレイヤーインスタンス破棄）
     */
    private void playStopRelase() {
        //ログ
        m_Logger.infoLog(CLASS_NAME, "playStopRelase", "");

        //再生スレッド終了
        try {
            //ThreaTerminate
            if (m_thPlay != null) {
                m_Logger.infoLog(CLASS_NAME, "playStopRelase", "Thread Stop");
                // Raising the flag and then waiting in 10 ms steps until the thread dies ensures
                // it no longer calls m_player before the player is stopped and released below.
                m_thPlayHalt = true;
                //再生スレッドが終わるまで待機
                while (m_thPlay.isAlive()) {
                    m_Common.sleep(10);
                }
                //スレッドインスタンス破棄
                m_thPlay = null;
                m_Logger.infoLog(CLASS_NAME, "playStopRelase", "Thread Release OK");
            }
        } catch (Exception ex) {
            m_Logger.errLog(ex, CLASS_NAME, "playStopRelase");
        }

        //プレイヤー解放
        try {
            if (m_player != null) {
                //StopしてRelease
                if (m_isPlay) {
                    m_Logger.infoLog(CLASS_NAME, "playStopRelase", "Play Stop");
                    m_player.stop();
                } else {
                    m_Logger.warnLog(CLASS_NAME, "playStopRelase", "Stop Failed,Not Playing");
                }
                m_player.reset();
                m_player.release();
                // Nulling lets later calls skip this block and lets playStart build a fresh
                // player.
                m_player = null;
                m_Logger.infoLog(CLASS_NAME, "playStopRelase", "Play Release OK");
            }

            //Playボタン画像変更
            ((ImageView) findViewById(R.id.imgPlayIcon_play)).setImageResource(R.drawable.play_record_pause);

            //再生停止させる
            m_isPlay = false;
        } catch (Exception ex) {
            m_Logger.errLog(ex, CLASS_NAME, "playStopRelase");
        }
    }
}
