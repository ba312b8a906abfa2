/*
 * Gives the game side static access to the hosting Android activity. Through it the game gets
 * store and developer-site dialogs, a quit confirmation, an invitation-code dialog, URL and
 * settings intents, locale and package checks, and install-referrer handling. init must be called
 * first with a StartActivity, because most methods use the activity it stores, and setConfig must
 * come before the config-backed accessors. Dialogs are built inside runOnUiThread, and static
 * flags stop the quit and invitation dialogs from opening twice. The referrer path parses the
 * install referrer, passes a promotion code to Unity, and for codes 4000 to 4999 may open an
 * affiliate browser once.
 */
package jp.valdefen.slingshot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import jp.valdefen.util.TrackingUUID;

public class AppHelper {
	
	/**
	 * Set only by init; any method that touches it before init throws a NullPointerException.
	 */
	public static StartActivity activity;
	private static String version;
	public static int soundResume;
	/**
	 * Set only through setConfig; getScreenLockMode, isAdsRemoved and getApplicationBootTime read
	 * it.
	 */
	private static Config config;
	private static Handler handler;
	private static boolean shopMode = false;
	public static boolean isQuitDialogOpened = false;
	public static boolean isBootBrowserNow;

	
	public static void init(Activity ac) {
		
		// The cast means init must receive a StartActivity, or it throws ClassCastException.
		activity = (StartActivity) ac;

		version = "";

		try {
			// If the lookup fails, the exception is swallowed and version stays empty.
			version = ac.getPackageManager().getPackageInfo(ac.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		
		// The Handler binds to the looper of the thread calling init, so init has to run on a
		// thread that has one, such as the UI thread.
		handler = new Handler();
	}
	
	public static void setShopMode(boolean flag) {
		
		shopMode = flag;
	}
	
	public static boolean getShopMode() {
		
		return shopMode;
	}
	
	public static void setConfig(Config newConfig) {
		config = newConfig;
	}
	
	public static void unloackOrientation() {
		// Hands orientation back to the system instead of any fixed orientation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	public static void goReview() {
		
		// The dialog is built on the UI thread because callers, such as the game engine, may call
		// from other threads.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
				alertBuilder.setTitle(activity.getString(R.string.dialog_title_review));
				alertBuilder.setMessage(activity.getString(R.string.dialog_message_review));
				alertBuilder.setPositiveButton(activity.getString(R.string.dialog_button_review), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+activity.getPackageName()));
						activity.startActivity(browserIntent);
						// Tracked only after the store page is launched from the positive button,
						// not when the dialog opens.
						AnalyticsHelper.trackPageView("/special_review");
					}
				}); 
				alertBuilder.setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						Log.i(null,"Cancel");
					}
				});
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
				
			}
		});
	}

	//■マーケットへの転送用関数
	public static void goDeveloperSite() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
	    		alertBuilder.setTitle(activity.getString(R.string.dialog_title_site));
	    		alertBuilder.setMessage(activity.getString(R.string.dialog_message_site));
	    		alertBuilder.setPositiveButton(activity.getString(R.string.dialog_button_site),new DialogInterface.OnClickListener() { 
	    			public void onClick(DialogInterface dialog, int which) { 
	    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.url_developer_site)));
	    				activity.startActivity(browserIntent);	
	    			}
	    		}); 
	    		alertBuilder.setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() { 
	    			public void onClick(DialogInterface dialog, int which) { 
	    				Log.i(null,"Cancel");
	    			}
	    		});
	    		// Unlike goReview, this hit is tracked as soon as the dialog is shown, whatever
	    		// button is pressed.
	    		AnalyticsHelper.trackPageView("/more_games");
	    		AlertDialog alertDialog = alertBuilder.create();
	    		alertDialog.show();	
			}
		});
	}
	
	public static void GoGooglePlayMyself() {
		// Opens the developer site directly, with no dialog and without switching to the UI
		// thread.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.url_developer_site)));
		activity.startActivity(browserIntent);
	}
	
	public static void goGooglePlayKTB() {
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
				alertBuilder.setTitle(activity.getString(R.string.dialog_title_KTB));
				alertBuilder.setMessage(activity.getString(R.string.dialog_message_KTB));
				alertBuilder.setPositiveButton(activity.getString(R.string.dialog_button_KTB), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.valdefen.ktbnews"));
						activity.startActivity(browserIntent);	
					}
				}); 
				alertBuilder.setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						Log.i(null,"Cancel");
					}
				});
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();			
			}
		});
	}
	//■マーケットへの転送用関数 END
	
	//■メニュー表示取得などの各種アクセサ
	public static String getScreenLockMode(){
		//bool値をstringに変更
		return config.getScreenLockMode()? "true": "false";
	}
	
	public static int getSoundResume(){
		
		return soundResume;
	}
	
	public static void removeSplash(){
		
		activity.RemoveSplashView();
	}
	
	// 広告非表示制御
	public static int isAdsRemoved() {
		// The value is inverted: an enabled ad view gives 0 and a disabled one gives 1.
		return config.getEnableAdView()? 0: 1;
	}
	
	// デイリープレゼント
	public static int isDailyPresentEnable() {
		// Maps the static flag in HttpHelper to 1 for true and 0 for false.
		return HttpHelper.dailyPresentEnable? 1: 0;
	}
	
	public static String getApplicationBootTime() {
		
		return config.getLastBootTime(false);
	}

	public static void showIncentiveInfo(){
		// Only logs the request; no dialog is shown.
		Log.i(null,"Incentive Dialog Request from Unity");
	}
	
	//アプリケーション終了ダイアログの起動
	public static void quit() {
		
		// The flag is set before the dialog is posted, so a second call made before it appears
		// posts nothing. The cancel button and the back key clear it; the quit button ends the
		// process instead.
		if (isQuitDialogOpened == false)
		{
			isQuitDialogOpened = true;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
					alertBuilder.setTitle(activity.getString(R.string.dialog_title_quit_fullname));
					alertBuilder.setMessage(activity.getString(R.string.dialog_message_quit));
					alertBuilder.setPositiveButton(activity.getString(R.string.dialog_button_quit), new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							isQuitDialogOpened = false;
							// Kills the process at once, without finishing the activity.
							android.os.Process.killProcess(android.os.Process.myPid());
				    	}
				    }); 
					alertBuilder.setNegativeButton(activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							Log.i(null,"Cancel");	
							isQuitDialogOpened = false;
				    	}
				    });
					
					// Covers dismissal by the back key, which fires neither button listener.
					alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							Log.i(null,"Back key Cancel");
							isQuitDialogOpened = false;
						}
					});
					
					AlertDialog alertDialog = alertBuilder.create();
					alertDialog.show();
				}
			});
		}
	}
	
	
	private static boolean isShowingDialog = false;  
	public static void ShowInvitationCodeView(final String Title,final String Description,final String ShowText){
	// Only one invitation dialog at a time. Each of the three buttons and the back key clear the flag.
	if(!isShowingDialog)
		{
		 isShowingDialog = true;
		 activity.runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				
				EditText editText= new EditText(activity);
				editText.setText(ShowText);
				// With no key listener, typing cannot change the shown code.
				editText.setKeyListener(null);
				
	    		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
	    		alertBuilder.setTitle(Title);
	    		alertBuilder.setMessage(Description);
	    		alertBuilder.setView(editText);
	    		alertBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isShowingDialog = false;
					}
	    		});
	    		alertBuilder.setNeutralButton(R.string.dialog_button_copy, new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi") @SuppressWarnings("deprecation")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						 
						 // API level 11 brought the content ClipboardManager and ClipData; older
						 // systems use the text ClipboardManager.
						 if (Build.VERSION.SDK_INT >= 11) {
							 
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
							android.content.ClipData clip = android.content.ClipData.newPlainText("InvitationCode", ShowText);
							clipboard.setPrimaryClip(clip);
						 } else {
							 //旧API
							 android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
							 clipboard.setText(ShowText);
						 }
						 isShowingDialog = false;
						 // Shown after the copy so the user knows the code is on the clipboard.
						 Toast.makeText(activity.getApplicationContext(),R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
					}
	    		});
	    		
	    		
	    		alertBuilder.setPositiveButton(R.string.invite_mail_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.invite_mail_title));
						// The invite_mail_body resource is used as a format string, with ShowText
						// filling its placeholder.
						String mailBody = String.format(activity.getString(R.string.invite_mail_body),ShowText);
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailBody);
						// The chooser lets the user pick which mail app handles the send intent.
						activity.startActivity(Intent.createChooser(emailIntent, "Mail"));
						isShowingDialog = false;
					}
	    		});
	    		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						isShowingDialog = false;
					}
	    		});
	    		
	    		
	    		AlertDialog alertDialog = alertBuilder.create();
	    		// Tapping outside does not dismiss it; the back key cancels it.
	    		alertDialog.setCanceledOnTouchOutside(false);
	    		alertDialog.show();
				
			}
		});
	 }
	}

	//プロセスキル処理必要な処理を先に書く
	public static void PrepareKillProcess() {
		//Unityへアプリ終了を通知する
		// Tells the game's PlayerStatus object the app is terminating. Call this before
		// ProcessKillCommit.
		UnityPlayer.UnitySendMessage("PlayerStatus", "ApplicationTerminate", "");	
	}
	
	//プロセスキル直前処理
	public static void ProcessKillCommit() {
		
		// Finishes the activity before killing the process, unlike the quit dialog, which only
		// kills it.
		activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static String getLocale(){
		// Gives the country part of the current configuration's locale, such as "JP"; it is empty
		// if the locale has no country.
		String locale = activity.getResources().getConfiguration().locale.getCountry();
		Log.d("CLIENT LOCALE",locale);
		return locale;
	}
	
	//AndroidMarketからのReferrerをとってくる
	public static String GetInstallReferrerAtInstall(){
		
		// The application context must be a ValdefenApplication.
		jp.valdefen.config.Config config = ((ValdefenApplication)activity.getApplicationContext()).getConfig();
		return config.getReferrerAtInstalled();
		
	}
	//アフィリエイトチェック状況
	public static boolean CheckReferrerSendToAppBrowser(){
		
		// For example, "a=1&p=2&c=4100" splits into three pairs that are URL-decoded into a="1",
		// p="2" and c="4100". Unknown keys are ignored, and a repeated key keeps its last value.
		// The code sent to Unity is then "1:2:4100", and because 4100 lies in 4000 to 4999 the
		// affiliate browser is tried.
		String aReferrer=AppHelper.GetInstallReferrerAtInstall();
		
		Log.d("REFERRER - CHECKSTATE : ",aReferrer);

		String a = "";
		String p = "";
		String c = "";		
		String[] arr = aReferrer.split("&");
		for (String s : arr) {
			// Only the first two pieces are used, so "c=1=2" yields the value "1".
			String[] pair = s.split("=");
		    try {
		        String key = URLDecoder.decode(pair[0], "UTF-8");
		        
		        String value = "";
		        if (pair.length > 1) {
		            value = URLDecoder.decode(pair[1], "UTF-8");
		            
		            // 数値でない場合は、Parse例外がなげられるので、catchして無視
		            try {
		            	Integer.valueOf(value);
		            } catch (NumberFormatException ignore) {
		            	;
		            }
		         }
		        
		         if(key.equals("a"))
		        	 a = value;
		         else if(key.equals("p"))
		        	 p = value;
		         else if(key.equals("c"))
		        	 c = value;

		    } catch (UnsupportedEncodingException ignore) {
		     	;
		     }
		}
				
		// A key that was absent stays empty, so a referrer with only c=4100 gives "::4100".
		String s = (a + ":" + p + ":" + c);
		
		Log.i("LoginManager", "SetPromotionCode " + s);
		// Sent before the range check, so Unity receives the code whatever the return value.
		UnityPlayer.UnitySendMessage("LoginManager", "SetPromotionCode", s);
		
		
		try {
			// A missing or non-numeric c throws here and the method returns false.
			int num = Integer.valueOf(c);
			
			if(4000 <= num && num <= 4999)
				return BootAffiliateBrowser();
			
        } catch (NumberFormatException ignore) {
        	;
        }
		
		return false;
	}
	
	//インストールに伴うアフィリエイトブラウザの起動
	public static boolean BootAffiliateBrowser() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// The stored flag limits the affiliate browser to one launch while the preference data
		// remains.
		boolean isAlreadyBooted = prefs.getBoolean("ALREADY_REFERRER_SENT", false);
		
		//すでにRefferrerモジュールは起動済みか
    	if (isAlreadyBooted == false) {
    		//Refferrerモジュールはまだ起動させてないので起動させる
    		String aReferrer = AppHelper.GetInstallReferrerAtInstall();
    		String referrerParam = "";
    		try {
    			// The whole referrer is encoded as a single query parameter value.
    			referrerParam = URLEncoder.encode(aReferrer, "utf-8");
    		} catch (UnsupportedEncodingException e) {}
    		
    		String openUrl = "http://ad.example/ad/cnt_slingshot.php?referrer="+referrerParam;
    		
    		if (openUrl != null) {
    			
    			//起動済み判定をつけておく
    			prefs.edit().putBoolean("ALREADY_REFERRER_SENT", true).commit();
    			
    			//OSBrowserへのIntentの起動
    			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
    			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    			// The request code lets StartActivity tell this launch apart from others when
    			// results come back.
    			activity.startActivityForResult(i, StartActivity.AFFILIATE_BROWSER_REQUEST_CODE);
    			return true;
    		}
    	}
    	return false;
	}
	
	// Browserの起動
	public static void BootBrowserIntent(String uri) {
		// Unlike openURL, this has no try block, so a failure to launch reaches the caller.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		activity.startActivity(i);
	}
	
	// システム以外のアプリとしてインストールされているかチェック
	public static int checkInstallPackage(String package_name)
	{

		PackageManager pm = activity.getPackageManager();
		int flag = 0;

		// Scans every installed application, so the cost grows with the number of installed
		// packages.
		List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);

		for (ApplicationInfo info : appList)
		{
			// FLAG_SYSTEM is bit value 1, so this skips system apps; the method returns 1 when a
			// matching non-system package is found and 0 otherwise.
			if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 1)
			{
				if (package_name.equals(info.packageName))
				{
					flag = 1;
					break;
				}
			}
		}
		return flag;
	}
	
	
	/**
	 * URLを開く。
	 * @param link 開くURL
	 */
	public static void openURL(String link) {
		
		// Parse and launch errors, such as no app able to handle the URI, are caught and logged
		// rather than thrown.
		try {
			Uri uri = Uri.parse(link);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(i);
		} catch (Exception ex) {
			Log.i(null,"OpenURL");
			ex.printStackTrace();
		}
	}
	
	// SDCardのパス取得
	public static String getSdCardPath()
	{
		// Returns the primary external storage directory path, whether or not storage is currently
		// mounted.
		return android.os.Environment.getExternalStorageDirectory().getPath();
	}
	
	public static void OpenLocationSetting() {
		
		//GPSプロバイダの設定画面に遷移
		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		activity.startActivity(intent);
	}
	
	/**
	 * This and the next three methods forward directly to TrackingUUID; only this one passes the
	 * activity.
	 */
	public static String GetGeneratedUUID() {
		return TrackingUUID.getGeneratedUUID(activity);
	}
	
	public static boolean GenerateOptOutTrackingUUID() {
		return TrackingUUID.generateOptOutTrackingUUID();
	}
	
	public static void DeleteOptOutTrackingUUID() {
		TrackingUUID.deleteOptOutTrackingUUID();
	}
	
	public static String GetOptOutText() {
		return TrackingUUID.getOptOutText();
	}
	
	// 課金種別取得
	public static int getPurchaseType()
	{
		// Always 0, so the purchase-type check in publishInstallToFacebook always passes.
		return 0;
	}
	
	public static boolean publishInstallToFacebook() {
		
		// Only the jp.valdefen.slingshot package publishes the install and returns true; any other
		// package logs a skip and returns false.
		if (!activity.getPackageName().equals("jp.valdefen.slingshot")) 
		{
			Log.d("AppHelper", "SKIP, package name is not jp.valdefen.slingshot");
		}
		else
		{
			int type = getPurchaseType(); 
			if (type == 0)
			{
				com.facebook.Settings.publishInstallAsync(activity, activity.getString(R.string.facebook_app_id));
				return true;
			}
		}
		return false;
	}
}
