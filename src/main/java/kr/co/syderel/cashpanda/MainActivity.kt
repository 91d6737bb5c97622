/*
 * Hosts the Flutter UI and connects it to native ad-wall libraries and device services through
 * method channels that are registered when the engine is configured. Each channel handler picks a
 * branch by method name, calls a helper on this activity, and answers through
 * MethodChannel.Result, often later from a library callback. userIdx is shared state: the init or
 * getAdList calls store it, and the helpers read it with !!, so Dart must send it first. The
 * NASWall ad list is cached by index so that a later click call can find its item. ad_no is
 * written to shared preferences from the install referrer and read back by getAdNo.
 */
package kr.co.syderel.cashpanda

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.RemoteException
import android.telephony.TelephonyManager
import android.util.Log

import com.brabelor.lib.BrabelorSession
import com.nextapps.naswall.NASWall

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.net.URISyntaxException
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

import org.json.JSONArray
import org.json.JSONObject

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

/**
 * Implementing InstallReferrerStateListener lets setAdNo pass this activity to startConnection, so
 * the setup result comes back to onInstallReferrerSetupFinished.
 */
class MainActivity : FlutterActivity(), InstallReferrerStateListener {
    /**
     * Both lateinit fields are assigned in configureFlutterEngine, and every handler reads them,
     * so any call that arrives before that would throw UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity
    private lateinit var context: Context
    /**
     * Each setAdNo call replaces this client, and onInstallReferrerSetupFinished reads from and
     * ends whichever client is current at that time.
     */
    private lateinit var mReferrerClient: InstallReferrerClient
    /**
     * These channel names must match the names the Dart side uses exactly, or the calls never
     * reach a handler.
     */
    private val METHOD_GET_APP_DATA_CHANNEL = "get_app_data"
    private val METHOD_APP_ALL_CHANNEL = "app_all"
    private val METHOD_NAS_WALL_CHANNEL = "nas_wall"
    private val METHOD_F_PANG_CHANNEL = "f_pang"
    private val TAG:String = "CashPanda"
    /**
     * Guards BrabelorSession.init so it runs at most once for each activity instance, even when
     * Dart sends init several times.
     */
    private var isInitBrabeLor:Boolean = false
    /**
     * Starts as "0" and is replaced by the userIdx argument from Dart. A call that leaves the
     * argument out stores null, and the later !! reads then throw.
     */
    private var userIdx:String? = "0"
    /**
     * Replaced as a whole on each successful NASWall list callback, and its positions become the
     * idx values sent to Dart.
     */
    private var nasWallAdList:ArrayList<com.nextapps.naswall.a_2> = ArrayList()
    /**
     * Keyed by list position as a string, such as "0", "1" and "2". It is swapped in only after
     * the whole list has been built.
     */
    private var nasWallAdInfoMap:Map<String, com.nextapps.naswall.a_2> = LinkedHashMap()

    /**
     * FlutterActivity calls this when an engine is attached. The activity and context fields are
     * set before the channels are registered because every handler uses them.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        activity = this
        context = applicationContext
        setMethodGetAppData()
        setMethodNasWall()
        setMethodBrabeLor()
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect. The byte array reaches Dart
     * through the standard codec as a Uint8List.
     */
    private fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)

        return stream.toByteArray()
    }

    fun initAppAll() {
    }

    fun showAppAll() {
    }

    /**
     * Replies true when NASWall.g returns without throwing and false when it throws, so Dart
     * always gets exactly one answer.
     */
    fun initNasWall(result: MethodChannel.Result) {
        try {
            NASWall.g(activity, false)
            result.success(true)
        } catch (e:Exception) {
            Log.d(TAG, e.toString())
            result.success(false)
        }
    }

    /**
     * Replies from the callback rather than at once. On success Dart gets a JSON array string with
     * one object per ad, and an error callback or a thrown exception gives the literal string
     * "null", not a null value.
     */
    fun getNasWallAdList(result: MethodChannel.Result) {
        try {
            NASWall.e(activity, userIdx!!, object : NASWall.a_2{
                override fun OnSuccess(arrayList: ArrayList<com.nextapps.naswall.a_2>) {
                    nasWallAdList = arrayList
                    val adListData = JSONArray()
                    // Entries are collected in a local mutable map and then copied into
                    // nasWallAdInfoMap, so a click never sees a half-built map.
                    val naswallAdInfoMap = mutableMapOf<String, com.nextapps.naswall.a_2>()
                    for(i in nasWallAdList.indices) {
                        val nasAdInfo = nasWallAdList[i]
                        val jsonItem = JSONObject()
                        // idx is the position in the list, so the third ad gets "2". Dart sends
                        // that same string back to clickNasWallItem.
                        jsonItem.put("idx",i.toString())
                        jsonItem.put("title",nasAdInfo.k())
                        jsonItem.put("iconUrl",nasAdInfo.d())
                        jsonItem.put("missionText",nasAdInfo.f())
                        jsonItem.put("adPrice",nasAdInfo.b())
                        jsonItem.put("rewardPrice",nasAdInfo.h())
                        jsonItem.put("rewardUnit",nasAdInfo.i())
                        adListData.put(jsonItem)
                        // Uses the same key as the idx field above, which keeps the JSON and the
                        // cached map aligned until the next list fetch replaces both.
                        naswallAdInfoMap.put(i.toString(), nasAdInfo)
                    }
                    nasWallAdInfoMap = naswallAdInfoMap.toMap()
                    result.success(adListData.toString())
                }
                override fun OnError(i: Int) {
                    result.success("null")
                }
            })
        } catch (e:Exception) {
            Log.d(TAG, e.toString())
            result.success("null")
        }
    }

    /**
     * idx must come from the latest getNasWallAdList reply. The reply is a JSON object string with
     * result "Y" and the url, or result "N" with a message stored in the url field.
     */
    fun clickNasWallItem(idx: String, result: MethodChannel.Result) {
        val jsonItem = JSONObject()
        // An idx that does not match any key gives null here, and that null is passed on to
        // NASWall.i as it is.
        NASWall.i(activity, nasWallAdInfoMap[idx], object : NASWall.d_2 {
            // 정상적으로 받았을 때
            override fun OnSuccess(nasAdInfo: com.nextapps.naswall.a_2, url: String) {
                // If building or sending the Y reply throws before isSent becomes true, the N
                // fallback below is sent instead.
                var isSent = false
                try {
                    jsonItem.put("result", "Y")
                    jsonItem.put("url", url)
                    isSent = true
                    result.success(jsonItem.toString())
                } catch (e: Exception) {
                }
                if (!isSent) {
                    jsonItem.put("result", "N")
                    jsonItem.put("url", "캠페인에 참여할 수 없습니다")
                    result.success(jsonItem.toString())
                }
            }

            // 실패했을 때
            override fun OnError(nasAdInfo: com.nextapps.naswall.a_2, errorNo: Int) {
                // The code is prefixed in brackets, so errorNo -20001 gives "[-20001] " followed
                // by its message. -10001 and -20001 each get their own text, and every other code
                // shares one general message.
                var errMsg = "[" + errorNo + "] "
                errMsg += if (errorNo == -10001) {
                    "종료된 캠페인입니다"
                } else if (errorNo == -20001) {
                    "이미 참여한 캠페인입니다"
                } else {
                    "캠페인에 참여할 수 없습니다"
                }
                jsonItem.put("result", "N")
                jsonItem.put("url", errMsg)
                result.success(jsonItem.toString())
            }

            // Sends no reply, because only OnSuccess and OnError answer the call.
            override fun OnComplete(nasAdInfo: com.nextapps.naswall.a_2) {

            }
        })
    }

    /**
     * Sends the Bitmap from NASWall.f to Dart as PNG bytes.
     */
    fun getNasWallCsImage(result: MethodChannel.Result) {
        val bitmap = NASWall.f()
        result.success(bitmapToByteArray(bitmap))
    }

    fun clickNasWallCsImage() {
        NASWall.j(activity)
    }

    fun setMethodAppAll() {
        MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, METHOD_APP_ALL_CHANNEL)
                .setMethodCallHandler { call, result ->
                    try {
                        when {
                            call.method.equals("init") -> {

                                userIdx = call.argument("userIdx")
                                initAppAll()
                            }
                            call.method.equals("show") -> {
                                showAppAll()
                            }
                        }
                    } catch (e:URISyntaxException) {
                        result.notImplemented()
                    } catch (e:ActivityNotFoundException) {
                        result.notImplemented()
                    }
                }
    }

    /**
     * init runs only once, but setDebug and setUserId run on every call, so a later init with a
     * new userIdx changes the user id without initialising again.
     */
    fun initBrabeLor() {

        if(!isInitBrabeLor) {
            BrabelorSession.init(activity);
            isInitBrabeLor = true
        }

        // 디버그 모드 설정
        BrabelorSession.setDebug(false);

        // 사용자 ID 설정
        BrabelorSession.setUserId(userIdx!!);
    }

    fun getBrabeLorAdList() {
        BrabelorSession.showAdsyncList(activity,"AdSync");
    }

    /**
     * init stores userIdx before initBrabeLor reads it with !!. getAdList and click reply null,
     * and click does nothing else.
     */
    fun setMethodBrabeLor() {
        MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, METHOD_F_PANG_CHANNEL)
                .setMethodCallHandler { call, result ->
                    try {
                        when {
                            call.method.equals("init") -> {

                                userIdx = call.argument("userIdx")
                                initBrabeLor()
                                result.success(null)
                            }
                            call.method.equals("getAdList") -> {
                                getBrabeLorAdList()
                                result.success(null)
                            }
                            call.method.equals("click") -> {
                                result.success(null)
                            }
                        }
                    } catch (e:URISyntaxException) {
                        result.notImplemented()
                    } catch (e:ActivityNotFoundException) {
                        result.notImplemented()
                    }
                }
    }

    /**
     * Only URISyntaxException and ActivityNotFoundException are turned into notImplemented. Any
     * other exception thrown in a branch is not caught here.
     */
    fun setMethodNasWall() {
        MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, METHOD_NAS_WALL_CHANNEL)
                .setMethodCallHandler { call, result ->
                    try {
                        when {
                            call.method.equals("init") -> {
                                initNasWall(result)
                            }
                            call.method.equals("getAdList") -> {
                                // The list fetch reads userIdx with !!, so this argument has to be
                                // present on every getAdList call.
                                userIdx = call.argument("userIdx")
                                getNasWallAdList(result)
                            }
                            call.method.equals("click") -> {
                                // A missing idx becomes "", which matches no key in
                                // nasWallAdInfoMap.
                                val idx:String = call.argument<String>("idx") ?: ""
                                clickNasWallItem(idx, result)
                            }
                            call.method.equals("getCsImage") -> {
                                getNasWallCsImage(result)
                            }
                            call.method.equals("clickCsImage") -> {
                                clickNasWallCsImage()
                                result.success(null)
                            }
                        }
                    } catch (e:URISyntaxException) {
                        result.notImplemented()
                    } catch (e:ActivityNotFoundException) {
                        result.notImplemented()
                    }
                }
    }

    fun setMethodGetAppData() {
        MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, METHOD_GET_APP_DATA_CHANNEL)
                .setMethodCallHandler { call, result ->
                    var url:String?
                    when {
                        // This branch matches the method name only when it is spelled exactly as
                        // "getTelecome".
                        call.method.equals("getTelecome") -> {
                            try {
                                result.success(getNetworkOperatorName(context))
                            } catch (e:URISyntaxException) {
                                result.notImplemented()
                            } catch (e:ActivityNotFoundException) {
                                result.notImplemented()
                            }
                        }
                        call.method.equals("getAppUrl") -> {
                            try {
                                url = call.argument<String>("url")!!
                                // URI_INTENT_SCHEME lets intent: URIs as well as plain ones be
                                // parsed into an Intent. Malformed input throws
                                // URISyntaxException, which is answered with notImplemented.
                                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                                // Adding BROWSABLE and clearing the component and selector leave
                                // an implicit intent. It can only reach activities that accept
                                // browsable links, not a component named inside the URI.
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                intent.component = null
                                intent.selector = null

                                // A null reply means an activity was started. Otherwise Dart
                                // receives a fallback URL to handle itself.
                                if (intent.resolveActivity(packageManager) != null) {
                                    startActivity(intent)
                                    result.success(null)
                                } else {
                                    // Prefers the browser_fallback_url extra and falls back to the
                                    // intent's data string. Both can be absent, which sends null.
                                    url = intent.getStringExtra("browser_fallback_url") ?: intent.getDataString()
                                    result.success(url)
                                }
                            } catch (e:URISyntaxException) {
                                result.notImplemented()
                            } catch (e:ActivityNotFoundException) {
                                result.notImplemented()
                            }
                        }
                        call.method.equals("isEmulator") -> {
                            try {
                                // The reply is sent from onResult, so Dart waits until the
                                // detector calls back.
                                EmulatorDetector.with(activity)
                                        .detect(object : EmulatorDetector.OnEmulatorDetectorListener {
                                            override fun onResult(isEmulator: Boolean) {
                                                result.success(isEmulator)
                                            }
                                        })
                            } catch (e:URISyntaxException) {
                                result.notImplemented()
                            } catch (e:ActivityNotFoundException) {
                                result.notImplemented()
                            }
                        }
                        call.method.equals("moveLink") -> {
                            val url = call.argument<String>("url")!!
                            val packageName = call.argument<String>("packageName")!!

                            // setPackage limits the VIEW intent to that one app. If the app is not
                            // installed, startActivity throws ActivityNotFoundException and the
                            // store steps below run.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            intent.setPackage(packageName)
                            try {
                                startActivity(intent)
                            } catch (ex: ActivityNotFoundException) {
                                // 1단계: 플레이스토어 앱이 있는지 확인하고 실행
                                try {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
                                } catch (exx: ActivityNotFoundException) {
                                    // 2단계: 플레이스토어 앱이 없는 경우 플레이스토어 웹을 강제 실행
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)))
                                }
                            }
                            // Replies null whichever of the three launches succeeded.
                            result.success(null)
                        }
                        call.method.equals("setAdNo") -> {
                            try {
                                // The reply goes out before the referrer is read. ad_no is stored
                                // later, in onInstallReferrerSetupFinished, so getAdNo can still
                                // return "" right after this call.
                                // A connection still open from an earlier call is ended first.
                                if (::mReferrerClient.isInitialized) mReferrerClient.endConnection()
                                mReferrerClient = InstallReferrerClient.newBuilder(this).build()
                                mReferrerClient.startConnection(this)
                                Log.d(TAG,"setAdNo")
                            } catch (e:ActivityNotFoundException) {
                                Log.d(TAG, e.toString())
                            }
                            result.success("")
                        }
                        call.method.equals("getAdNo") -> {
                            try {
                                // The file name and key must match the ones
                                // onInstallReferrerSetupFinished writes, or this always reads the
                                // default.
                                val sharedPreferences : SharedPreferences = context.getSharedPreferences("kr.co.syderel.cashpanda", Context.MODE_PRIVATE)
                                // Gives "" when no referrer has stored ad_no yet, or while
                                // setAdNo's connection is still pending.
                                val adNo = sharedPreferences.getString("ad_no","") ?: ""
                                result.success(adNo)
                            } catch (e:ActivityNotFoundException) {
                                Log.d(TAG, e.toString())
                                result.success("")
                            }
                        }
                    }
                }
    }

    /**
     * Returns the name of the registered network operator. It can be empty when the device is not
     * registered on a network.
     */
    fun getNetworkOperatorName(context: Context): String {

        val tm = (context
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        return tm.networkOperatorName
    }

    /**
     * Splits query-style text into pairs, so "ad_no=12&src=x" gives ad_no→12 and src→x. Values are
     * not URL-decoded.
     */
    fun stringToHashMap(src: String): HashMap<String, String>
    {
        val result: HashMap<String, String> = HashMap()
        val parts = src.split("&")
        for (part in parts) {
            // "a=b=c" splits into three parts and keeps only "b". "a=" splits into ["a", ""] and
            // stores an empty value.
            val item = part.split("=")
            // 키와 밸류가 있는 경우만
            if (item.size > 1) {
                // A later part with the same key overwrites the earlier one, so "k=1&k=2" keeps
                // "2".
                result[item[0]] = item[1]
            }
        }
        return result
    }

    /**
     * Runs after setAdNo's startConnection. The referrer string is parsed as pairs, and only an
     * ad_no entry is saved, so a referrer without ad_no leaves any earlier stored value unchanged.
     */
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
            // Only OK reads the referrer. Any other code stores nothing.
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                try {
                    val response = mReferrerClient.installReferrer
                    val referrerUrl: String? = response.installReferrer

                    // A null or empty referrer is skipped, and nothing is written.
                    if (referrerUrl != null && referrerUrl.length != 0) {
                        // 파라메터 추출
                        val values = stringToHashMap(referrerUrl)
                        if (values.isNotEmpty()) {
                            val adNo = values["ad_no"]
                            if (adNo != null) {
                                val sharedPreferences : SharedPreferences = context.getSharedPreferences("kr.co.syderel.cashpanda", Context.MODE_PRIVATE)
                                // apply updates the in-memory preferences at once and writes to
                                // disk later, so a getAdNo call in the same process sees the new
                                // value straight away.
                                sharedPreferences.edit().putString("ad_no", adNo).apply()
                            }
                        }
                    }

                } catch (e: RemoteException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } // 연결 성공
        }
        // The client is ended whatever the result, once the referrer has been read or not.
        mReferrerClient.endConnection()
    }

    /**
     * Does nothing, so after a dropped connection ad_no stays as it was until setAdNo is called
     * again.
     */
    override fun onInstallReferrerServiceDisconnected() {
    }
}
