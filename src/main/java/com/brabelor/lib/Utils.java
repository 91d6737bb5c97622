/*
 * Bridges a WebView page to native Android actions. The page sends command strings that start with
 * CMD_PREFIX. isAppCommand strips the prefix and splits the rest into key=value pairs in mParams,
 * then doAlert reads the "action" entry and runs the matching branch. Results go back to the page
 * by loading javascript: URLs into the WebView, for example setIntegrity, setDeviceID or
 * confirm_coupon. The constructor puts the context and WebView into static fields that the static
 * integrity helpers share, so an instance must exist before those run, and destroy clears the
 * fields.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.Toast;

import com.brabelor.R;
import com.brabelor.http.HttpManager;
import com.brabelor.http.api.AdSyncApiService;
import com.brabelor.http.api.BaseResult;
import com.brabelor.http.api.ResGetIntegrityToken;
import com.brabelor.http.util.DialogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;


import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;


public class Utils {
	/**
	 * isAppCommand requires this marker at the start of a command, and strips exactly its length
	 * before parsing.
	 */
	public static final String CMD_PREFIX = "app_cmd>";

	/**
	 * Static so the static methods getBasicIntegrity and sendIntegrityResult can reach them. Each
	 * new instance replaces the values for every instance.
	 */
	private static Context context;
	private static WebView mWebView;
	private String mAdNo;
	/**
	 * isAppCommand fills this and doAlert reads it. Entries are never removed here, so a key from
	 * an earlier command stays until a later command overwrites it.
	 */
	public Hashtable<String, String> mParams = new Hashtable<String, String> ();

	/**
	 * Set by the constructor and read only by isInInstalledPackages. isPackageInstalled asks the
	 * context for its own manager instead.
	 */
	private PackageManager pm;



	/**
	 * Scales by densityDpi over the 160 dpi baseline and rounds. For example, 10 dp at 480 dpi
	 * gives 10 * 3.0 = 30 px. It reads system resources, so it needs no context.
	 */
	public static int dpToPx(float dp) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		return Math.round(dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
	}


	/**
	 * Requests a Play Integrity token and sends it to the server with the package name and the
	 * stored uid. It then tells the page whether the first device verdict is
	 * MEETS_DEVICE_INTEGRITY, and every failure path reports false. The task listeners are bound
	 * to the context cast to Activity, so the context passed in must be an Activity.
	 */
	public static void getBasicIntegrity(Context context) {
		// Request integrity token

    	if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
			LogUtil.d("google play service is available");
			// The current time makes each request's nonce different.
			String nonce = "adsync2:" + System.currentTimeMillis() + "publisher.example";

			IntegrityManager integrityManager = IntegrityManagerFactory.create(context);

			// Request the integrity token by providing a nonce.
			// For Google Cloud projects, use the Google Cloud project number.
			Task<IntegrityTokenResponse> integrityTokenResponse = integrityManager.requestIntegrityToken(
					IntegrityTokenRequest.builder()
							.setCloudProjectNumber(0L /* Google Cloud project number */)

							.setNonce(nonce)
							.build());

			integrityTokenResponse.addOnSuccessListener((Activity)context, tokenResponse -> {
				String jwe = tokenResponse.token();
				LogUtil.d("get jwe ok, calling server to check integrity");

				AdSyncApiService apiService = HttpManager.getInstance().getApiService();
				// The uid comes from default preferences and is an empty string if it was never
				// stored.
				String uid = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_uid", "");

				Call<ResGetIntegrityToken> api = apiService.getIntegrityToken(context.getPackageName(), jwe, uid);
				api.enqueue(new Callback<ResGetIntegrityToken>() {
					@Override
					public void onFailure(Call<ResGetIntegrityToken> call, Throwable t) {
						LogUtil.e("Failed to getIntegrityToken : " + t.getMessage());

						sendIntegrityResult(false);
					}

					@Override
					public void onResponse(Call<ResGetIntegrityToken> call, Response<ResGetIntegrityToken> response) {
						try {
							// A response without a body leaves result null. The dereference below
							// then throws, and the catch block reports false.
							ResGetIntegrityToken result = response.body();
							LogUtil.d("[play] getDeviceIntegrity = " + result.getDeviceIntegrity());
							if (result.getDeviceIntegrity() != null && result.getDeviceIntegrity().length > 0) {
								// Only the first verdict label is compared. A first entry of
								// MEETS_DEVICE_INTEGRITY gives true, and any other first entry
								// gives false.
								sendIntegrityResult("MEETS_DEVICE_INTEGRITY".equals(result.getDeviceIntegrity()[0]));
							} else {
								// device integrity verdict is null
								LogUtil.e("device integrity verdict is null");
								sendIntegrityResult(false);
							}
						} catch (Exception e) {
							LogUtil.e("Failed to get getIntegrityToken : " + e.getMessage());

							sendIntegrityResult(false);
						}
					}
				});
			}).addOnFailureListener((Activity)context, e -> {
				if (e instanceof ApiException) {
					ApiException apiException = (ApiException) e;
					// The Google Play services SDK returned an error. A message and a unique code associated
					// with the error can be read (some errors may not have a code).
					LogUtil.d("[play] Error: " + apiException.getStatusCode());
					LogUtil.d("[play] Error: " + apiException.getMessage());
				} else {

					LogUtil.d("Error: " + e.getMessage());
				}

				// Reports false to the page through the same setIntegrity function used on the
				// other paths.
				mWebView.loadUrl("javascript:setIntegrity(false);");
			});
		} else {
			// Play services are missing or out of date here. The page gets false at once, and a
			// guide message is shown whose OK button takes no further action.
			LogUtil.d("need to update google play services");
			sendIntegrityResult(false);

			DialogUtil.getInstance(context).showMessageOK(R.string.safetynet_guide, (dialog, which) -> {

			});
		}
	}

	/**
	 * Uses the wlan0 MAC address and falls back to eth0 when that returns an empty string. Returns
	 * empty when neither interface gives an address.
	 */
	public static String getDeviceId(Context context) {
		String deviceUniqueIdentifier = getMACAddress("wlan0");
		if (deviceUniqueIdentifier.isEmpty()) {
			deviceUniqueIdentifier = getMACAddress("eth0");
		}

		return deviceUniqueIdentifier;
	}

	/**
	 * Returns the hardware address of the first interface whose name matches case-insensitively,
	 * as uppercase hex bytes joined by colons. For example, bytes 0x02, 0x00, 0x5E give
	 * "02:00:5E". A null name takes the first interface. No match, a null address or any exception
	 * gives an empty string.
	 */
	public static String getMACAddress(String interfaceName) {
		try {
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (interfaceName != null) {
					if (!intf.getName().equalsIgnoreCase(interfaceName))
						continue;
				}
				byte[] mac = intf.getHardwareAddress();
				if (mac == null)
					return "";
				StringBuilder buf = new StringBuilder();
				for (int idx = 0; idx < mac.length; idx++)
					buf.append(String.format("%02X:", mac[idx]));
				// Removes the trailing colon that the per-byte format leaves.
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);
				return buf.toString();
			}
		} catch (Exception ex) {
		} // for now eat exceptions
		return "";
	}

	private void goMarket(String packageName){
		String uri = "market://details?id=" + packageName;
		Intent it = new Intent( Intent.ACTION_VIEW, Uri.parse(uri));
		context.startActivity(it);
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which turns into false.
	 */
	private boolean isPackageInstalled(String packageName){
		PackageManager pm = context.getPackageManager();
		try{
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		}catch(PackageManager.NameNotFoundException e){}

		return false;
	}

	/**
	 * Scans the installed package list in order and stops at the first exact name match. The
	 * GET_UNINSTALLED_PACKAGES flag also lists packages removed with their data kept.
	 */
	private boolean isInInstalledPackages(String packageName) {
		 LogUtil.d("isInInstalledPackages");

		  List<PackageInfo> appinfo = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		  LogUtil.i("appinfo: " + appinfo);

		  boolean chk = false;
		  for (int i = 0; i < appinfo.size(); i++) {
		   if(appinfo.get(i).packageName.equals(packageName)) {
		    chk = true;
		    break;
		   }
		  }
		  return chk;
		}

	/**
	 * Does nothing once destroy has cleared the WebView. The boolean is written into the script
	 * call as true or false.
	 */
	private static void sendIntegrityResult(boolean r) {
		if (mWebView != null) {
			mWebView.loadUrl("javascript:setIntegrity(" + r + ")");
			LogUtil.d("load url " + r);
		}
	}

	/**
	 * Static, so one key is shared by all instances.
	 */
	private static String mGoogleApiKey = null;
	public static void setGoogleApiKey(String key) { mGoogleApiKey = key; }

	/**
	 * Shows a toast only when debug logging is on. A positive getResultOpen shows the code with
	 * the server message; otherwise it shows the code with a fixed contact notice.
	 */
	public static void showErrorToast(Context context, BaseResult base) {
		if (LogUtil.isDebug()) {
			Toast.makeText(context, base.getResultOpen() > 0 ? ("[" + base.getResultCode() + "] " + base.getResultMesg()) : ("[" + base.getResultCode() + "] 궁금한 사항이 있으면 dev@publisher.example로 문의바랍니다."), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Overwrites the static context and WebView left by any earlier instance, and keeps the
	 * package manager per instance.
	 */
	public Utils(Context _context, PackageManager pm, WebView _mWebView) {
		context = _context;
		this.pm = pm;
		mWebView = _mWebView;
	}

	/**
	 * Sends the check result to the page as confirm_coupon(true) or confirm_coupon(false).
	 */
	public void installedAppCheck(String packageName) {
		boolean chk = isInInstalledPackages(packageName);
		LogUtil.d("javascript:confirm_coupon(" + chk + ");");
		mWebView.loadUrl("javascript:confirm_coupon(" + chk + ");");
	}

	/**
	 * Decodes Base64 into a String using the platform default charset. Null or empty input returns
	 * an empty string, so callers can use startsWith without a null check.
	 */
	public String base64toString(String str){
		if(str != null && str.length() >= 1) {
			byte[] data = Base64.decode(str.getBytes(), Base64.DEFAULT);
			return new String(data);
		} else
			return "";
	}

	/**
	 * After this call sendIntegrityResult skips reporting, and the doAlert branches that use
	 * context need a new instance first.
	 */
	public void destroy() {
		context = null;
		mWebView = null;
	}

	/**
	 * Dispatches on the action parameter that isAppCommand left in mParams; a missing or unknown
	 * action does nothing. The url values for browse, market and onestore are Base64 encoded, and
	 * the text for clipboard and toast is URL encoded.
	 */
	public void doAlert(){
		AlertDialog.Builder alertConfirm;
		String action = mParams.get("action");
		LogUtil.e("action=[" + action + "]");
		if (action == null)
			return;
		switch (action) {
		case "browse":
			String strURL = base64toString(mParams.get("url"));
			Uri uri = Uri.parse(strURL);
			Intent browseIntent = new Intent(Intent.ACTION_VIEW, uri);

			try {
				context.startActivity(browseIntent);
			} catch(Exception e) {
				// A notice appears only for tstore: links that no app could open; other launch
				// failures are ignored.
				if (strURL.startsWith("tstore:")) {
					alertConfirm = new AlertDialog.Builder(context);
					alertConfirm.setTitle("알림").setMessage("티스토어가 설치되어 있지 않습니다.\n티스토어 설치 후 다시 하십시오")
					.setPositiveButton(android.R.string.ok, null).setCancelable(false).create()
					.show();
				}
			}
			break;
		case "market":
			Intent it = new Intent(Intent.ACTION_VIEW);
			String url = base64toString(mParams.get("url"));
			LogUtil.d("WebCommand " + String.format("market=> %s", url));
			if (url.startsWith("market://")) {
				it.setData(Uri.parse(url));
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);
			}
			break;
		case "set_ad":
			mAdNo = mParams.get("ad_no");
			break;
		case "intent":
			String packageName = mParams.get("package_name");
			// Launches the app when it is installed and otherwise opens its store page. An
			// installed app with no launch intent gets no action.
			if (isPackageInstalled(packageName)) {
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
				if (intent != null)
					context.startActivity(intent);
			} else {
				goMarket(packageName);
			}
			break;
		case "installed":
			installedAppCheck(mParams.get("package_name"));
			break;
		case "packadd":
			String addedPackageName = mParams.get("package_name");
			SharedPreferences settings = context.getSharedPreferences("PackageList", Context.MODE_PRIVATE);

			// Reads the stored list as PL_size plus keys PN_0 to PN_(size-1), appends the new name
			// and rewrites the file. For example, PL_size 2 becomes 3, with the new name under
			// PN_2. Duplicates are kept.
			ArrayList<String> arrPkgName = new ArrayList<String>();
			//PackageList size
			for (int i = 0; i < settings.getInt("PL_size", 0); i++)
				arrPkgName.add(settings.getString("PN_" + i, null));
			LogUtil.d("doAlert>> PackageList: " + arrPkgName.toString());

			arrPkgName.add(addedPackageName);
			LogUtil.d("doAlert>> PackageList + package_name: " + arrPkgName.toString());

			SharedPreferences.Editor packageListEditor = settings.edit();
			// clear empties the whole file in the same commit that writes the rebuilt list, so no
			// stale PN_ keys survive.
			packageListEditor.clear();
			//PackageList size
			packageListEditor.putInt("PL_size", arrPkgName.size());
			for (int i = 0; i < arrPkgName.size(); i++) {
				packageListEditor.remove("PN_" + i);
				packageListEditor.putString("PN_" + i, arrPkgName.get(i));
			}

			packageListEditor.commit();
			break;
		case "popopen":
			String pno = mParams.get("pno");
			LogUtil.d("doAlert>> popopen.pno: " + pno);

			SharedPreferences pref = context.getSharedPreferences("PopupData", Context.MODE_PRIVATE);
			LogUtil.d("doAlert>> PopupData.PopupNo: " + pref.getString("PopupNo", null));

			SharedPreferences.Editor popupEditor = pref.edit();
			// Leaves PopupData holding only the new PopupNo entry.
			popupEditor.clear();
			popupEditor.remove("PopupNo");
			popupEditor.putString("PopupNo", pno);

			popupEditor.commit();
			break;
		case "device_id":
			String deviceId = getDeviceId(context.getApplicationContext());

			LogUtil.d("device_id: " + String.format("origin => %s", deviceId));
			try {
				// AES_Util encrypts the MAC-based id, which is then URL encoded and passed to
				// setDeviceID. On any failure the error is only printed and the page gets no call.
				String value = AES_Util.encrypt(deviceId);
				String encodedValue = URLEncoder.encode(value, "UTF-8");
				LogUtil.e("device_id=[" + encodedValue + "]");
				//값을 Javascript로 내려준다.
				mWebView.loadUrl("javascript:setDeviceID('" + encodedValue + "');");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case "advertising_id":
			String adid = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("pref_key_adver_id", "");
    		LogUtil.d("case adid = " + adid);
    		// The advertising id comes from default preferences, and nothing is sent while it is
    		// empty.
    		if (adid.length() > 0)
    			mWebView.loadUrl("javascript:setAdvertisingID('" + adid + "');");
			break;

		case "clipboard":
			String clipText = null;
			try {
				// Decodes the text as UTF-8 before copying it, then confirms the copy with a
				// toast.
				clipText = URLDecoder.decode(mParams.get("text"), "utf8");
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("text", clipText);
				clipboard.setPrimaryClip(clip);
				showToast("클립보드에 복사되었습니다.");

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			break;
		case "toast":
			String toastText = null;
			try {
				toastText = URLDecoder.decode(mParams.get("text"), "utf8");
				showToast(toastText);

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			break;
		case "close":
			((Activity)context).finish();
			break;
		case "integrity":
			Utils.getBasicIntegrity(context);
			break;
		case "onestore":
			String oneStoreUrl = base64toString(mParams.get("url"));
			Intent oneStoreIntent = new Intent(Intent.ACTION_VIEW);

			if (oneStoreUrl.startsWith("onestore://")) {
				oneStoreIntent.setData(Uri.parse(oneStoreUrl));

				try {
					context.startActivity(oneStoreIntent);
				} catch(Exception e) {
					alertConfirm = new AlertDialog.Builder(context);
					alertConfirm.setTitle("알림").setMessage("ONE 스토어 앱이 설치되어 있지 않습니다.\nONE 스토어 설치 후 다시 시도해 주세요.")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.onestore.co.kr"));
								context.startActivity(intent);
							}
						}).setCancelable(false).create()
					.show();
				}
			}
			break;
		}
	}

	/**
	 * Holds the last ad_no sent by set_ad, or the value given to setAdNo.
	 */
	public String getAdNo(){
		return mAdNo;
	}

	public Hashtable<String,String> getParam(){
		return mParams;
	}

	/**
	 * Parses only commands that start with CMD_PREFIX. The rest is split on & and each part on =,
	 * keeping the first two pieces. For example, "app_cmd>action=toast&text=hi" stores
	 * action=toast and text=hi. "a=b=c" stores only b, and parts without = are skipped. Any
	 * prefixed string returns true.
	 */
	public boolean isAppCommand(String strCommand) {
		if(!strCommand.startsWith(CMD_PREFIX))
			return false;

		strCommand = strCommand.substring(CMD_PREFIX.length());

		String[] args = strCommand.split("\\&");
		for(int i=0; i<args.length; i++) {
			String[] param =  args[i].split("\\=");
			if (param.length >= 2)
				mParams.put(param[0], param[1]);
		}

		return true;
	}

	public void setAdNo(String adNo){
		mAdNo = adNo;
	}

	/**
	 * Uses the application context of the shared static context, so it needs an instance that has
	 * not been destroyed.
	 */
	public void showToast(String msg) {
		Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

}
