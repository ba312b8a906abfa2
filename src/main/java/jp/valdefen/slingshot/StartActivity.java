/*
 * Hosts the Unity player inside a NativeActivity, passing lifecycle, focus, configuration and BACK
 * key events to it, and sends native results back to Unity through UnitySendMessage. onCreate sets
 * up the helpers, a splash layout and the UnityPlayer. On both create and resume it copies one
 * allowed deep-link query value into shared preferences. In-app purchases run as a single guarded
 * flow: inappbillingStart or restoreInventory queries the inventory, and the listener chooses
 * between depositing an unsent purchase, consuming an owned one, or starting a new purchase after
 * a terms dialog. A new purchase chains prepareDepositAsync, launchPurchaseFlow, onActivityResult,
 * consumeAsync and postDepositAsync, and every path ends in finishBillingRunning. Play Games
 * sign-in and achievement unlocks are passed through GameHelper.
 */
package jp.valdefen.slingshot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NativeActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.example.games.basegameutils.GameHelper;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import jp.valdefen.gcm.RegistrarHelper;
import jp.valdefen.iab.IabHelper;
import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Inventory;
import jp.valdefen.iab.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends NativeActivity implements GameHelper.GameHelperListener {
	private final static String TAG = "SlingShotStartActivity";
	
	/**
	 * Gap in milliseconds used by onKeyDown to treat a repeated MENU down event as a long press.
	 */
	private final static long LONG_PRESS_TIME = 200L;
	private final static int MENU_ID_APP_END = 1;
	/**
	 * Shared by the consume and deposit retry counters; because each counter is incremented before
	 * the check, a value of 3 allows at most three attempts in total.
	 */
	private static int IABV3_API_RETRY_LIMIT = 3;
	public static final int REQUEST_SHOW_ITEM_LIST = 10;
	/**
	 * SCHEME and HOST gate which VIEW intents setSchemeParameterToPlayerPrefs will read; the two
	 * query parameter names that follow give the key and the value to store.
	 */
	private final static String SCHEME = "exampleapp";
	private final static String HOST = "app.example";
	private final static String SCHEME_PLAYER_PREFS_KEY_FOR_KEY = "k";
	private final static String SCHEME_PLAYER_PREFS_KEY_FOR_VALUE = "v";

	/**
	 * Checked in onActivityResult: a cancelled result with this code commits the pending process
	 * kill instead of going to billing and GameHelper.
	 */
	public static final int AFFILIATE_BROWSER_REQUEST_CODE = 556677;
	
	public UnityPlayer mUnityPlayer;
	private KeyguardManager keyGuardMng;
	
	/**
	 * Static time stamp of the MENU key press, shared by onKeyDown and onKeyUp; 0 means no press
	 * is being timed.
	 */
	private static long timer = 0;
	private static Activity act = null;

	/** オプションメニューの選択肢 */
	private enum EOptionsMenu {
		QUIT,
	};
	/** オプションメニューと対応する固有ID */
	private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ID = new EnumMap<EOptionsMenu, Integer>( EOptionsMenu.class );
	/** オプションメニューと対応するアイコン */
	private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ICON = new EnumMap<EOptionsMenu, Integer>( EOptionsMenu.class );
	/** IDからオプションメニューへの変換 */
	private static final HashMap<Integer, EOptionsMenu> OPTIONS_MENU_VALUE = new HashMap<Integer, EOptionsMenu>();

	/** 初期化済みフラグ */
	private static boolean isAlreadyInitialized = false;

	/**
	 * Whitelist of preference keys a deep link may write; it is wrapped unmodifiable so nothing
	 * can add keys at runtime.
	 */
	private static final List<String> SCHEME_ALLOWED_PREFS_KEY_LIST;
	static {
		List<String> list = new ArrayList<String>();
		list.add("lt");
		SCHEME_ALLOWED_PREFS_KEY_LIST = Collections.unmodifiableList(list);
	}
	
	private LinearLayout mSplashLayout;
	private ImageView mSplashView;
	
	static {
		// This block runs after the map field initializers above, in textual order, so the maps
		// already exist; IDs are handed out from 0 in declaration order, and OPTIONS_MENU_VALUE is
		// then built as the reverse lookup used by onOptionsItemSelected.
		int aCurrentID = 0;
		OPTIONS_MENU_ID.put( EOptionsMenu.QUIT, aCurrentID++ );
		OPTIONS_MENU_ICON.put( EOptionsMenu.QUIT, android.R.drawable.ic_menu_close_clear_cancel );

		for( EOptionsMenu aOptionsMenu : EOptionsMenu.values() ) {
			OPTIONS_MENU_VALUE.put( OPTIONS_MENU_ID.get( aOptionsMenu ), aOptionsMenu );
		}
	}
	/**
	 * Holds the ID of the last item added in onCreateOptionsMenu; onPrepareOptionsMenu retitles
	 * that item.
	 */
	private int menuID;
	
	//iab
	private IabHelper mBillingHelper = null;
	private ValdefenDepositHelper mColoDepositHelper = null;
	private TextView purchaseStatusText;
	/**
	 * Created with the activity, so it posts to the main thread's looper; restoreInventory uses it
	 * to show the progress dialog before querying.
	 */
	private Handler handler = new Handler();
	private int consumptionRetry = 0;
	private int depositRetry = 0;
	/**
	 * Guard shared by all billing entry points: set when a flow starts, and cleared only in
	 * finishBillingRunning, which every terminal path calls.
	 */
	private boolean mBillingRunning = false;
	/**
	 * Filled by the inventory listeners with store purchases that carry a payload; the consume
	 * dialog's positive button consumes each of them.
	 */
	ArrayList<Purchase> mPurchaseList = new ArrayList<Purchase>();
	/**
	 * Filled from mColoDepositHelper.getUndepositedPurchase, filtered by payload; it takes
	 * priority over mPurchaseList when the flow is chosen.
	 */
	ArrayList<Purchase> mUndepositedPurchaseList = new ArrayList<Purchase>();
	
	ProgressDialog mProgressDialog = null;
	
	private Config config;

	public boolean isBootBrowserForAffiliate;
	
	/**
	 * The window feature must be requested before any content is set. RGB_565 and the fullscreen
	 * theme are applied before the layout is inflated, and the Unity view is added last into
	 * UnityLayout so that it fills the frame under the splash layout.
	 */
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		act = this;
		
		//フルスクリーン+アクションバー除去
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// NativeActivity's onCreate claims the window surface for native code; passing null
		// releases it, so the views set next, including UnityPlayer's, can draw.
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);
		setContentView(R.layout.main);
		mSplashLayout = (LinearLayout)findViewById(R.id.SplashLayout);
		mSplashView = (ImageView)findViewById(R.id.SplashView);

		// アプリ毎のコンフィグ情報を読み込ませる
		config = new Config(getApplicationContext());

		AppHelper.init(this);
		AppHelper.setConfig(config);

		//version name設定
		AppConsts.appContext = this.getApplicationContext();
		// A missing package only leaves versionName unset; startup continues either way.
		try{
			AppConsts.versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		//API
		KumaApiHelper.init(this);
		//KumaInstallChecker
		KumaInstallChecker.Init(this);
		//NetworkHelper
		NetworkHelper.init(this);
		
		//Unity用レイアウト生成
		FrameLayout aUnityLayout = (FrameLayout)this.findViewById(R.id.UnityLayout);
		// The Unity frame gets a solid background before the player view is attached over it.
		aUnityLayout.setBackgroundColor(Color.rgb(1, 1, 1));

		// スキームパラメータをPlayerPrefsに渡す
		this.setSchemeParameterToPlayerPrefs();
		
		//UnityPlayer生成
		mUnityPlayer = new UnityPlayer(this);
		// Defaults to hiding the status bar when the player settings have no hide_status_bar
		// entry.
		if( mUnityPlayer.getSettings().getBoolean( "hide_status_bar", true ) ) {
			this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		}

		try {
			// gles_mode falls back to 1 when the player settings lack it; 32-bit colour is always
			// turned off here.
			int aGLESMode = mUnityPlayer.getSettings().getInt("gles_mode",1);
			boolean aTrueColor8888 = false;
			mUnityPlayer.init( aGLESMode, aTrueColor8888 );
			aUnityLayout.addView( mUnityPlayer.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
			// Set only when both init and addView succeed; an exception leaves it false and
			// onCreate goes on without the player view.
			isAlreadyInitialized = true;
		}
		catch(Exception ex) {
			Log.i(TAG, "onCreate");
			ex.printStackTrace();
		}
		
		//iab初期化
		initBilling();

		purchaseStatusText = (TextView)findViewById(R.id.text_purchase_status);
		purchaseStatusText.setVisibility(View.GONE);

		//Analytics
		AnalyticsHelper.init(this);
		//Http
		HttpHelper.init(this, config);
		//Registrar
        RegistrarHelper.init(this);
        //CheatAppChecker
        CheatAppsChecker.init(this);
        //GoogleHelper
        gameHelper = new GameHelper(this);
        gameHelper.enableDebugLog(true, "StartActivity");
        // Both the Games and Plus clients are requested; the sign-in result comes back through
        // onSignInSucceeded or onSignInFailed.
        gameHelper.setup(this, GameHelper.CLIENT_GAMES | GameHelper.CLIENT_PLUS);

	}

	@Override
	protected void onNewIntent( Intent aIntent ) {
		super.onNewIntent( aIntent );
		// Replaces the stored intent, so the onResume that follows parses the new deep link and
		// not the launch intent.
		this.setIntent( aIntent );
	}
	
	protected jp.valdefen.config.Config getConfig() {
	    // Returns the application-level config object, a different type from the Config field
	    // built in onCreate.
	    return ((ValdefenApplication)getApplication()).getConfig();
	}

	/*
	 * SharedPreferences(internally known as PlayerPrefs in Unity) に key-value のペアを保存する
	 */
	private void savePlayerPrefs(String k, String v) {
		Context context = getApplicationContext();
		// Writes to the private preferences file named after the package. commit writes
		// synchronously, so the value is stored before the caller goes on.
		final SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(k, v);
		editor.commit();
	}

	/**
	 * Changes views, so it must be called on the UI thread; it hides the splash image, then
	 * empties the splash layout.
	 */
	public void RemoveSplashView() {
	    Log.d(TAG, "RemoveSplash");
		mSplashView.setVisibility(View.INVISIBLE);
		mSplashLayout.removeView(mSplashView);
		mSplashLayout.removeAllViews();
	}
	
	@Override protected void onDestroy() {
		// Billing is disposed before Unity quits, so no purchase callback arrives after the player
		// is gone.
		disposeBilling();
		// Unity終了処理
		mUnityPlayer.quit();
		
		super.onDestroy();
	}
	
	private void setSchemeParameterToPlayerPrefs() {
		// Only VIEW intents with data are read. The scheme must equal SCHEME and the host must end
		// with HOST. Both k and v must be non-empty and k must be in the whitelist. For example,
		// k=lt and v=abc stores lt→abc, while k=xx or an empty v stores nothing.
		if (Intent.ACTION_VIEW.equals(this.getIntent().getAction())) {
			Uri uri = this.getIntent().getData();
			if (uri != null) {
				String scheme = uri.getScheme();
				String host = uri.getHost();
				if (scheme.equals(StartActivity.SCHEME) && host.endsWith(StartActivity.HOST)) {
					String _k = uri.getQueryParameter(SCHEME_PLAYER_PREFS_KEY_FOR_KEY);
					String _v = uri.getQueryParameter(SCHEME_PLAYER_PREFS_KEY_FOR_VALUE);

					if (_k != null && !_k.isEmpty() && _v != null && !_v.isEmpty()) {
						if (SCHEME_ALLOWED_PREFS_KEY_LIST.contains(_k)) {
							// 許可されたキーのみ保存する
							this.savePlayerPrefs(_k, _v);
							Log.i(TAG, "url=" + uri.toString());
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// スキームパラメータをPlayerPrefsに渡す
		this.setSchemeParameterToPlayerPrefs();
		
		// resume each the processing
		try
		{
			// A failed resume is only logged; the activity keeps running.
			mUnityPlayer.resume();
		}
		catch( Exception ex )
		{
			Log.i(TAG, "onCreate");
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// pause each the processing
		mUnityPlayer.pause();
		//Dispatch
		AnalyticsHelper.dispatch();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Each start records a /start page view and flushes it at once.
		AnalyticsHelper.trackPageView("/start");
		//Dispatch
		AnalyticsHelper.dispatch();
	}

	@Override
	public void onConfigurationChanged( Configuration aNewConfig ) {
		super.onConfigurationChanged( aNewConfig );
		// Unity gets every configuration and focus change after the base class has handled it.
		mUnityPlayer.configurationChanged( aNewConfig );
	}

	@Override
	public void onWindowFocusChanged( boolean aHasFocus ) {
		super.onWindowFocusChanged( aHasFocus );
		mUnityPlayer.windowFocusChanged( aHasFocus );
	}

	/**
	 * BACK goes to Unity. MENU is consumed only as a long press: the first down stamps timer and
	 * returns false; a later down more than 200 ms after the stamp returns true; a down within 200
	 * ms re-stamps. For example, downs at t=0 and t=300 give false and then true. Other keys go to
	 * the base class.
	 */
	@Override
	public boolean onKeyDown( int aKeyCode, KeyEvent aEvent ) {
		if( aKeyCode == KeyEvent.KEYCODE_BACK ) {
			// BACKキーはUnityに処理を委譲する
			return mUnityPlayer.onKeyDown( aKeyCode, aEvent );
		}
		else if ( aKeyCode == KeyEvent.KEYCODE_MENU ) {
			// メニューキーが長押しされた場合はイベントを消費する
			boolean ret = false;
			if (timer==0) {
				timer = System.currentTimeMillis();
			} else {
				if(System.currentTimeMillis()-timer > LONG_PRESS_TIME){
					ret = true;
				} else {
					timer = System.currentTimeMillis();
				}
			}
			return ret;
		}
		return super.onKeyDown(aKeyCode, aEvent);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) { 
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Releasing MENU resets the stamp, so the next press starts timing again.
			timer = 0;
		}

		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			// BACKキーはUnityに処理を委譲する
			return mUnityPlayer.onKeyUp( keyCode, msg );
		}

		return super.onKeyUp(keyCode, msg); 
	}

	@Override
	public boolean onCreateOptionsMenu( Menu iMenu ) {
		// Each item's label is taken by its ID from the string array, so the array needs at least
		// as many entries as the enum has values.
		String[] aOptionsMenuLabels = getResources().getStringArray(R.array.OptionsMenuLabels);
		for( EOptionsMenu aOptionsMenu : EOptionsMenu.values() ) {
			int aID = OPTIONS_MENU_ID.get( aOptionsMenu );
			menuID = aID;
			MenuItem aMenuItem = iMenu.add( Menu.NONE, aID, 0, aOptionsMenuLabels[aID] );
			aMenuItem.setIcon( OPTIONS_MENU_ICON.get( aOptionsMenu ) );
		}
		return super.onCreateOptionsMenu( iMenu );
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    
		// The one item is retitled each time the menu opens: purchase history in shop mode, quit
		// otherwise. Returning true keeps the menu shown.
		MenuItem itemOther = menu.findItem(menuID);
		
		if(AppHelper.getShopMode()){
		    itemOther.setTitle(getString(R.string.menu_purchased_history));
		}
		else{
		    //アプリ終了
            itemOther.setTitle(getString(R.string.menu_quit_app));
            
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected( MenuItem iItem ) {
		boolean aDidSelectedAnyItem = false;

		int aID = iItem.getItemId();
		// Any known ID counts as handled, even when shop mode skips the quit; unknown IDs go to
		// the base class.
		if( OPTIONS_MENU_VALUE.containsKey( aID ) ) {
			switch( OPTIONS_MENU_VALUE.get( aID ) )	{
				case QUIT:
	                if(!AppHelper.getShopMode()){
		                AppHelper.PrepareKillProcess();
	                }
					break;
				default:
			}

			aDidSelectedAnyItem = true;
		}

		return aDidSelectedAnyItem ? aDidSelectedAnyItem : super.onOptionsItemSelected( iItem );
	}

	private void initBilling(){
		// Creates both helpers and registers the billing helper with InAppBillingHelper. Setup
		// finishes asynchronously; a failure is only logged.
		Log.i(TAG, "[IABV3] initBilling start");
		Log.i(TAG, NetworkHelper.getHost());
		mColoDepositHelper = new ValdefenDepositHelper(this);
		mBillingHelper = new IabHelper(StartActivity.this,AppConsts.getAppLicenseKey());
		mBillingHelper.enableDebugLogging(true);
		InAppBillingHelper.init( mBillingHelper,this );
	    
		// Resets the retry counters and the running flag, so a re-init never starts out inside a
		// flow.
		consumptionRetry = 0;
		depositRetry = 0;
		mBillingRunning = false;
		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				if(!result.isSuccess()){
					Log.e(TAG, "[IABV3] initBilling problem : " + result);
				}
				
			}
		});
	}
	
	private void disposeBilling(){
		if(mBillingHelper!=null){
			// dispose is called only once, because the field is nulled afterwards; the deposit
			// helper is only dropped.
			mBillingHelper.dispose();
			mBillingHelper = null;
		}
		if( mColoDepositHelper != null ){
			mColoDepositHelper = null;
		}
	}

	/**GooglePlayの購入トランザクションを行う
	 * 
	 * @param commodityCode
	 * */
	public void inappbillingStart(final String commodityCode) {
		// Ignored while a flow runs. Otherwise it records the product ID for the prepare step and
		// goes through checkInventory.
		if (mBillingRunning) {
			return;
		}
		
		mBillingRunning = true;
		consumptionRetry = 0;
		depositRetry = 0;
		InAppBillingHelper.setProductId(commodityCode);

		this.checkInventory();
		
	}
	
	/**
	 * 未処理の購入から復帰する処理
	 * @param bShowErrorDialog エラー時などにダイアログを表示するかのフラグ
	 */
	public void restoreInventory(final boolean bShowErrorDialog) {
		// Uses the same one-flow guard as inappbillingStart. bShowErrorDialog turns on both the
		// progress spinner and the failure or nothing-found dialogs.
		if (mBillingRunning) {
			Log.e(TAG, "[IABV3] Billing Process is already running");
			return;
		}
		mBillingRunning = true;
		consumptionRetry = 0;
		depositRetry = 0;
		
		final IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
				Log.e(TAG, "[IABV3] onQueryInventoryFinished");
				if (result.isFailure()) {
					if( bShowErrorDialog ){
						showSimpleDialog(R.string.payment_check_inventory_error_title,
										R.string.payment_check_inventory_error_message,
										R.string.dialog_button_ok);
					}
					finishBillingRunning();
					return;
				}
				
				boolean purchasedItemExistsInGoogleServer = false;
				// Both lists are rebuilt on every query. Purchases without a developer payload are
				// left out, so they never reach consume or deposit.
				mPurchaseList.clear();
				List<Purchase> purchases = inventory.getAllPurchases();
				
				if(purchases!=null&&purchases.size()>0){
					for (Purchase p : purchases) {
						if (verifyDeveloperPayload(p)) {
							purchasedItemExistsInGoogleServer = true;
							mPurchaseList.add(p);
						}
					}
				}
				mUndepositedPurchaseList.clear();
				ArrayList<Purchase> pList = mColoDepositHelper.getUndepositedPurchase();
				if(pList!=null&&pList.size()>0){
					for (Purchase p : pList) {
						if (verifyDeveloperPayload(p)) {
							mUndepositedPurchaseList.add(p);
						}
					}
				}
				
				Log.e(TAG, "[IABV3] onQueryInventoryFinished inventory check : has="+purchasedItemExistsInGoogleServer+" size="+mPurchaseList.size());
				
				//合わせて３パターン
				if (mUndepositedPurchaseList.size()>0) { //Googleでの購入は済んでいるけど、サーバーへの結果送信ができていない場合
					String productName = AppConsts.getProductNameById(mUndepositedPurchaseList.get(0).getSku(),StartActivity.this);
					showDepositDialog(productName);

				} else if(purchasedItemExistsInGoogleServer){ //Google側に未消費の購入がある場合
					// インベントリから商品名を取得
					String productName = inventory.getSkuDetails(mPurchaseList.get(0).getSku()).getTitle();
					showConsumeDialog(productName);
					
				} else {
					if( bShowErrorDialog ){
						showSimpleDialog(	R.string.payment_no_purchased_item_title,
											R.string.payment_no_purchased_item_message,
											R.string.dialog_button_ok);
					}
					// Only this branch ends the flow here. The other two leave mBillingRunning set
					// until a button or cancel on their dialog.
					finishBillingRunning();
				}
				
				Log.e(TAG, "[IABV3] enabling dialog to select action.");					

			}
		};
		if( bShowErrorDialog ){
			// Posting puts the spinner on the main thread before the query starts;
			// finishBillingRunning dismisses it later.
			handler.post(new Runnable() {
				@Override
				public void run() {
					showProgressDialog2(0, R.string.payment_checking_inventory);
					mBillingHelper.queryInventoryAsync(gotInventoryListener);
				}
			});
		}
		else{
			Log.e(TAG, "[IABV3] restoreInventory start querying inventory");
			mBillingHelper.queryInventoryAsync(gotInventoryListener);	
		}
	}
	
	/**
	 * 課金処理用のProgressDialogを表示する
	 */
	public void showProgressDialog2(final int titleResId,final int messageResId) {
		// Only one billing spinner exists at a time: any previous one is dismissed first. A
		// resource ID of 0 skips the title or the message. The dialog cannot be cancelled, so only
		// dismissProgressDialog2 closes it.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = new ProgressDialog(StartActivity.this);
		if(titleResId!=0) mProgressDialog.setTitle(titleResId);
		if(messageResId!=0) mProgressDialog.setMessage(getString(messageResId));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);		
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	
	/**
	 *  課金処理用のProgressDialogを閉じる
	 */
	public boolean dismissProgressDialog2() {
		// Returns false when no spinner is shown; otherwise it dismisses the spinner and clears
		// the reference, so repeated calls do nothing.
		if (mProgressDialog == null) {
			return false;
		}
		mProgressDialog.dismiss();
		mProgressDialog = null;
		return true;
	}
	
	public void showDepositDialog(String productName){
		String message = String.format(getString(R.string.dialog_message_terms_recovery),productName);

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(R.string.dialog_title_terms_recovery);
		alertBuilder.setMessage(message);
		// Close, the terms link and back all end the flow. Only the positive button keeps it
		// going, into the deposit listener.
		alertBuilder.setNegativeButton(R.string.dialog_button_close, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishBillingRunning();
			}
		});
		alertBuilder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse(getString(R.string.url_terms));
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
				finishBillingRunning();
			}
		});
		alertBuilder.setPositiveButton(R.string.dialog_button_terms_conditions_exec, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 未送信の購入をサーバーへ送信する
				for(final Purchase p:mUndepositedPurchaseList){
					new Handler().post(new Runnable() {
							@Override
							public void run() {
								mColoDepositHelper.postDepositAsync(p, mDepositPostListener);
								
							}
						});
				}
				mUndepositedPurchaseList.clear();
			}
		});
		alertBuilder.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finishBillingRunning();
			}
		});
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	public void showConsumeDialog(String productName) {

		String message = String.format(getString(R.string.dialog_message_terms_recovery),productName);

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(StartActivity.this);
		alertBuilder.setTitle(R.string.dialog_title_terms_recovery);
		alertBuilder.setMessage(message);
		// Same button layout as the deposit dialog, but the positive button consumes the store
		// purchases, and the consume listener then deposits each one.
		alertBuilder.setNegativeButton(R.string.dialog_button_close, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishBillingRunning();
			}
		});
		alertBuilder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse(getString(R.string.url_terms));
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
				finishBillingRunning();
			}
		});
		alertBuilder.setPositiveButton(R.string.dialog_button_terms_conditions_exec, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 未消費の購入を消費する
				for(final Purchase p:mPurchaseList){
					new Handler().post(new Runnable() {
							@Override
							public void run() {
								mBillingHelper.consumeAsync(p, mConsumeFinishedListener);
								
							}
						});
				}
				mPurchaseList.clear();
			}
		});
		alertBuilder.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finishBillingRunning();
			}
		});
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	/**手動復帰を使わない購入の実行ルート
	 * 
	 */
	public void checkInventory() {
		// Used only by inappbillingStart, with no spinner and no error dialogs, unlike
		// restoreInventory.
		Log.i(TAG, "[IABV3] checkInventory start querying inventory");
		mBillingHelper.queryInventoryAsync(mGotInventoryListener);
	}
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
			if (result.isFailure()) {
				Log.e(TAG, "[IABV3] onQueryInventoryFinished problem : " + result);
				// An inventory failure is only logged before the flow ends.
				finishBillingRunning();
				return;
			}

			boolean purchasedItemExistsInGoogleServer = false;
			mPurchaseList.clear();
			List<Purchase> purchases = inventory.getAllPurchases();
			if(purchases!=null&&purchases.size()>0){
				for (Purchase p : purchases) {
					if (verifyDeveloperPayload(p)) {
						purchasedItemExistsInGoogleServer = true;
						mPurchaseList.add(p);
					}
				}
			}
			mUndepositedPurchaseList.clear();
			ArrayList<Purchase> pList = mColoDepositHelper.getUndepositedPurchase();
			if(pList!=null&&pList.size()>0){
				for (Purchase p : pList) {
					if (verifyDeveloperPayload(p)) {
						mUndepositedPurchaseList.add(p);
					}
				}
			}
			String message;
			String productName;
			AlertDialog.Builder alertBuilder;
			// Same priority as in restoreInventory. A new purchase is offered only when the server
			// has no undeposited purchase and the store has no unconsumed one.
			if (mUndepositedPurchaseList.size()>0) {
				//サーバーへの送信がまだできていない購入がある場合
				productName = AppConsts.getProductNameById(mUndepositedPurchaseList.get(0).getSku(),StartActivity.this);
				showDepositDialog(productName);
				
			}else if(purchasedItemExistsInGoogleServer){
				productName = inventory.getSkuDetails(mPurchaseList.get(0).getSku()).getTitle();
				showConsumeDialog(productName);
			}else{
				// 新規購入: 規約への同意を確認する
				message = String.format(getString(R.string.dialog_message_terms_conditions), InAppBillingHelper.productName);
				alertBuilder = new AlertDialog.Builder(StartActivity.this);
				alertBuilder.setTitle(R.string.dialog_title_terms_conditions);
				alertBuilder.setMessage(message);
				alertBuilder.setNegativeButton(R.string.dialog_button_cancel, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishBillingRunning();
					}
				});
				alertBuilder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse(getString(R.string.url_terms));
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(i);
						finishBillingRunning();
					}
				});
				alertBuilder.setPositiveButton(R.string.dialog_button_terms_conditions_continue, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Continue starts the server-side prepare step; the flow stays running
						// until the prepare listener or a later step ends it.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								mColoDepositHelper.prepareDepositAsync(InAppBillingHelper.getProductId(), mDepositPrepareListener);
							}
						});
					}
				});
				alertBuilder.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finishBillingRunning();
					}
				});
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
			}
		}

	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// On success the retry counter resets. The purchase is recorded as undeposited before
			// it is posted, and getUndepositedPurchase is what the inventory listeners read.
			if (result.isSuccess()) {
				// 消費に成功
				consumptionRetry = 0;
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mColoDepositHelper.addUndepositedPurchase(purchase);
						mColoDepositHelper.postDepositAsync(purchase, mDepositPostListener);				
						
					}
				});

			}
			else{
				Log.e(TAG, "[IABV3] Consumption failed. consume item "+result);
				// 消費に失敗
				if(result.getResponse()==8){
					showSimpleDialog(R.string.network_error, R.string.network_purchase_delay, R.string.ok);
					finishBillingRunning();
				}else{
					// The counter goes up before the check. With a limit of 3, failures 1 and 2
					// retry and failure 3 shows the error. A null purchase gives the error at
					// once.
					consumptionRetry ++;
					if(consumptionRetry<IABV3_API_RETRY_LIMIT && purchase!=null)
					{
						Log.e(TAG, "[IABV3] Consumption finished. retry "+purchase+ "  retry="+consumptionRetry);
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
								
							}
						});
					}
					else{
						showSimpleDialog(R.string.network_error, R.string.network_error_occurred, R.string.ok);
						finishBillingRunning();
					}
				}
			}
		}
	};
	
	private void showSimpleDialog(int title ,int message,int positiveButton){
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(positiveButton, null)
		.create()
		.show();
	}

	/**
	 * Every billing path ends here. It closes any spinner, sends ShopReceiver.buyItem an empty
	 * string, and only then allows a new flow.
	 */
	private void finishBillingRunning(){
		dismissProgressDialog2();
		UnityPlayer.UnitySendMessage("ShopReceiver", "buyItem", "");
		mBillingRunning = false;
	}
	ValdefenDepositHelper.PrepareDepositFinishedListener mDepositPrepareListener = new ValdefenDepositHelper.PrepareDepositFinishedListener() {

		@Override
		public void onPrepareDepositFinished(ValdefenDepositHelper.PrepareResult result) {
			// On success the purchase flow is launched with the item ID and payload the server
			// returned; the result comes back through onActivityResult to
			// mPurchaseFinishedListener.
			if (result.getSuccess()) {
				// 事前処理に成功
				mBillingHelper.launchPurchaseFlow(StartActivity.this, result.getItemId(), "inapp",10001,  mPurchaseFinishedListener, result.getPayload());		
				
			}
			else{
				Log.e(TAG, "[IABV3] Prepare deposit failed. Show Error.");
				// The error title and message come from the prepare result, not from local
				// resources.
				showSimpleDialog(result.getErrorTitle(), result.getErrorMessage(), R.string.ok);
				finishBillingRunning();
			}
		}
	};
	
	ValdefenDepositHelper.PostDepositFinishedListener mDepositPostListener = new ValdefenDepositHelper.PostDepositFinishedListener() {

		@Override
		public void onPostDepositFinished(ValdefenDepositHelper.PostDepositResult result) {
			Log.i(TAG, "Resultcode:" + result.getStatusCode());
			// A valid success resets the retry counter. It shows a toast and a dialog with the
			// product name, or a default text when none is found, and sends the SKU to
			// ShopReceiver.buyItem. The finishBillingRunning call after this sends a second, empty
			// buyItem.
			if (result.getSuccess() && result.isValidStatusCode()) {
				// 寄付処理に成功
				depositRetry = 0;
				
				// 項目名の表示
				String productName = AppConsts.getProductNameById(result.getPurchasedSku(), StartActivity.this);
				String message;

				if (productName != null) {
					message = String.format(getString(R.string.notification_purchase_item), productName);
				} else {
					message = getString(R.string.notification_purchase_item_default);
				}

                Toast.makeText(StartActivity.this, message, Toast.LENGTH_LONG).show();
				
				UnityPlayer.UnitySendMessage("ShopReceiver", "buyItem", result.getPurchasedSku());
				
				//購入完了のダイアログ
				new AlertDialog.Builder(StartActivity.this)
				.setTitle(R.string.notification_purchase_title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.create()
				.show();
				
				finishBillingRunning();
		    }
			else if(result.getSuccess() && result.isAlreadyCancelled()){
				// すでにキャンセル済みだった場合
				String message;
		        // The product name is looked up but not used; the toast shows a fixed
		        // already-cancelled message.
		        AppConsts.getProductNameById(result.getPurchasedSku(), StartActivity.this);
		        message = getString(R.string.notification_purchase_already_cancelled);
		        Toast.makeText(StartActivity.this, message, Toast.LENGTH_LONG).show();
				finishBillingRunning();
			}
			else{
				// Any other result retries, with the same counting as consumption: at most three
				// posts in total, and none when the result has no purchase.
				depositRetry++;
				// リトライ
				Log.e(TAG, "[IABV3] Post deposit failed. retrying... : " + depositRetry);
				if(depositRetry<IABV3_API_RETRY_LIMIT && result.getPurchase()!=null)
				{
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							mColoDepositHelper.postDepositAsync(result.getPurchase(), mDepositPostListener);
							
						}
					});
				}else{
					showSimpleDialog(R.string.network_error, R.string.network_error_occurred, R.string.dialog_button_ok);
					finishBillingRunning();
				}
			}
		}
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {

			if (result.isFailure()) {
				// A user cancel ends the flow quietly; other failures show the purchase error
				// first.
				if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED ){
					// ユーザがキャンセルした場合
					finishBillingRunning();
				}else{
					showSimpleDialog(R.string.network_error, R.string.network_purchase_error, R.string.dialog_button_ok);
					finishBillingRunning();
				}
			}
			else if (!verifyDeveloperPayload(purchase)) {
				// ペイロードが不正
				showSimpleDialog(R.string.network_error, R.string.network_purchase_error, R.string.dialog_button_ok);
				finishBillingRunning();
			}
			else {
				// 成功
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
						
					}
				});	
			}
		}
	};
	
	/**
	 * True only for a non-null purchase whose developer payload is non-empty. The payload's
	 * contents are not compared to anything here.
	 */
	protected boolean verifyDeveloperPayload(Purchase p) {
		boolean verified = false;
		
		if (p != null) {
			String payload = p.getDeveloperPayload();
			if (payload != null && !payload.isEmpty()) {
				verified = true;
			}
		}
		return verified;
	}

	/////////////////////////////////////////////////////////////////////////
	// Google Play Game Services (AchievementsAPI)
	/////////////////////////////////////////////////////////////////////////
	private GameHelper gameHelper;

	@Override
	public void onSignInFailed() {
	}

	@Override
	public void onSignInSucceeded() {
		// Every successful sign-in opens the achievements screen.
		startActivityForResult(gameHelper.getGamesClient().getAchievementsIntent(), 1000);
	}

	public void signin() {
		gameHelper.beginUserInitiatedSignIn();
	}
	
	public void connect() {
        gameHelper.getGamesClient().connect();
	}

	public boolean isConnected() {
		return gameHelper.getGamesClient().isConnected();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled affiliate result commits the kill. Every other result goes first to the
		// billing helper, then to the base class if billing did not handle it, and always to
		// GameHelper.
		if (requestCode == AFFILIATE_BROWSER_REQUEST_CODE && resultCode == RESULT_CANCELED) {
			//広告用のブラウザが終了してきた
			Log.i(TAG, "Referrer browser result");
	        AppHelper.ProcessKillCommit();
		}		
		else  {
			// iab phase
			if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
			else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
			// google play service
			gameHelper.onActivityResult(requestCode, resultCode, data);
		}
	}
	public void unlockAchievement(String id) {
		// The result is sent to NativeReceiver.onAchievementUpdated as JSON with achievementId and
		// statusCode keys. If building the JSON fails, the exception is printed and whatever was
		// already put is sent.
		gameHelper.getGamesClient().unlockAchievementImmediate(new OnAchievementUpdatedListener() {
			@Override
			public void onAchievementUpdated(int statusCode, String achievementId) {
				JSONObject json = new JSONObject();
				try {
					json.put("achievementId", achievementId);
					json.put("statusCode", statusCode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				UnityPlayer.UnitySendMessage("NativeReceiver", "onAchievementUpdated", json.toString());
			}
		}, id);
	}
	/////////////////////////////////////////////////////////////////////////
}
