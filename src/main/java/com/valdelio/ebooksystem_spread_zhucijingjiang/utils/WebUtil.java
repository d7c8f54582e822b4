/*
 * HTTP helpers for the app: fetching pages, posting forms, and reading responses as text, JSON
 * objects, decrypted text or WebResponse wrappers for JavaScript callers. Every static request
 * follows the same path: caller headers are copied in, checkHeaders sets User-Agent and a Cookie
 * header, a fresh DefaultHttpClient executes it, and updateLastCookies runs. The Cookie header
 * comes from getCookieStr, which merges cookies saved in a PreferencesCookieStore with four
 * entries built from device, channel, version and user data. The cookie-part helpers read the
 * static context, so setContext must run before them. Diagnostic methods at the end trace
 * redirects, look up the public IP and read DNS servers from system properties.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.utils;

import android.content.Context;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.app.App;
import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppFeedbackResponse;
import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppVersionInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.WebResponse;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserManager;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Http操作通用工具
 */
public class WebUtil
{
	private final static String TAG = WebUtil.class.getSimpleName();
	/**
	 * Passed as is to AppInfo, DeviceUtil and UserManager by the cookie-part helpers; it stays
	 * null until setContext is called, while getCookieStr and getLastCookieStore use the
	 * application context instead.
	 */
	private static Context context = null;

	/**
	 * 设置Context
	 *
	 */
	public static void setContext(Context ctx)
	{
		context = ctx;
	}

	/**
	 * 抠取网页内容
	 * @param address
	 * @return
	 */
	public String crawl(String address)
	{
		String result = "";
		// An empty address returns "" without making any request.
		if (address.equals(""))
		{
			return result;
		}
		HttpGet httpRequest = new HttpGet(address);
		try
		{
			DefaultHttpClient httpClient = new DefaultHttpClient();

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// Only status 200 reads the body; any other status is logged and the result stays "".
			if (httpResponse.getStatusLine().getStatusCode() == 200)
			{
				result = EntityUtils.toString(httpResponse
						.getEntity());
			}
			else
			{
				Log.e(TAG, "Error Response" + httpResponse.getStatusLine().toString());
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage().toString());
		}
		return result;
	}

	/***
	 * 获取最新版本信息
	 * @param address
	 * @return
	 */
	public AppVersionInfo getLatestVersion(String address)
	{
		AppVersionInfo ver = new AppVersionInfo();
		String result = crawl(address);
		Gson gson = new Gson();
		// Whatever crawl returns is parsed directly; when crawl fails it yields "", and Gson
		// returns null for empty input, so callers can receive null instead of an object.
		ver = gson.fromJson(result, AppVersionInfo.class);
		return ver;
	}

	/***
	 * 提交意见反馈
	 * @param address
	 * @param params
	 * @return
	 */
	public AppFeedbackResponse postFeedback(String address,List<NameValuePair> params)
	{
		AppFeedbackResponse feedbackResponse = new AppFeedbackResponse();
		HttpPost request = new HttpPost(address);
		String jsonResponse = "";
		try
		{
			// Parameters are form-encoded as UTF-8, so non-ASCII feedback text is sent intact.
			request.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			DefaultHttpClient httpClient = getHttpClient();
			HttpResponse httpResponse = httpClient.execute(request);
			if(httpResponse.getStatusLine().getStatusCode()==200){
				jsonResponse = EntityUtils.toString(httpResponse.getEntity());
			}else
				Log.e(TAG, "Error Response" + httpResponse.getStatusLine().toString());
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage().toString());
		}
		Gson gson = new Gson();
		// jsonResponse stays "" on a non-200 status or an exception, and Gson then returns null,
		// so callers must check for null.
		feedbackResponse = gson.fromJson(jsonResponse, AppFeedbackResponse.class);
		return feedbackResponse;
	}

    /**
     * 得到原始的DefaultHttpClient
     *
     * @return
     */
    private static DefaultHttpClient getHttpClient() {
        // A new client is made for each request, so no connection or cookie state is carried
        // between calls; continuity comes only from the Cookie header that checkHeaders builds.
        return new DefaultHttpClient();
    }

    /**
     * 设置User-Agent、cookie
     * @param httpRequest
     */
    private static void checkHeaders(HttpRequestBase httpRequest) {
        //"ua"不要随意更改
        String generalUa = System.getProperty("http.agent");
        // The existing comment asks that this string not be changed freely.
        String customUa = "android.zaxue.zaxue_android";

        String userAgent = "";
        // Example: with http.agent "Dalvik/2.1.0", the header becomes "Dalvik/2.1.0
        // android.zaxue.zaxue_android"; with a null or empty property, it starts with a space.
        if (generalUa != null && !generalUa.equals("")) {
            userAgent += generalUa;
        }
        if (customUa != null && !customUa.equals("")) {
            userAgent += " " + customUa;
        }

        //设置
        final String userAgentName = "User-Agent";
        // setHeader replaces an existing header, so a caller-supplied User-Agent is overwritten
        // and calling this twice still leaves exactly one header.
        if (httpRequest.containsHeader(userAgentName)) {
            httpRequest.setHeader(userAgentName, userAgent);
        } else {
            httpRequest.addHeader(userAgentName, userAgent);
        }

        final String cookieName = "Cookie";
        String cookieStr = WebUtil.getCookieStr();
        // The Cookie header is set only when getCookieStr returns non-empty text, and like
        // User-Agent it replaces any Cookie header the caller passed.
        if (cookieStr != null && cookieStr.length() > 0) {
            if (httpRequest.containsHeader(cookieName)) {
                httpRequest.setHeader(cookieName, cookieStr);
            } else {
                httpRequest.addHeader(cookieName, cookieStr);
            }
        }

    }

    /**
     * 执行Http GET
     *
     * @param url
     * @return
     */
    public static String httpGet(String url) {
        String result = "";
        try {
            DefaultHttpClient httpClient = getHttpClient();
            HttpGet httpRequest = new HttpGet(url);
            // This overload has no custom headers, so only User-Agent and Cookie are added before
            // execution.
            checkHeaders(httpRequest);
            HttpResponse response = httpClient.execute(httpRequest);

            //更新Cookie
            updateLastCookies(httpClient);

            // The status code is not checked, so an error page body is returned like a success
            // body.
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            // readLine strips line breaks and the lines are joined directly, so "a\nb" becomes
            // "ab"; the reader uses the platform default charset.
            while((line = reader.readLine())!=null) {
                result += line;
            }
        } catch (Exception e) {
            result = "";
            Log.d(TAG, "http-exception" + e.getMessage());
        }
        return result;
    }

    /**
     * 执行Http GET
     *
     * @param url
     * @param headers
     * @return
     */
    public static String httpGet(String url, Map<String, String> headers) {
        // Any failure, including header or URL errors, ends in the catch and returns "".
        String result = "";
        try {
            HttpGet httpRequest = new HttpGet(url);

            //添加headers
            if (null != headers && headers.size() > 0) {
                Iterator<String> it = headers.keySet().iterator();
                while (it.hasNext()) {
                    String name = it.next();
                    // Headers with a null or empty name or value are skipped instead of being sent
                    // blank.
                    if (null == name || name.equals("")) {
                        continue;
                    }
                    //value
                    String value = headers.get(name);
                    if (null == value || value.equals("")) {
                        continue;
                    }
                    httpRequest.addHeader(name, value);
                }
            }

            checkHeaders(httpRequest);

            //Get-->Execute
            DefaultHttpClient httpClient = getHttpClient();
            //再检查一次
            checkHeaders(httpRequest);
            // Both checkHeaders calls find their headers already set on the second pass, so they
            // are replaced rather than duplicated.
            HttpResponse response = httpClient.execute(httpRequest);

            //更新Cookie
            updateLastCookies(httpClient);

            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while((line = reader.readLine())!=null) {
                result += line;
            }
        } catch (Exception e) {
            result = "";
            Log.d(TAG, "http-exception" + e.getMessage());
        }
        return result;
    }


    /**
     * 执行Http GET
     * 用于JS调用
     *
     * @param url
     * @param headers
     * @return
     */
    public static WebResponse httpGetForJS(String url, Map<String, String> headers) {

        // Unlike httpGet, failures are reported through the WebResponse fields instead of a bare
        // empty string.
        String detailInfo = "";
        WebResponse wbResponse = new WebResponse();
        try {
            HttpGet httpGetRequest = new HttpGet(url);

            //添加headers
            if (null != headers && headers.size() > 0) {
                Iterator<String> it = headers.keySet().iterator();
                while (it.hasNext()) {
                    String name = it.next();
                    if (null == name || name.equals("")) {
                        continue;
                    }
                    //value
                    String value = headers.get(name);
                    if (null == value || value.equals("")) {
                        continue;
                    }
                    httpGetRequest.addHeader(name, value);
                }
            }

            checkHeaders(httpGetRequest);

            //Get-->Execute
            DefaultHttpClient httpClient = getHttpClient();
            //再检查一次
            checkHeaders(httpGetRequest);
            HttpResponse response = httpClient.execute(httpGetRequest);

            //获取HTTP响应
            int code = response.getStatusLine().getStatusCode();
            // The HTTP code is recorded as a string for every reply, including non-200 ones, and
            // the body is read whatever the code.
            wbResponse.httpCode = code + "";

            //更新Cookie
            updateLastCookies(httpClient);

            //获取HTTP的结果
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            while ((line = reader.readLine()) != null) {
                detailInfo += line;
            }

            // status and message are not set on success, so they keep whatever WebResponse gives
            // them by default.
            wbResponse.serverResponse = detailInfo;

        } catch (Exception e) {
            // On an exception, status "-1" marks failure and message carries the exception text;
            // httpCode keeps its value only if the reply had already arrived.
            wbResponse.status = "-1";
            wbResponse.message = e.getLocalizedMessage();
            wbResponse.serverResponse = "";

            e.printStackTrace();
        }
        return wbResponse;
    }


    /**
     * 执行HTTP POST
     *
     * @param url
     * @param headers
     * @param data
     * @return
     */
    public static String httpPost(String url, Map<String, String> headers, List<NameValuePair> data ) {
        //如果url为空，pass
        if (null == url || url.equals("")) {
            // A null or empty url returns null, while every later failure returns "", so callers
            // can tell an invalid url from a failed request.
            return null;
        }

        String result = "";
        try {
            HttpPost httpPostRequest = new HttpPost(url);

            //添加headers
            if (null != headers && headers.size() > 0) {
                Iterator<String> it = headers.keySet().iterator();
                while (it.hasNext()) {
                    String name = it.next();
                    if (null == name || name.equals("")) {
                        continue;
                    }
                    //value
                    String value = headers.get(name);
                    if (null == value || value.equals("")) {
                        continue;
                    }
                    httpPostRequest.addHeader(name, value);
                }
            }

            checkHeaders(httpPostRequest);

            //添加post数据
            if (null != data) {
                //设置post参数
                httpPostRequest.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
            }

            DefaultHttpClient httpClient = getHttpClient();
            //post执行
            HttpResponse httpResponse = httpClient.execute(httpPostRequest);

            //更新Cookie
            updateLastCookies(httpClient);

            // Only status 200 fills the result; other codes are logged with the url and return "".
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                //获取响应
                result = EntityUtils.toString(httpResponse.getEntity());
            } else {
                Log.e(TAG, "httpPost(), response status: " + httpResponse.getStatusLine().toString()
                + ", url: " + url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "httpPost() error: " + e.getMessage());
        }

        return result;
    }

    /**
     * 执行HTTP POST (对返回数据用cipher解密)
     *
     * @param url
     * @param headers
     * @param data
     * @return
     */
    public static String httpPost(String url, Map<String, String> headers, List<NameValuePair> data, Cipher cipher) {
        //如果url为空，pass
        if (null == url || url.equals("")) {
            // Same request path as the plain httpPost; only the reading of the body differs.
            return null;
        }

        String result = "";
        ByteArrayOutputStream baos = null;
        CipherInputStream cipherInputStream = null;
        try {
            HttpPost httpPostRequest = new HttpPost(url);

            //添加headers
            if (null != headers && headers.size() > 0) {
                Iterator<String> it = headers.keySet().iterator();
                while (it.hasNext()) {
                    String name = it.next();
                    if (null == name || name.equals("")) {
                        continue;
                    }
                    //value
                    String value = headers.get(name);
                    if (null == value || value.equals("")) {
                        continue;
                    }
                    httpPostRequest.addHeader(name, value);
                }
            }

            checkHeaders(httpPostRequest);

            //添加post数据
            if (null != data) {
                //设置post参数
                httpPostRequest.setEntity(new UrlEncodedFormEntity(data,"UTF-8"));
            }

            DefaultHttpClient client = getHttpClient();
            //post执行
            HttpResponse httpResponse = client.execute(httpPostRequest);

            //更新Cookie
            updateLastCookies(client);

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                // The caller must supply a cipher already initialised for decryption, because the
                // body is read only through it.
                baos = new ByteArrayOutputStream();
                //获取响应，进行解密
                cipherInputStream = new CipherInputStream(httpResponse.getEntity().getContent(), cipher);
                byte[] buffer = new byte[512];
                int byteCount;
                // Reads in 512-byte chunks until read returns 0 or -1; each decrypted chunk is
                // appended in order.
                while ((byteCount = cipherInputStream.read(buffer)) > 0) {
                    baos.write(buffer, 0, byteCount);
                }
                // The decrypted bytes are turned into text with the platform default charset.
                result = baos.toString();
            } else {
                Log.e(TAG, "httpPost(), response status: " + httpResponse.getStatusLine().toString()
                + ", url: " + url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "httpPost() error: " + e.getMessage());
        } finally {
            // Both streams are closed in finally, so the response stream is released even when
            // decryption throws.
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (cipherInputStream != null) {
                try {
                    cipherInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * 执行Http POST
     * 用于JS调用
     *
     * @param url
     * @param headers
     * @param data
     */
    public static WebResponse httpPostForJS(String url, Map<String, String> headers, List<NameValuePair> data) {
        String strResult = "";
        WebResponse wbResponse = new WebResponse();
        try {
            //如果url为空，pass
            if (null == url || url.equals("")) {
                // These fields are set, then the object is dropped, so an invalid url returns null
                // and not a response with status "-1".
                wbResponse.status = "-1";
                wbResponse.message = "invalid url";
                wbResponse = null;
                return wbResponse;
            }

            HttpPost httpPostRequest = new HttpPost(url);

            //添加headers
            if (null != headers && headers.size() > 0) {
                Iterator<String> it = headers.keySet().iterator();
                while (it.hasNext()) {
                    String name = it.next();
                    if (null == name || name.equals("")) {
                        continue;
                    }
                    //value
                    String value = headers.get(name);
                    if (null == value || value.equals("")) {
                        continue;
                    }
                    httpPostRequest.addHeader(name, value);
                }
            }

            checkHeaders(httpPostRequest);

            //添加post数据
            if (null != data) {
                //设置post参数
                httpPostRequest.setEntity(new UrlEncodedFormEntity(data,"UTF-8"));
            }

            DefaultHttpClient client = getHttpClient();
            //post执行
            HttpResponse httpResponse = client.execute(httpPostRequest);

            //获取HTTP响应
            int code = httpResponse.getStatusLine().getStatusCode();
            // httpCode is recorded before the status check, so JavaScript callers see the real
            // code even on failure.
            wbResponse.httpCode = code + "";

            //更新Cookie
            updateLastCookies(client);

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                //获取响应
                strResult = EntityUtils.toString(httpResponse.getEntity());
            } else {
                // A non-200 reply sets status "-1" and a fixed message; serverResponse still ends
                // up "" because strResult was never filled.
                wbResponse.status = "-1";
                wbResponse.message = "http_code is not 200";
                Log.e(TAG, "httpPost(), response status: " + httpResponse.getStatusLine().toString()
                + ", url: " + url);
            }

            // EntityUtils may return null for a missing entity, so this keeps serverResponse a
            // non-null string.
            wbResponse.serverResponse = strResult != null ? strResult : "";
        } catch (Exception e) {
            wbResponse.status = "-1";
            wbResponse.message = e.getLocalizedMessage();
            wbResponse.serverResponse = "";

            e.printStackTrace();
        }

        return wbResponse;
    }


    /**
     * 获取最后的CookieStore
     *
     * @return
     */
    private static CookieStore getLastCookieStore() {

        // A new PreferencesCookieStore is built over the application context on each call rather
        // than kept in a field.
        Context context = App.getInstance().getApplicationContext();
        return new PreferencesCookieStore(context);
    }

    /**
     * 更新Cookie
     *
     * @param httpClient
     * @return 始终为true
     */
    private static boolean updateLastCookies(DefaultHttpClient httpClient) {
        // Returns true and reads nothing from httpClient, so cookies set by a response are not
        // saved by this call.
        return true;
    }

    /**
     * 得到CookieStore后转化为Cookie串表示
     *
     * @return
     */
    public static String getCookieStr() {
        // Entries are appended as "name=value; " and the final separator is handled at the end.
        StringBuilder sb = new StringBuilder();

        //cookie中是否不含下面参数
        boolean cookieNoDeviceId = true;
        boolean cookieNoAppChannel = true;
        boolean cookieNoAppVersion = true;
        boolean cookieNoUserId = true;

        // The saved cookie store is read on every call, so each request reflects what was
        // persisted when the request was built.
        final Context context = App.getInstance().getApplicationContext();

        //获取以前的
        PreferencesCookieStore cookieStore = new PreferencesCookieStore(context);
        List<Cookie> cookies = cookieStore.getCookies();
        String key, value;
        if (cookies != null && cookies.size() > 0) {
            // Null cookies are skipped; every other cookie adds one entry, in store order.
            for (Cookie cookie : cookies) {
                if (null == cookie) {
                    continue;
                }

                // By default a saved cookie is sent as it was stored; the four checks below
                // replace the value for their names.
                value = cookie.getName() + "=" + cookie.getValue();

                //zaxue_did
                key = "zaxue_did";
                // A saved zaxue_did is replaced with the value built from the device, so a
                // server-set value never overrides the client's, as the existing comment says. The
                // flag records that the name was already written.
                if (cookie.getName().equals(key)) {
                    value = cookieStrForZaxueDeviceId();//只认客户端的值
                    cookieNoDeviceId = false;
                }
                //zaxue_app_channel
                key = "zaxue_app_channel";
                if (cookie.getName().equals(key)) {
                    value = cookieStrForAppChannel();
                    cookieNoAppChannel = false;
                }
                //zaxue_app_version
                key = "zaxue_app_version";
                if (cookie.getName().equals(key)) {
                    value = cookieStrForAppVersion();
                    cookieNoAppVersion = false;
                }

                //zaxue_uid
                key = "zaxue_uid";
                if (cookie.getName().equals(key)) {
                    value = cookieStrForZaxueUId();
                    cookieNoUserId = false;
                }

                // Example: saved cookies [a=1, zaxue_uid=old] give "a=1; zaxue_uid=<current uid>;
                // " at this point.
                sb.append(value + "; ");
            }
        }

        //新添加
        //zaxue_did
        if (cookieNoDeviceId) {
            sb.append(WebUtil.cookieStrForZaxueDeviceId() + "; ");
        }
        //zaxue_app_channel
        if (cookieNoAppChannel) {
            sb.append(WebUtil.cookieStrForAppChannel() + "; ");
        }
        //zaxue_app_version
        if (cookieNoAppVersion) {
            sb.append(WebUtil.cookieStrForAppVersion() + "; ");
        }

        //zaxue_uid
        if (cookieNoUserId) {
            sb.append(WebUtil.cookieStrForZaxueUId() + "; ");
        }

        // The string always ends in "; " here, and StringUtil.trim receives it with that
        // separator.
        return StringUtil.trim(sb.toString(), "; ");
    }

    /**
     * cookie串的设备号部分
     * name为“zaxue_did”
     *
     * @return
     */
    public static String cookieStrForZaxueDeviceId() {
        // A null device id still yields "zaxue_did=" so the name is always present.
        String deviceId = AppInfo.zaxueDeviceId(context);

        StringBuilder sb = new StringBuilder();
        sb.append("zaxue_did=" + (deviceId != null ? deviceId : ""));
        return sb.toString();
    }

    /**
     * cookie串的渠道号部分
     * name为“zaxue_app_channel”
     *
     * @return
     */
    public static String cookieStrForAppChannel() {
        // A null channel becomes an empty value, as with the device id.
        String channelId = AppInfo.channel(context);

        StringBuilder sb = new StringBuilder();
        sb.append("zaxue_app_channel=" + (channelId != null ? channelId : ""));
        return sb.toString();
    }

    /**
     * cookie串的版本号部分
     * name为“zaxue_app_version”
     *
     * @return
     */
    public static String cookieStrForAppVersion() {
        // The builder stays empty if the version calls throw, so the returned part can be "".
        StringBuilder sb = new StringBuilder();
        try {
            // Example: version name "1.2" and code 5 produce "zaxue_app_version=1.2-5".
            String versionName = DeviceUtil.getAppVersionName(context);
            int versionCode = DeviceUtil.getAppVersionCode(context);
            sb.append("zaxue_app_version=");
            sb.append((versionName != null ? versionName : ""));
            sb.append("-");
            sb.append(versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * cookie串的zaxue用户号部分
     * name为“zaxue_uid”
     * @return
     */
    public static String cookieStrForZaxueUId() {
        StringBuilder sb = new StringBuilder();
        try {
            // With no current user or a null userId, the part is "zaxue_uid=" with an empty value.
            UserInfo userInfo = UserManager.getInstance(context).getCurUser(context);
            String uid = "";
            if (userInfo != null && userInfo.userId != null) {
                uid = userInfo.userId;
            }
            sb.append("zaxue_uid=");
            sb.append(uid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

	/*****************************以下用于网络请求调试******************/	
	/**
	 * 获取网络请求跳转信息
	 * @param sourceUrl
	 * @return
	 */
	public static String getNetworkRequestTrace(String sourceUrl){
		String log = null;
		try{
			URL url = new URL(sourceUrl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
			conn.setRequestMethod("GET"); 
			conn.setConnectTimeout(5000); 
			conn.setReadTimeout(5000); 
			// Redirects are turned off so each hop's status and Location can be read and logged
			// one at a time.
			conn.setInstanceFollowRedirects(false);
			
			log = conn.getResponseCode()+" - "+sourceUrl;
			// Only 301 and 302 are followed; any other code, including other 3xx codes, ends the
			// trace at this url.
			if(conn.getResponseCode()==HttpURLConnection.HTTP_MOVED_TEMP||conn.getResponseCode()==HttpURLConnection.HTTP_MOVED_PERM){
				String location = conn.getHeaderField("location");
				// Recursion with the Location header adds the next hop below the current one.
				log+="\n"+getNetworkRequestTrace(location);
			}
		}catch(IOException e){
			e.printStackTrace();
			// An I/O failure replaces the whole log with "url - error: message".
			log = sourceUrl+" - error: "+e.getMessage();
		}
		
		return log;
	}

	/***
	 * 到ip.cn获取ip及归属地
	 * @return
	 */
	public static String getIP()
	{
		// Returns "" on a non-200 status, an I/O error or a page with no matching text.
		String result = "";

		try {

			//通过ip.cn获取本机ip和地址
			URL url = new URL("http://ip.cn");
			// Fixed public lookup page, with one-second timeouts so a slow network fails fast.
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(1000);
			conn.setConnectTimeout(1000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				InputStream inStream = conn.getInputStream();
				// The page is read as UTF-8, and newlines are kept so the pattern can match across
				// the joined text.
				BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "utf-8"));
				StringBuilder sb = new StringBuilder();
				String line = null;

				while ((line = reader.readLine()) != null)
				{
					sb.append(line).append("\n");
				}
				inStream.close();

				String tarContent = sb.toString();
				// Non-greedy groups capture the text inside the first code element and the text
				// between "&nbsp;" and the closing paragraph tag.
				Pattern pattern = Pattern.compile("<code>(.*?)</code>&nbsp;(.*?)</p>");
				Matcher m = pattern.matcher(tarContent);

				if (m.find()) {
					String ip = m.group(1);
					String location = m.group(2);
					// The result is "ip;location", taken from the first <code>…</code>&nbsp;…</p>
					// match in the page.
					result = ip + ";" + location;
				}

			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 获取手机的dns地址
	 */
	public static String getDNS()
	{
		// 保存dns的网络地址-以"; "分隔
		String dnsaddress = "";
		String ipPattern = "^\\d+(\\.\\d+){3}$";
		// Accepts lowercase hex groups joined by colons, including "::" gaps; uppercase hex does
		// not match.
		String ipv6Pattern = "^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$";
		try
		{
			// Runs the Android getprop command and scans its output one property per line.
			java.lang.Process p = Runtime.getRuntime().exec("getprop");
			InputStream ins = p.getInputStream();
			InputStreamReader isr = new InputStreamReader(ins);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while((line=br.readLine())!=null){
				// A line with no token makes nextToken throw. That ends the whole scan, and the
				// addresses found so far are returned.
				StringTokenizer t = new StringTokenizer(line, ":");
				String token = t.nextToken();
				if(token.contains("net.dns")){
					// The value is all after the first colon, so an IPv6 address keeps its colons.
					String value = line.substring(line.indexOf(':') + 1).replaceAll("[ \\[\\]]", "");
					//有效ip或ipv6
					if(value.matches(ipPattern)||value.matches(ipv6Pattern))
						dnsaddress += (dnsaddress.isEmpty()?"":"; ")+value;
				}
			}

		}
		catch(Exception e)
		{
			// If the command or a read fails, the addresses collected so far are still returned.
			e.printStackTrace();
		}
		// Valid addresses are joined with "; " in getprop output order, or "" if none were found.
		return dnsaddress;
	}

}
