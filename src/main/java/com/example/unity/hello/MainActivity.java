/*
 * An activity that runs a market license check through ALMLClient when it is created, and that
 * shows native alert dialogs on behalf of the Unity scene. onCreate decodes the embedded RSA
 * public key, binds the client, starts authorizeLicense and records a status code in m_return for
 * GetError to return. The license result arrives in mAlmlCallback, which updates m_return and
 * calls showAlertDialog. showAlertDialog packs its arguments into an AlertVO and posts it to
 * mHandler, which builds the dialog. Each button click reports back to Unity through
 * UnitySendMessage, and one button starts another license check.
 */
package com.example.unity.hello;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kddi.market.alml.lib.ALMLClient;
import com.kddi.market.alml.util.Base64;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

/**
 * Extends UnityPlayerActivity, so the Unity player lifecycle runs through the super calls while
 * this class adds the license and dialog features.
 */
public class MainActivity extends UnityPlayerActivity {

	private final Handler handler = new Handler();

	/**
	 * mHandler overwrites these fields with the values of the message it is handling. The click
	 * listeners read ClassName and MethodName only when a button is pressed, so they hold the
	 * target of the most recently handled dialog.
	 */
	public String ButtonName1;
	public String ButtonName2;
	public String ButtonName3;
	public String ClassName;
	public String MethodName;

	private WebView m_viewHelp = null;
	private LinearLayout m_lytHelp = null;
	private boolean m_bShowHelp = false;
	private final String m_strHelpUrl = "file:///android_asset/help/index.htm";
	private final String m_strOtherUrl = "http://www.studio.example/ausmart/link/";
	private TextView m_txtTitle = null;

	/**
	 * Static reference to the activity, replaced each time onCreate runs.
	 */
	public static UnityPlayerActivity Instance;

	// ****共通鍵****
	// マーケットチェックの際に利用するSEED
	private static final String SEED = "YOUR_ALML_SEED";

	/** 公開鍵 */
	private static final String ALML_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHBVA7m66ak/M9xGoG21pl4RMYCFO8DsuJAJp4gOHlZ+YIgEkNkYTb+r+llDUD1jjizWq1OLTYaQ1Yj04tQ71neQ1wdwvduSP+CJDPjtSpwJFtCxcQSleXMdMB5BJHeVtjtUnBYmKE34bP35NVEgs5LAFAIO9s6iuV/i7qkM+zTwIDAQAB";

	/**
	 * ALML_PUBLIC_KEYをBase64でデコードして生成した公開鍵
	 */
	private PublicKey mPublicKey;

	/**
	 * Passed unchanged as the cache-time argument of every authorizeLicense call.
	 */
	private static final long CACHE_TIME = 86400;
	byte[] decodePublicKey;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before the key decode, so Instance is assigned even if the method returns early from
		// the catch block.
		Instance = this;

		// マーケットチェックを実装する場合は以下の処理を実装してください。
		try {
			//Base64クラスを使う場合はcom.kddi.market.alml.util.Base64クラスをインポートしてください
			decodePublicKey = Base64.decode(ALML_PUBLIC_KEY, 2);
			// The decoded bytes are read as an X.509 SubjectPublicKeyInfo structure for an RSA
			// key. If the algorithm or the key format is rejected, the catch returns before any
			// binding, and m_return keeps its default of 0.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			EncodedKeySpec keySpec = new X509EncodedKeySpec(decodePublicKey);
			this.mPublicKey = keyFactory.generatePublic(keySpec);
		} catch (NoSuchAlgorithmException |InvalidKeySpecException nsae) {
			return;
		} 
		
		// マーケットとのライセンスチェックを実行する
        mAlmlClient.unbind();
        int result = mAlmlClient.bind(this);
        m_return = 0;
        // A bind result of 0 starts the asynchronous check. -1, -2 and any other value set
        // m_return to 1, 2 and 3, with no callback. For example, bind returning -2 leaves m_return
        // at 2.
        if (result == 0) {
            mAlmlClient.authorizeLicense(getPackageName(), mAlmlCallback,
                    CACHE_TIME, SEED);
        } else if (-1 == result){
        	m_return = 1;
        } else if (-2 == result){
        	m_return = 2;
        } else {
        	m_return = 3;
        }
        // The client is unbound right after authorizeLicense returns, whatever the outcome of the
        // bind.
        mAlmlClient.unbind();
	}

	// マーケットとのライセンスチェックを実行する（もう一度やりたい場合）
	public void bind_test() {
		// Repeats the bind-and-authorize sequence of onCreate, but bind failures map to 11, 12 and
		// 13, so GetError can tell them apart from the startup codes 1 to 3. Its log lines label
		// -1 and -2 as a missing market app and a permission error. It is called again from the
		// "yes" button of the retry dialog.
		Log.d("======= " + "Start_bind_test" + " =======", "for Java");
        mAlmlClient.unbind();
        int result = mAlmlClient.bind(this);
        m_return = 0;
        if (result == 0) {
        	Log.d(" ...OK!", "for Java");
            mAlmlClient.authorizeLicense(getPackageName(), mAlmlCallback, CACHE_TIME, "YOUR_ALML_SEED");
        } else if (-1 == result){
        	Log.d(" ...ALML_MARKET_APP_NOTHING", "for Java");
        	m_return = 11;
        } else if (-2 == result){
        	Log.d(" ...ALML_PERMISSION_ERROR", "for Java");
        	m_return = 12;
        } else {
        	Log.d(" ...ALML_OTHER_ERROR", "for Java");
        	m_return = 13;
        }
        mAlmlClient.unbind();
		Log.d("======= " + "Finish_bind_test" + " =======", "for Java");
	}

	/**
	 * Returns the last code written by onCreate, bind_test or the callback. Because the callback
	 * writes later, a successful bind's 0 is replaced by 100, 2 or -1 once the result arrives.
	 */
	public int GetError() {
		return m_return;
	}
	public void Unbind() {
		mAlmlClient.unbind();
	}

	// 定数定義
	final int IDM_BIND_APP_NOTHING = 0;
	final int IDM_BIND_APP_ERROR = 1;
	final int IDM_AU_CONNECT_ERROR = 2;
	final int IDM_AU_SERVER_ERROR = 3;
	final int IDM_AU_SERVER_MAINTENANCE = 4;
	final int IDM_AU_AUTH_ERROR = 5;
	final int IDM_AU_UPDATING = 6;
	final int IDM_AU_NEED_VERSIONUP = 7;
	final int IDM_AU_ILLEGAL_ACCESS = 8;
	final int IDM_AU_CAPTCA = 9;
	final int IDM_KEY_ERROR = 10;
	final int IDM_ILLEGAL_USER = 11;
	final int IDM_AU_NO_BU_APPLI = 12;
	final int IDM_AU_BU_NOT_JOINED = 13;
	final int IDM_AU_BU_STATUS_ERROR = 14;
	final int IDM_ERR_DECODE_1 = 100;
	final int IDM_ERR_DECODE_2 = 101;
	final int IDM_ERR_INVALID_KEY = 102;
	final int IDM_ERR_CIPHER_1 = 103;
	final int IDM_ERR_CIPHER_2 = 104;
    /**
     * Written from the bind paths and from mAlmlCallback, and read only by GetError.
     */
    int m_return;	// リターン値

    // bindが成功しているか
	boolean m_bBind = false;


	/**
	 * Opens a fixed login page in whatever app handles ACTION_VIEW for that URI.
	 */
	public void OpenBrowser() {
		Uri uri = Uri.parse("https://integration.auone.jp/login/CMN2101E00.do?targeturl=http://auone.jp/");
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}

	/**
	 * au one market 連携 ライセンス認証 　[共通]
	 * 
	 */
	public ALMLClient mAlmlClient = new ALMLClient(); // ★[共通]

	/**
	 * Receives the outcome of authorizeLicense. A result of 0 means a normal response, and any
	 * other value is an error code that chooses the dialog.
	 */
	private ALMLClient.IALMLClientCallback mAlmlCallback = new ALMLClient.IALMLClientCallback() {
		/*
		 * 　note:
		 * レスポンスごとの条件分岐等の処理はあくまで一例ね。 ワンソフト対応のアプリなら条件処理必要だよ。 マスパア・非マスパア
		 * で挙動が変わること忘れずに
		 */
		public void onAuthorizeLicenseResult(int result, String license,
				String strResult, Map<String, Object> map) {
			Log.d("======= " + "Start　CallBack" + " =======", "for Java");
			if (result == 0) {// レスポンス正常の場合
				
				// Holds 100 unless the status below is 1, which changes it to 2. Status values not
				// listed in the switch leave 100 and show no dialog.
				m_return = 100;

				// map：マスパア情報取得（正常時のみ）
				int nStatus = (Integer) map.get("apassStatus");
				// The map entry is unboxed from Integer to int. The values -1, 0 and 2 each show a
				// one-button type 1 dialog whose OK sends "END" to GUI Text.
				switch (nStatus) {
				case -1:
					showAlertDialog("au one Market Message",
							"予期しないエラーが発生しました。OKボタンを押下後、再度アプリケーションを起動してください。", 1,
							"OK", "", "", "GUI Text", "GetBtnMessage");
					break;
				case 2:
					showAlertDialog("au one Market Message",
							"auスマートパスが未契約です", 1, "OK", "", "", "GUI Text",
							"GetBtnMessage");
					break;
				case 0:
					showAlertDialog("au one Market Message",
							"このアプリはauスマートパスアプリではありません。", 1, "OK",
							"", "", "GUI Text", "GetBtnMessage");
					break;
				case 1:
					m_return = 2;
					// ***** auスマートパス契約（正常） *****
					break;
				}

			} else {
				// Every error response sets m_return to -1 before the dialog is chosen. Codes
				// missing from the switch, such as -10, show nothing.
				m_return = -1;
				Log.d("======= " + "*" + result + "*" + " =======", "for Java");
				switch (result) {
				// Only this code uses a type 2 dialog. Its "yes" sends "1" and runs bind_test
				// again, and its "no" sends "END".
				case -1:// 認証のための通信エラー
					showAlertDialog("au one Market Message_-1",
							"認証のための通信が正常に行われませんでした。認証の通信を再実行しますか？いいえを押すとアプリを終了します。",
							2, "はい", "いいえ", "", "GUI Text", "GetBtnMessage");
					break;
				case -2:// サーバエラー
					showAlertDialog("au one Market Message_-2",
							"au one Marketサーバでエラーが発生している為、利用できません。", 1,
							"OK", "", "", "GUI Text", "GetBtnMessage");
					break;
				case -3:// メンテナンス
					showAlertDialog("au one Market Message_-2",
							"au one Marketサーバがメンテナンス中の為、利用が出来ません。", 1,
							"OK", "", "", "GUI Text", "GetBtnMessage");
					break;
				case -4:// 認証エラー
					showAlertDialog("au one Market Message_-2",
							"登録されているau one-ID/PWでの認証ができませんでした。", 1, "OK",
							"", "", "GUI Text", "GetBtnMessage");
					break;
				case -5:// バージョンアップ実施中
					showAlertDialog("au one Market Message_-2",
							"au one Marketアプリケーションのバージョンアップを実施中の為、利用できません。", 1,
							"OK", "", "", "GUI Text", "GetBtnMessage");
					break;
				// The only error sent straight to Unity with no dialog. The log line prints the
				// ClassName and MethodName fields, which still hold the target of the last handled
				// dialog.
				case -6:
					// ダイアログを出さずに終了を通知する
					UnityPlayer.UnitySendMessage("GUI Text", "GetBtnMessage", "END");
					Log.d("======= " + ClassName + ":" + MethodName + " =======", "for Java");
					break;
				case -7:
					showAlertDialog("au one Market Message_-2",
							"予期しないエラーが発生しました。OKボタンを押下後、再度アプリケーションを起動してください。", 1,
							"OK", "", "", "GUI Text", "GetBtnMessage");
					break;
				case -8:
					showAlertDialog("au one Market Message_-2",
							"予期しないエラーが発生しました。OKボタンを押下後、再度アプリケーションを起動してください。", 1,
							"OK", "", "", "GUI Text", "GetBtnMessage");
					break;
				// Type 5 gives the web/cancel dialog, which replies "WEB" or "END".
				case -9:// パスワードロック中
					showAlertDialog("au one Market Message_-2",
							"繰り返しのユーザ認証エラーによるパスワードロック中の為、利用できません。au one-ID,PWの認証をWebページから実施してください。",
							5, "Webへ", "キャンセル", "", "GUI Text", "GetBtnMessage");
					break;
				case -99:
					showAlertDialog("au one Market Message_-2",
							"予期しないエラーが発生しました。OKボタンを押下後、再度アプリケーションを起動してください。", 1,
							"OK", "", "", "GUI Text", "GetBtnMessage");
					break;
				case -98:
					showAlertDialog("au one Market Message_-2",
							"予期しないエラーが発生しました。OKボタンを押下後、再度アプリケーションを起動してください。", 1,
							"OK", "", "", "GUI Text", "GetBtnMessage");
					break;
				}
			}
			Log.d("======= " + "Finish　CallBack" + " =======", "for Java");
		}
	};

	void killProcess() {
		// Unbinds first, so the market connection is released before the process is killed.
		Unbind();
		// Process を強制終了させる
		android.os.Process.killProcess(android.os.Process.myPid());

		// ガベージコレクション（ゴミ集め）
		Runtime.getRuntime().gc();
		System.gc();
	}

	// Type 1〜5 はそれぞれのダイアログ種別、それ以外は Type 0 (Default) として表示する
	public void showAlertDialog(String title, String message, int Type,
			String ButtonName1, String ButtonName2, String ButtonName3,
			String ClassName, String MethodName) {
		Log.d(ClassName, "for Java");
		Log.d(MethodName, "for Java");
		// Starting from type 0 means any Type other than 1 to 5 falls back to the default dialog.
		// For example, Type 7 posts what = 0.
		Message msg = mHandler.obtainMessage(SHOW_ALERT_DIALOG_0);
		if (Type == SHOW_ALERT_DIALOG_1)
			msg = mHandler.obtainMessage(SHOW_ALERT_DIALOG_1);
		if (Type == SHOW_ALERT_DIALOG_2)
			msg = mHandler.obtainMessage(SHOW_ALERT_DIALOG_2);
		if (Type == SHOW_ALERT_DIALOG_3)
			msg = mHandler.obtainMessage(SHOW_ALERT_DIALOG_3);
		if (Type == SHOW_ALERT_DIALOG_END)
			msg = mHandler.obtainMessage(SHOW_ALERT_DIALOG_END);
		if (Type == SHOW_ALERT_DIALOG_CAPTCHA)
			msg = mHandler.obtainMessage(SHOW_ALERT_DIALOG_CAPTCHA);
		// The AlertVO keeps the original Type, but the handler switches on msg.what.
		msg.obj = new AlertVO(title, message, Type, ButtonName1, ButtonName2,
				ButtonName3, ClassName, MethodName);
		mHandler.sendMessage(msg);
	}

	/**
	 * Carries every showAlertDialog argument in a single Message.obj, so the handler receives them
	 * together.
	 */
	class AlertVO {
		String title;
		String message;
		int Type;
		String ButtonName1;
		String ButtonName2;
		String ButtonName3;
		String ClassName;
		String MethodName;

		private AlertVO(String title, String message, int Type,
				String ButtonName1, String ButtonName2, String ButtonName3,
				String ClassName, String MethodName) {
			this.title = title;
			this.message = message;
			this.Type = Type;
			this.ButtonName1 = ButtonName1;
			this.ButtonName2 = ButtonName2;
			this.ButtonName3 = ButtonName3;
			this.ClassName = ClassName;
			this.MethodName = MethodName;
		}
	}

	/**
	 * A Handler built with the no-argument constructor uses the looper of the thread that creates
	 * the activity. Dialogs are therefore built there, whichever thread calls showAlertDialog.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Relies on every message carrying an AlertVO, which is true for messages posted by
			// showAlertDialog.
			AlertVO vo = (AlertVO) msg.obj;
			ButtonName1 = vo.ButtonName1;
			ButtonName2 = vo.ButtonName2;
			ButtonName3 = vo.ButtonName3;
			ClassName = vo.ClassName;
			MethodName = vo.MethodName;
			// No case handles type 3, so both 3 and 0 reach default and get three buttons that
			// reply "1", "2" and "3".
			switch (msg.what) {
			case SHOW_ALERT_DIALOG_1:// ok退出
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(vo.title)
						.setMessage(vo.message)
						.setPositiveButton(vo.ButtonName1,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										UnityPlayer.UnitySendMessage(ClassName,
												MethodName, "END");
									}
								}).create().show();
				break;
			case SHOW_ALERT_DIALOG_2:// はい いいえ cancel
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(vo.title)
						.setMessage(vo.message)
						.setPositiveButton(vo.ButtonName1,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										UnityPlayer.UnitySendMessage(ClassName,
												MethodName, "1");
										// 再度認証を行う
										bind_test();
									}
								})
						.setNegativeButton(vo.ButtonName2,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										UnityPlayer.UnitySendMessage(ClassName,
												MethodName, "END");
									}
								}).create().show();
				break;
			case SHOW_ALERT_DIALOG_END://自定义
				Log.d("***** END Window *****", "for Java");
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(vo.title)
						.setMessage(vo.message)
						.setPositiveButton(vo.ButtonName1,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										UnityPlayer.UnitySendMessage(ClassName,
												MethodName, "1");
									}
								})
						.setNegativeButton(vo.ButtonName2,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										UnityPlayer.UnitySendMessage(ClassName,
												MethodName, "2");
									}
								}).create().show();
				break;
			case SHOW_ALERT_DIALOG_CAPTCHA:// Web去 Cancel
				Log.d("***** Captcha Window *****", "for Java");
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(vo.title)
						.setMessage(vo.message)
						.setPositiveButton(vo.ButtonName1,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										UnityPlayer.UnitySendMessage(ClassName,
												MethodName, "WEB");
									}
								})
						.setNegativeButton(vo.ButtonName2,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										UnityPlayer.UnitySendMessage(ClassName,
												MethodName, "END");
									}
								}).create().show();
				break;
			default:// 默认类型
				Log.d("+++++ Make default Window +++++", "for Java");
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(vo.title)
						.setMessage(vo.message)
						.setPositiveButton(vo.ButtonName1,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										UnityPlayer.UnitySendMessage(ClassName,
												MethodName, "1");
									}
								})
						.setNeutralButton(vo.ButtonName2,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										UnityPlayer.UnitySendMessage(ClassName,
												MethodName, "2");
									}
								})
						.setNegativeButton(vo.ButtonName3,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										UnityPlayer.UnitySendMessage(ClassName,
												MethodName, "3");
									}
								}).create().show();
				break;
			}

		}

	};

	/**
	 * Opens any given string as an ACTION_VIEW URI and returns 1 whenever startActivity returns
	 * normally.
	 */
	public int WebView(String uri_str) {
		Uri uri = Uri.parse(uri_str);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
		return 1;
	}

	/**
	 * Values accepted as the Type argument of showAlertDialog, which also become Message.what for
	 * mHandler.
	 */
	public static final int SHOW_ALERT_DIALOG_0 = 0; // Default
	public static final int SHOW_ALERT_DIALOG_1 = 1; // OK
	public static final int SHOW_ALERT_DIALOG_2 = 2; // OK/Cancel
	public static final int SHOW_ALERT_DIALOG_3 = 3; // ０１/０２ /０３
	public static final int SHOW_ALERT_DIALOG_END = 4; // Yes/NO
	public static final int SHOW_ALERT_DIALOG_CAPTCHA = 5; // Web/Cancel

}
