/*
 * Wraps each server endpoint the app uses in a static method that builds an OkHttp request, runs
 * it synchronously on one shared client and returns the raw response text. Request fields are read
 * at call time from ParamsManager.get(context), where context is the static Context stored by the
 * constructor, so an instance must be created before any call. Most calls also send the stored
 * _Token as a login-token header. A host-keyed cookie jar replays cookies from earlier responses.
 * Network failures are printed and returned as null; only the captcha call parses the JSON itself.
 */
package com.IXSANOR.WatermarkNet.Functions;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * OkHttp网络访问工具类
 */
public class OkHttpUtil {
    // Okhttp对象
    private static OkHttpClient mOkHttpClient;
    // Context对象
    private static Context context;
    // Cookie对象
    private static ConcurrentHashMap<String, List<Cookie>> cookieStore = new ConcurrentHashMap<>();
    /**
     * Used only by the two methods that also catch general exceptions, where Log.e writes the
     * exception message under this tag.
     */
    private static final String TAG = "OkHttpUtil";

    /**
     * Package-private, so other classes in this package can read it. It is sent as the platformTag
     * field by login, registration, product, platform, feedback, professional-list and watermark
     * calls.
     */
    static final String PlatformTagStr = "ANDROID"; // 平台标记

    // 创建OkHttp
    static {
        // 按主机保存并为请求添加Cookie
        mOkHttpClient = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            // OkHttp calls this after a response that sets cookies. put replaces the host's whole
            // list, so a cookie from an earlier response that the new response omits is dropped,
            // not merged.
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                // Cookies are keyed by exact host name, so two subdomains keep separate lists. The
                // map lives only in memory and is empty again after the process restarts.
                cookieStore.put(url.host(), cookies);
            }

            // OkHttp calls this before every request, whatever the method or path, and attaches
            // whatever this returns.
            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                // The lookup uses only the host, so the same list goes out on every path of that
                // host.
                List<Cookie> cookies = cookieStore.get(url.host());
                // OkHttp needs a non-null list, so a host that has never set cookies gets a new
                // empty list here.
                return cookies != null ? cookies : new ArrayList<Cookie>();
            }
        }).build();
    }

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    OkHttpUtil(Context context) {
        // Writes the static field, so the most recently constructed instance decides the Context
        // that every static method passes to ParamsManager.get. Nothing else in the class sets it.
        OkHttpUtil.context = context;
    }

    /**
     * 登录
     *
     * @return Json字符串和登录令牌
     */
    public static ArrayList<String> WS_Login() {
        // Sends the stored credentials plus device and location fields, and sends no login-token
        // header. The result list has the body at index 0 and the token at index 1, so callers
        // read it by position.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder()
                    .add("loginName", ParamsManager.get(context)._LoginName)
                    .add("password", ParamsManager.get(context)._Password)
                    .add("platformTag", PlatformTagStr)
                    .add("deviceTag", ParamsManager.get(context)._Model)
                    .add("clientVersion", Integer.toString(ParamsManager.get(context)._Version))
                    .add("uuid", ParamsManager.get(context)._IMEI)
                    .add("longitude", ParamsManager.get(context)._Longitude)
                    .add("latitude", ParamsManager.get(context)._Latitude)
                    .add("coordType", "gcj02ll").build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/login.do").post(form).build();

            // execute() blocks the calling thread until the whole response arrives, so on Android
            // this must run off the main thread. An HTTP error status does not throw: its body is
            // returned like any other.
            Response response = mOkHttpClient.newCall(request).execute();

            // string() reads the full body into memory. Every method returns this body unchanged,
            // except the avatar upload, which edits the text first.
            String result = response.body().string();

            // Returns null when the response has no login-token header, so index 1 can be null
            // even when index 0 holds a valid body. This method only returns the value; it does
            // not store it in ParamsManager.
            String token = response.headers().get("login-token");

            // Two entries are always added, even when the token is null, so the list size is
            // always 2.
            ArrayList<String> arr = new ArrayList<>();
            arr.add(result);
            arr.add(token);

            return arr;
        } catch (IOException e) {
            // On an IOException the method returns null rather than a list, so callers must check
            // for null before indexing.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取商品信息
     *
     * @return Json字符串
     */
    public static String WS_GetProductInfo() {
        // Looks up the product whose code is the current _BarCode value, so _BarCode must be set
        // before this is called. It also sends device, location and token fields.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder()
                    .add("pcode", ParamsManager.get(context)._BarCode)
                    .add("platformTag", PlatformTagStr)
                    .add("deviceTag", ParamsManager.get(context)._Model)
                    .add("longitude", ParamsManager.get(context)._Longitude)
                    .add("latitude", ParamsManager.get(context)._Latitude)
                    .add("coordType", "gcj02ll").build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/product/get_product.do")
                    .header("login-token", ParamsManager.get(context)._Token)
                    .post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取平台信息
     *
     * @return Json字符串
     */
    public static String WS_GetPlatformInfo() {
        // Sends only the platform tag, with no token and no device fields. This is one of only two
        // methods that also catch general exceptions.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().add("platformTag", PlatformTagStr).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/platform/get_platform.do")
                    .post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Most other methods catch only IOException, so a runtime exception there reaches the
            // caller. Here it is logged under TAG and the method returns null.
            Log.e(TAG, ex.getMessage());
        }
        return null;
    }

    /**
     * 获取用户信息
     *
     * @return Json字符串
     */
    public static String WS_GetUserInfo() {
        // The builder is given no post(), so OkHttp sends a GET with no body. The token header is
        // the only input.
        try {
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/get_me.do")
                    .header("login-token", ParamsManager.get(context)._Token).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取用户积分明细列表
     *
     * @return Json字符串
     */
    public static String WS_GetUserScoreDetailList(int pageNum, int pageSize) {
        // Both numbers are sent as decimal strings; for example, pageNum 2 and pageSize 20 become
        // "2" and "20". No range checks happen here, so zero or negative values go to the server
        // as they are.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().add("pageNum", Integer.toString(pageNum)).add("pageSize", Integer.toString(pageSize)).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/score/list_scores.do")
                    .header("login-token", ParamsManager.get(context)._Token)
                    .post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 注册
     *
     * @return Json字符串
     */
    public static String WS_RegistUser(String userName, String pwd, String name) {
        // Username, password and display name come from the arguments. Device, _IMEI and location
        // fields come from ParamsManager, and the current token header is attached as well.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder()
                    .add("username", userName)
                    .add("password", pwd).add("platformTag", PlatformTagStr)
                    .add("deviceTag", ParamsManager.get(context)._Model)
                    .add("name", name)
                    .add("uuid", ParamsManager.get(context)._IMEI)
                    .add("longitude", ParamsManager.get(context)._Longitude)
                    .add("latitude", ParamsManager.get(context)._Latitude)
                    .add("coordType", "gcj02ll").build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/register_by_username.do")
                    .header("login-token", ParamsManager.get(context)._Token)
                    .post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 注册
     *
     * @return Json字符串
     */
    public static String WS_RegistUserByUUID() {
        // The account is identified by the _IMEI value alone, along with device and location
        // fields. There are no credential arguments.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder()
                    .add("uuid", ParamsManager.get(context)._IMEI)
                    .add("platformTag", PlatformTagStr)
                    .add("deviceTag", ParamsManager.get(context)._Model)
                    .add("longitude", ParamsManager.get(context)._Longitude)
                    .add("latitude", ParamsManager.get(context)._Latitude)
                    .add("coordType", "gcj02ll").build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/register_by_uuid.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 注册微信账号
     *
     * @return Json字符串
     */
    public static String WS_RegistUserByWeChat() {
        // Sends the _WXCode value from ParamsManager, which must be filled in before this call
        // because it is read when the request is built.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder()
                    .add("code", ParamsManager.get(context)._WXCode)
                    .add("uuid", ParamsManager.get(context)._IMEI)
                    .add("platformTag", PlatformTagStr)
                    .add("deviceTag", ParamsManager.get(context)._Model)
                    .add("longitude", ParamsManager.get(context)._Longitude)
                    .add("latitude", ParamsManager.get(context)._Latitude)
                    .add("coordType", "gcj02ll").build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/register_by_wechat.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 注册QQ账号
     *
     * @return Json字符串
     */
    public static String WS_RegistUserByQQ() {
        // Sends both _AccessToken and _QQOpenID from ParamsManager. The bind call below sends the
        // same pair, but without device or location fields.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder()
                    .add("accessToken", ParamsManager.get(context)._AccessToken)
                    .add("openId", ParamsManager.get(context)._QQOpenID)
                    .add("uuid", ParamsManager.get(context)._IMEI)
                    .add("platformTag", PlatformTagStr)
                    .add("deviceTag", ParamsManager.get(context)._Model)
                    .add("longitude", ParamsManager.get(context)._Longitude)
                    .add("latitude", ParamsManager.get(context)._Latitude)
                    .add("coordType", "gcj02ll").build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/register_by_qq.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 注册手机账号
     *
     * @return Json字符串
     */
    public static String WS_RegistUserByMobile(String mobile, String code) {
        // The mobile number and validCode come from the arguments. Every other field is the same
        // as in the other registration calls.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder()
                    .add("mobile", mobile)
                    .add("validCode", code)
                    .add("uuid", ParamsManager.get(context)._IMEI)
                    .add("platformTag", PlatformTagStr)
                    .add("deviceTag", ParamsManager.get(context)._Model)
                    .add("longitude", ParamsManager.get(context)._Longitude)
                    .add("latitude", ParamsManager.get(context)._Latitude)
                    .add("coordType", "gcj02ll").build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/register_by_mobile.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 短信验证码
     *
     * @return Json字符串
     */
    public static String WS_Send_Sms_ValidateCode(String mobile, String captchaKey, String captcha) {
        // Sends no token or cookies beyond what the jar holds. captchaKey goes out as key, which
        // is the same field name WS_Captcha reads its key from.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().add("mobile", mobile).add("key", captchaKey).add("captcha", captcha).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/common/send_sms_code.do").post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 邮件验证码
     *
     * @return Json字符串
     */
    public static String WS_Send_Email_ValidateCode(String email, String captchaKey, String captcha) {
        // Has the same shape as the SMS request, with email in place of mobile, and sends no
        // login-token header.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().add("email", email)
                    .add("key", captchaKey).add("captcha", captcha).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/common/send_email_code.do").post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 验证码
     *
     * @return 验证码图片数据和键，失败时为null
     */
    public static CaptchaData WS_Captcha() {
        // A GET with no body and no token. Unlike the other methods, it parses the response and
        // returns the image bytes and key instead of the raw text.
        try {
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/common/captcha.do").build();
            // 获取结果
            String result = mOkHttpClient.newCall(request).execute().body().string();
            // 创建要返回的对象
            CaptchaData cData = new CaptchaData();
            // 将Json数据转换为JsonObject
            JSONObject jsonObject = new JSONObject(result);
            // Android's org.json getString also turns a numeric value into text, so a status of 0
            // and a status of "0" both work. A non-numeric status makes parseInt throw, and the
            // general catch then returns null.
            String status = jsonObject.getString("status");
            String data = jsonObject.getString("data");
            // data is parsed before the status is checked. A failure response with no data object
            // therefore throws here, and the method returns null through the catch blocks.
            JSONObject dataObject = new JSONObject(data);
            // 成功
            if (Integer.parseInt(status) == 0) {
                String image = dataObject.getString("image");
                // Only the gif data-URI prefix is recognised. For "data:image/gif;base64,AAAA",
                // splitting on commas gives index 1 = "AAAA", which is then decoded.
                if (image.contains("data:image/gif;base64,")) {
                    cData.Byte_CaptchaData = Base64.decode(image.split(",")[1], Base64.DEFAULT);
                } else {
                    // Any other string, including a data URI with a different image type, is
                    // decoded whole. Input that is not valid Base64 throws, and the general catch
                    // returns null.
                    cData.Byte_CaptchaData = Base64.decode(image, Base64.DEFAULT);
                }
                // This key must be sent back together with the typed captcha text by the SMS or
                // email code requests.
                cData.Key_CaptchaData = dataObject.getString("key");
                return cData;
            }
            // 失败
            else {
                // A non-zero status also returns null, so callers cannot tell a server refusal
                // apart from a network or parse failure.
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * 绑定邮箱
     *
     * @return Json字符串
     */
    public static String WS_BindingEmail(String email, String code) {
        // Sends the email address and the validCode from the arguments, with the token header.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().add("email", email).add("validCode", code).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/bind_email.do")
                    .header("login-token", ParamsManager.get(context)._Token)
                    .post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 绑定QQ
     *
     * @return Json字符串
     */
    public static String WS_BindingQQ() {
        // Takes both values from ParamsManager and no arguments, so _AccessToken and _QQOpenID
        // must already be set.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder()
                    .add("accessToken", ParamsManager.get(context)._AccessToken)
                    .add("openId", ParamsManager.get(context)._QQOpenID).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/bind_qq.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 绑定微信
     *
     * @return Json字符串
     */
    public static String WS_BindingWechat() {
        // Sends only _WXCode and the token header.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().add("code", ParamsManager.get(context)._WXCode).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/bind_wechat.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解绑QQ
     *
     * @return Json字符串
     */
    public static String WS_UnBindingQQ() {
        // The form is empty but still passed to post(), so the request is a POST with a
        // zero-length form body. The login-token header is its only input.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/unbind_qq.do")
                    .header("login-token", ParamsManager.get(context)._Token)
                    .post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解绑微信
     *
     * @return Json字符串
     */
    public static String WS_UnBindingWechat() {
        // Same empty-form POST as the QQ unbind; only the endpoint differs.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/unbind_wechat.do")
                    .header("login-token", ParamsManager.get(context)._Token)
                    .post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解绑手机
     *
     * @return Json字符串
     */
    public static String WS_UnBindingMobile() {
        // Same empty-form POST; the login-token header is the only input.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/unbind_mobile.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解绑邮箱
     *
     * @return Json字符串
     */
    public static String WS_UnBindingEmail() {
        // Same empty-form POST; the login-token header is the only input.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/unbind_email.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 是否已收藏
     *
     * @return Json字符串
     */
    public static String WS_IsFavorited() {
        // The three favorite calls send the same single pcode field taken from _BarCode, and
        // differ only in the endpoint.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().add("pcode", ParamsManager.get(context)._BarCode).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/favorite/check_favorite.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 增加用户收藏
     *
     * @return Json字符串
     */
    public static String WS_AddUserFavorite() {
        // Adds the product named by the current _BarCode value.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().add("pcode", ParamsManager.get(context)._BarCode).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/favorite/add_favorite.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 删除用户收藏
     *
     * @return Json字符串
     */
    public static String WS_DeleteUserFavorite() {
        // Removes the product named by the current _BarCode value.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().add("pcode", ParamsManager.get(context)._BarCode).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/favorite/delete_favorite.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 用户反馈
     *
     * @return Json字符串
     */
    public static String WS_UserFeedback(String contact, String content) {
        // Sends the feedback text and contact from the arguments, plus the platform tag and token
        // header. Empty strings are sent as they are.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().add("platformTag", PlatformTagStr)
                    .add("feedbackContent", content).add("userContact", contact).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/feedback/add_feedback.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 绑定手机
     *
     * @return Json字符串
     */
    public static String WS_BindingMobile(String mobile, String code) {
        // Sends mobile and validCode from the arguments. The registration-by-mobile call uses the
        // same field names.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().add("mobile", mobile).add("validCode", code).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/bind_mobile.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取用户积分详情
     *
     * @return Json字符串
     */
    public static String WS_GetUserScoreDetail(int scoreId) {
        // The id is sent as its decimal string; for example, 42 becomes "42".
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().add("scoreId",
                    Integer.toString(scoreId)).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/score/get_score.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 水印文件识别
     *
     * @return Json字符串
     */
    public static String WS_WatermarkDetect(File file) {
        // The file part is always labelled application/zip, whatever the file's name or content.
        // The other parts carry product, device, _ZorD and location fields.
        try {
            // 文件类型
            MediaType MediaTypeFile = MediaType.parse("application/zip; charset=utf-8");
            // OkHttp reads the file from disk when the body is written during execute(). A missing
            // or unreadable file therefore surfaces as an IOException there, and the method
            // returns null.
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("upload_file", file.getName(),
                            RequestBody.create(MediaTypeFile, file))
                    .addFormDataPart("pcode", ParamsManager.get(context)._BarCode)
                    .addFormDataPart("platformTag", PlatformTagStr)
                    .addFormDataPart("deviceTag", ParamsManager.get(context)._Model)
                    .addFormDataPart("zord", Integer.toString(ParamsManager.get(context)._ZorD))
                    .addFormDataPart("longitude", ParamsManager.get(context)._Longitude)
                    .addFormDataPart("latitude", ParamsManager.get(context)._Latitude)
                    .addFormDataPart("coordType", "gcj02ll")
                    .build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/watermark/detect.do").post(body)
                    .header("login-token",  ParamsManager.get(context)._Token).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 变更用户名
     *
     * @return Json字符串
     */
    public static String WS_Update_Username(String username) {
        // Sends the new username with the token header; no checks on the argument happen here.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().add("username", username).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/update_username.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 变更昵称
     *
     * @return Json字符串
     */
    public static String WS_Update_Name(String name) {
        // Same pattern as the username update, using the name field.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().add("name", name).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/update_name.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 变更性别
     *
     * @return Json字符串
     */
    public static String WS_Update_Gender(int gender) {
        // The int is sent as its decimal string; for example, 1 becomes "1". Allowed values are
        // not checked here.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().add("gender", Integer.toString(gender)).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/update_gender.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 变更密码
     *
     * @return Json字符串
     */
    public static String WS_Update_Password(String oldPassword, String newPassword) {
        // Both the old and new passwords go in one form. The token header identifies the session.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().add("oldPassword", oldPassword)
                    .add("newPassword", newPassword).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/update_password.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取专业版商品列表
     *
     * @return Json字符串
     */
    public static String WS_GetProfessionalList() {
        // Sends the platform tag and the token header and returns the list as raw JSON text.
        try {
            // 请求参数
            RequestBody form = new FormBody.Builder().add("platformTag", PlatformTagStr).build();
            // 创建请求
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/product/get_vip.do")
                    .header("login-token", ParamsManager.get(context)._Token).post(form).build();
            // 返回
            return mOkHttpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 修改头像
     *
     * @return Json字符串
     */
    public static String WS_Update_avatar(String filePath) {
        // Builds a single-part upload whose media type is chosen from the file's extension. The
        // body text is rewritten before it is returned.
        try {
            // 获取文件
            File file = new File(filePath);
            // 文件类型（扩展名不含点）
            MediaType MediaTypeFile;
            // Returns the text after the last dot. With no usable dot it returns the whole path,
            // which then falls through to the final else branch.
            String sufName = getExtensionName(filePath);
            // Comparison ignores case; for example, "/sdcard/a.JPG" gives "JPG", which matches the
            // jpeg branch.
            if (sufName.equalsIgnoreCase("jpg") || sufName.equalsIgnoreCase("jpeg")) {
                MediaTypeFile = MediaType.parse("image/jpeg; charset=utf-8");
            } else if (sufName.equalsIgnoreCase("tif") || sufName.equalsIgnoreCase("tiff")) {
                MediaTypeFile = MediaType.parse("image/tiff; charset=utf-8");
            } else if (sufName.equalsIgnoreCase("gif")) {
                MediaTypeFile = MediaType.parse("image/gif; charset=utf-8");
            } else if (sufName.equalsIgnoreCase("png")) {
                MediaTypeFile = MediaType.parse("image/png; charset=utf-8");
            } else if (sufName.equalsIgnoreCase("bmp")) {
                // BMP files are labelled application/x-bmp rather than an image/ type.
                MediaTypeFile = MediaType.parse("application/x-bmp; charset=utf-8");
            } else {
                // Any other extension, including a path with no extension, gets the result of
                // parsing an empty string.
                MediaTypeFile = MediaType.parse("");
            }
            // Unlike the watermark upload, only the file part is sent, with no device or location
            // fields.
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("upload_file", file.getName(), RequestBody.create(MediaTypeFile, file))
                    .build();
            // The header is set after post(), which is fine because the builder applies both
            // regardless of order.
            Request request = new Request.Builder().url("https://api.app-server.example/api/app/user/update_avatar.do").post(body)
                    .header("login-token", ParamsManager.get(context)._Token).build();
            // JSON null values become empty strings; the text stays valid JSON.
            return mOkHttpClient.newCall(request).execute().body().string().replace(":null", ":\"\"");
        } catch (IOException e) {
            // A missing file surfaces here as an IOException when the body is written, and the
            // method then returns null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取文件扩展名
     *
     * @return 文件扩展名（不含点）
     */
    private static String getExtensionName(String filename) {
        // Null or empty input skips the search and is returned unchanged at the end.
        if ((filename != null) && (filename.length() > 0)) {
            // The search covers the whole string, directories included; for example, "/a.b/photo"
            // gives "b/photo".
            int dot = filename.lastIndexOf('.');
            // A dot as the final character fails this test. For example, "photo." has dot 5 and
            // length 6, and 5 < 5 is false.
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                // For "photo.png", dot is 5, so the result is "png", without the dot.
                return filename.substring(dot + 1);
            }
        }
        // Reached for null, empty and dotless names, and for a name ending in a dot, returning the
        // input unchanged.
        return filename;
    }

}
