/*
 * Shared app configuration: resource ids exposed as constants, backend URLs built from one host
 * value, the consent text, and mutable static flags that several classes read and write.
 * WebViewActivity clears isMainActivityViewingStatus on resume, ImgUploadActivity sets
 * sNeedToWebpageReload after a successful upload, and PermissionGrantedRunnable branches on
 * login_type. isTablet reads the screen size class from the current configuration.
 */
package x9;

import android.content.Context;
import android.content.res.Configuration;

import java.util.ArrayList;

import s3.app.R;

public class ServerConfig {

	public static final int R_style = R.style.AppTheme;
	public static final int R_activity_main = R.layout.activity_main;
	public static final int R_activity_webview = R.layout.activity_webview;
	public static final int R_splash = R.layout.splash;
	public static final int R_agreement_pos_ask_dlg = R.layout.agreement_pos_ask_dlg;
	public static final int R_app_main_statusbar_color = R.color.app_main_statusbar_color;
	public static final int R_webkitmain = R.id.webkitmain;
	public static final int R_webview = R.id.webview;
	public static final int R_swipeContainer2 = R.id.swipeContainer2;
	public static final int R_loginhview = R.id.loginhview;
	public static final int R_loginskip = R.id.loginskip;
	public static final int R_kakao_login_button = R.id.kakao_login_button;
	public static final int R_iap_button = R.id.iap_button;
	public static final int R_posCheckBox = R.id.posCheckBox;
	public static final int R_pnumCheckBox = R.id.pnumCheckBox;
	public static final int R_p14CheckBox = R.id.p14CheckBox;
	public static final int R_agreementYes = R.id.agreementYes;
	public static final int R_agreementNo = R.id.agreementNo;
	public static final int R_agreementTextView = R.id.agreementTextView;
	public static final int R_kakao_scheme = R.string.kakao_scheme;
	public static final int R_default_notification_channel_id = R.string.default_notification_channel_id;

	// The backend's host (host:port); the remote.host setting points it at another server.
	public static final String REMOTE_HOST = System.getProperty("remote.host", "localhost:18080");
	public static final String REMOTE_HOME_URL = "http://" + REMOTE_HOST + "/";
	public static final String REMOTE_AGREEMENT = "http://" + REMOTE_HOST + "/agreement";
	public static final String REMOTE_URL = "http://" + REMOTE_HOST + "/remote";
	/**
	 * Holds REMOTE_HOST as its only entry.
	 */
	public static final String[] REMOTE_FAMILY_HOSTS = { REMOTE_HOST };
	public static final String REMOTE_CLASS_NAME = "AppRemote";

	/**
	 * Contains HTML tags and a link to REMOTE_AGREEMENT, so it displays as intended only through
	 * an HTML-aware renderer.
	 */
	public static final String agreement_desc = "서비스 이용을 위해 아래 항목에 동의해 주세요.<br>"
			+ "<b>위치기반 서비스</b>: 주변 정보를 보여 드리기 위해 현재 위치를 사용합니다.<br>"
			+ "<b>전화번호 수집</b>: 회원 확인을 위해 전화번호를 암호화하여 보관합니다.<br>"
			+ "<b>만 14세 이상</b>: 만 14세 미만은 가입할 수 없습니다.<br>"
			+ "<a href=\"" + REMOTE_AGREEMENT + "\">약관 전문 보기</a>";

	/**
	 * Value 1 makes PermissionGrantedRunnable fetch the user info before init; any other value
	 * goes straight to InitRunnable.
	 */
	public static int login_type = 1;
	public static boolean use_app_splash = true;
	public static final boolean USE_IAP = true;
	public static boolean isMainActivityViewingStatus = true;
	/**
	 * Set to true by ImgUploadActivity after a successful upload.
	 */
	public static boolean sNeedToWebpageReload = false;
	public static boolean sAgreementFlag = false;
	public static String APP_VERSION = "";
	/**
	 * Null until purchases are recorded; the tests expect it to hold purchased product ids.
	 */
	public static ArrayList<String> purchase_list = null;

	public static boolean isTablet(Context context) {
		// Masks out the size bits: LARGE (3) and XLARGE (4) are at least LARGE and count as
		// tablets, while NORMAL (2) does not.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
