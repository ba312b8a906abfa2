/*
 * Holds app-wide constants and shared state, mainly the in-app purchase item ids and the string
 * resources that name them. The ids are all built from one prefix. A static initializer loads the
 * "appconsts" native library so that getAppLicenseKey can be called. getProductNameById maps a
 * purchase id to its display name by scanning the parallel id and name arrays.
 */
package jp.valdefen.slingshot;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class AppConsts
{
	/*
	 * アプリケーションコンテキストへの参照を取っておく
	 */
	public static Context appContext = null;

	public static String versionName = "";

	/*
	 * Google Analytics のトラッキングID
	 */
	public static final String GATrackingID = "UA-00000000-0";
	
	static
	{
		// Runs once, when the class is first used; without it, calling the native method below
		// fails with UnsatisfiedLinkError.
		System.loadLibrary("appconsts");
	}
	public static native String getAppLicenseKey();
	
	/*
	 * ******************************************
	 * 内課金管理用コンソットはここより下に定義
	 * ******************************************
	 */

	// 内課金アイテム数
	public static final int PURCHASE_ITEM_COUNT = 11;

	// 内課金アイテム名
	public static final String SHOPITEM_PREFIX = "jp.valdefen.slingshot.";
	public static final String ITEM_ID_GEM1 = SHOPITEM_PREFIX+"gem1";
	public static final String ITEM_ID_GEM5 = SHOPITEM_PREFIX+"gem5";
	public static final String ITEM_ID_GEM10 = SHOPITEM_PREFIX+"gem10";
	public static final String ITEM_ID_GEM25 = SHOPITEM_PREFIX+"gem25";
	public static final String ITEM_ID_GEM50 = SHOPITEM_PREFIX+"gem50";
	public static final String ITEM_ID_GEM75 = SHOPITEM_PREFIX+"gem75";
	public static final String ITEM_ID_D_GEM5 = SHOPITEM_PREFIX+"d_gem5";
	public static final String ITEM_ID_D_GEM10 = SHOPITEM_PREFIX+"d_gem10";
	public static final String ITEM_ID_D_GEM25 = SHOPITEM_PREFIX+"d_gem25";
	public static final String ITEM_ID_D_GEM50 = SHOPITEM_PREFIX+"d_gem50";
	public static final String ITEM_ID_D_GEM75 = SHOPITEM_PREFIX+"d_gem75";
	
	// アイテム名の文字列リソース（itemCodeId と同じ並び）
	public static final int[] itemNameId = new int[]{
		R.string.item_name_gem1,
		R.string.item_name_gem5,
		R.string.item_name_gem10,
		R.string.item_name_gem25,
		R.string.item_name_gem50,
		R.string.item_name_gem75,
		R.string.item_name_d_gem5,
		R.string.item_name_d_gem10,
		R.string.item_name_d_gem25,
		R.string.item_name_d_gem50,
		R.string.item_name_d_gem75};
	/**
	 * Index i here pairs with itemNameId[i], and both arrays hold PURCHASE_ITEM_COUNT (11)
	 * entries, so a new item must be appended to both at the same position.
	 */
	public static final String[] itemCodeId = new String[]{
		ITEM_ID_GEM1,
		ITEM_ID_GEM5,
		ITEM_ID_GEM10,
		ITEM_ID_GEM25,
		ITEM_ID_GEM50,
		ITEM_ID_GEM75,
		ITEM_ID_D_GEM5,
		ITEM_ID_D_GEM10,
		ITEM_ID_D_GEM25,
		ITEM_ID_D_GEM50,
		ITEM_ID_D_GEM75};

	public static String getProductNameById(String id, Activity activity)
	{
		// The first match in array order wins. For example, "gem1" also occurs inside the gem10
		// id, but index 0 is checked first, so the gem1 name is returned.
		for (int i=0; i<itemCodeId.length; i++)
		{
			// Substring test, not equality. Both "gem5" and "jp.valdefen.slingshot.gem5" find the
			// gem5 entry.
			if (itemCodeId[i].contains(id))
			{
			
				Log.d(null,(activity==null) + "  " +id);
				return activity.getResources().getString(itemNameId[i]);
			}
		}
		// Returned when no item id contains the given text.
		return "";
	}
}
