/*
 * Keeps the student accounts for the whole app as one shared instance: it stores the current user
 * on the device and talks to the web service to register, log in, log out, recharge and fetch user
 * details. Callers get the instance through getInstance and then call one of the public flows.
 * Each flow checks its input, turns a UserInfo or ChargeInfo into JSON with Gson, encrypts it and
 * posts it through WebUtil. It then parses the reply twice: once as the outer
 * ServerResponseForUser, and once more from its dataStr into ServerResponseData. Encryption uses
 * RSA with a key fetched from the server for registration, and the shared MCrypt keyed from the
 * password's MD5 for the other flows. A failure comes back as false or null with a reason left in
 * lastError, and a successful login or registration ends in setCurUser, which writes both the user
 * record and the AppState pointer to it.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic;

import android.content.Context;
import android.util.Base64;

import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppState;
import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppStateStorageHelper;
import com.valdelio.ebooksystem_spread_zhucijingjiang.crypt.MCrypt;
import com.valdelio.ebooksystem_spread_zhucijingjiang.crypt.MD5;
import com.valdelio.ebooksystem_spread_zhucijingjiang.crypt.RSA;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.StringUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.WebUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 学生账号管理
 * 提供整个系统中, 用户账号的注册, 登录, 注销, 充值等
 */
public class UserManager {
    /**
     * Set only by init and never cleared; getInstance runs init only while this is still false.
     */
    private boolean inited = false;  // 是否已经初始化
    private String curUsername = null; // 当前用户名
    /**
     * Shared by every flow: each server helper clears it to an empty string before its request,
     * and most failure paths then overwrite it, so after a false or null result it usually holds
     * the message from the step that failed.
     */
    private String lastError = null;  // 用于返回上一次的详细错误信息(比如服务器没有返回数据, 加密失败, 用户信息不合法等等)

    private static final String TAG = UserManager.class.getSimpleName();

    /**
     * Created on first use by getMcrypt and reused afterwards; login, logout, charge and the
     * user-info fetch each set its key and IV just before encrypting or decrypting, because the
     * object keeps whatever the previous caller set.
     */
    private MCrypt mcrypt = null;
    // 初始化用户管理
    private UserManager() {
    }

    /**
     * Holder idiom: the JVM creates INSTANCE the first time SingletonHolder is touched, which
     * happens in the first getInstance call.
     */
    private static class SingletonHolder {
        private static final UserManager INSTANCE = new UserManager();
    }

    /**
     * A null context makes init return false and leave inited unset, so the next getInstance call
     * with a real context runs init again.
     */
    public static final UserManager getInstance(Context context) {
        if (!SingletonHolder.INSTANCE.inited) {
            SingletonHolder.INSTANCE.init(context);
        }
        return SingletonHolder.INSTANCE;
    }

    /**
     * Always returns true and keeps the instance alive; nothing is released or reset.
     */
    public final boolean releaseInstance(Context context) {
        // 目前, 暂不需要释放单例
        return true;
    }

    /**
     * Only checks the context and keeps no reference to it; returns false for null and true
     * otherwise, and repeated calls change nothing.
     */
    public boolean init(Context context) {
        // 初始化工作放在此处完成，避免在构造函数中使用context实例
        if (context == null) {
            return false;
        }
        if (!inited) {
            inited = true;
        }
        return true;
    }

    /**
     * 根据ID获取用户信息
     * @param context
     * @param userId  用户的唯一ID
     * @return  本地存储中的用户, 找不到时由存储层决定返回值
     */
    public UserInfo getUserInfo(Context context, String userId) {
        // Passes straight to UserStorageManager with no checks of its own, so a null context or id
        // goes to the storage layer unchanged.
        return UserStorageManager.getUser(context, userId);
    }

    /**
     * 返回本地存储的当前用户
     * @param context
     * @return
     */
    public UserInfo getCurUser(Context context) {
        // Stays null when no AppState is stored, when curUserId is null or empty, or when reading
        // throws; exceptions are printed and swallowed.
        UserInfo user = null;
        try {
            AppState curState = AppStateStorageHelper.getCurAppState(context);
            if (null != curState) {
                // 获得当前用户ID, 通过用户ID获取用户
                if (null != curState.curUserId && !curState.curUserId.equals("")) {
                    user = UserStorageManager.getUser(context, curState.curUserId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * 设置本地存储的当前用户
     * @param context
     * @param user
     * @return
     */
    public boolean setCurUser(Context context, UserInfo user) {
        if (null == context) {
            return false;
        }
        // TODO: 不光改变本地存储, 还要改变内存中的值

        try {
            // The record is written before the AppState, so by the time the pointer is saved, the
            // user it names has already been written.
            UserStorageManager.saveUser(context, user);

            AppState curState = AppStateStorageHelper.getCurAppState(context);
            if (null == curState) {
                // No state stored yet: a new AppState gets the fixed CUR_STATE_ID so the save
                // below stores it under that id.
                curState = new AppState();
                curState.stateId = AppState.CUR_STATE_ID;
            }
            // Reset first, so a null user or one with a null userId stores an empty id, which
            // getCurUser reads as no current user.
            curState.curUserId = "";
            if (user != null) {
                if (user.userId != null) {
                    curState.curUserId = user.userId;
                }
            }
            AppStateStorageHelper.saveAppState(context, curState);
        } catch (Exception e) {
            e.printStackTrace();
            // Any storage exception returns false; by then the user record may already be saved
            // even though the pointer was not updated.
            return false;
        }
        return true;
    }


    /**
     * 保存用户信息
     * @param context
     * @param user
     * @return  保存成功与否
     */
    public boolean saveUser(Context context, UserInfo user) {
        // Unlike setCurUser, a null user is refused here instead of being handed to storage.
        if (null == context || null == user) {
            return false;
        }

        try {
            UserStorageManager.saveUser(context, user);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 删除用户信息
     * @param context
     * @param userId
     * @return  删除是否成功
     */
    public boolean removeUser(Context context, String userId) {
        if (null == context || null == userId || userId.equals("")) {
            return false;
        }

        try {
            // The record is looked up and that result is passed to deleteUser; what an unknown id
            // does is left to the storage layer.
            UserInfo user = UserStorageManager.getUser(context, userId);
            UserStorageManager.deleteUser(context, user);

            // 判断是否是当前用户, 如果是, 那么要把curUserId清空
            AppState curState = AppStateStorageHelper.getCurAppState(context);
            if (null != curState) {
                // userId was checked non-null above, so calling equals on it cannot throw even
                // when curUserId is null.
                if (userId.equals(curState.curUserId)) {
                    curState.curUserId = "";
                    // The state is rewritten only when the removed user was the current one;
                    // otherwise AppState is left as it was.
                    AppStateStorageHelper.saveAppState(context, curState);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 用户注册. 把用RSA公钥加密后的用户信息发送到云端.
     * 如果注册成功, 那么返回true; 否则返回false
     * 注意！！！
     * 注册后会调用 setCurUser 来设置当前用户(同时保存到本地)
     * @param userInfo
     * @return  用户信息为空, 获取公钥失败, 加密失败或服务器注册失败时返回false
     */
    public boolean userRegistration(Context context, String deviceID, UserInfo userInfo) {
        //注册需要的是：
        //（1）需要去服务器获取公钥
        //（2）使用公钥加密用户信息
        //（3）上传服务器
        //（4）注册成功后设置当前用户
        boolean ret = false;  //只有加密成功且上传成功,才算成功
        if (null == userInfo) { // 用户信息为空
            lastError = "用户信息不合法";
            return false;
        }
        // The key comes over HTTP first; if that fails, getPublicKey has already set lastError or
        // left it empty, and it is not overwritten here.
        String publicKey = getPublicKey(deviceID);

        if (publicKey == null || publicKey.equals("")) {
            return false;
        }

        // Before the key reaches RSA.encryptByPublic, StringUtil.trim strips the PEM header, then
        // a leading newline, then the footer, in that order and each only if present.
        String publicKeyPrefix = "-----BEGIN PUBLIC KEY-----";
        String publicKeyPostfix = "-----END PUBLIC KEY-----";
        if (publicKey.startsWith(publicKeyPrefix)) {
            publicKey = StringUtil.trim(publicKey, publicKeyPrefix);
        }
        if (publicKey.startsWith("\n")) {
            publicKey = StringUtil.trim(publicKey, "\n");
        }
        if (publicKey.endsWith(publicKeyPostfix)) {
            publicKey = StringUtil.trim(publicKey, publicKeyPostfix);
        }

        Gson gson = new Gson();
        // The whole UserInfo, password included, is serialized and encrypted as one block with the
        // server's public key.
        String jsonOfUserInfo = gson.toJson(userInfo, UserInfo.class);
        String encryptedContent = RSA.encryptByPublic(publicKey, jsonOfUserInfo);

        if (encryptedContent == null || encryptedContent.equals("")) {
            lastError = "加密失败";
            return false;
        }

        // The username and device id are posted in plain form next to the encrypted block.
        ret = userRegistrationOnServer(deviceID, userInfo, encryptedContent);

        if (ret) {
            // The user stored locally is the object the caller passed in, not one read back from
            // the server; the result of setCurUser is ignored.
            setCurUser(context, userInfo);
        }

        return ret;
    }


    /**
     * 用户登录
     * 注意！！！
     * 登录后会调用 setCurUser 来设置当前用户
     * @param context
     * @param deviceId
     * @param userInfo
     * @return true if login successful
     */
    public boolean userLogin(Context context, String deviceId, UserInfo userInfo) {
        if (null == context || null == userInfo || null == userInfo.username || userInfo.username.equals("")
                || null == userInfo.password || userInfo.password.equals("")) { // 用户名为空或密码为空
            lastError = "用户信息不合法, 请检查用户名和密码";
            return false;
        }

        //加密==============start==============
        String secretKey = MD5.stringMD5(userInfo.password);
        // Key and IV are both derived from the password: key = MD5(password) and IV = MD5(key).
        // For a password "p", the key is MD5("p") and the IV is MD5 of that result;
        // getUserInfoFromServer builds the same pair to decrypt replies.
        String iv = MD5.stringMD5(secretKey);
        Gson gson = new Gson();
        String jsonOfUserInfo = gson.toJson(userInfo, UserInfo.class);
        MCrypt theMCrypt = getMcrypt();
        if (null == theMCrypt) {
            return false;
        }
        // Both values must be set before encrypt, because the shared MCrypt still holds the key
        // and IV from its last use.
        theMCrypt.setSecretKey(secretKey);
        theMCrypt.setIv(iv);

        String encryptedContent = null;
        try {
            byte[] encryptedBytes = theMCrypt.encrypt(jsonOfUserInfo);
            // The ciphertext goes out as Base64 text with Base64.DEFAULT, which inserts line
            // breaks; if encrypt throws, encryptedContent stays null and the check below reports
            // the failure.
            encryptedContent = new String(Base64.encode(encryptedBytes, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (encryptedContent == null || encryptedContent.equals("")) {
            lastError = "加密失败";
            return false;
        }
        //===========end================
        boolean ret = userLoginOnServer(deviceId, userInfo, encryptedContent);
        // 登录成功后，将当前用户信息设置上去
        if (ret) {
            // After the server accepts the login, the profile is fetched again with the typed
            // password, and that server copy becomes the current user. If the fetch fails, the
            // whole login returns false even though the server accepted it, and lastError holds
            // the fetch error.
            UserInfo theUserInfo = getUserInfoFromServer(deviceId,
                    userInfo.username, userInfo.password);
            if (null != theUserInfo) {
                setCurUser(context, theUserInfo);
            } else {
                ret = false;
            }
        } else {
            curUsername = null;
        }

        return ret;
    }


    /**
     * 用户注销登录
     * @param context
     * @param userInfo
     * @return 加密成功即返回true, 不论服务器注销是否成功
     */
    public boolean userLogout(Context context, String deviceId, UserInfo userInfo) {
        // Only the username is checked here, but the password still goes into the MD5 key below.
        if (null == context || null == userInfo || null == userInfo.username || userInfo.username.equals("")) { // 用户名为空
            lastError = "用户信息不合法, 请检查用户名";
            return false;
        }

        //加密==============start==============
        String secretKey = MD5.stringMD5(userInfo.password);
        String iv = MD5.stringMD5(secretKey);
        Gson gson = new Gson();
        String jsonOfUserInfo = gson.toJson(userInfo, UserInfo.class);
        MCrypt theMCrypt = getMcrypt();
        if (null == theMCrypt) {
            return false;
        }
        // Here the IV is set before the key, the reverse of userLogin; both are in place before
        // encrypt either way.
        theMCrypt.setIv(iv);
        theMCrypt.setSecretKey(secretKey);

        String encryptedContent = null;
        try {
            byte[] encryptedBytes = theMCrypt.encrypt(jsonOfUserInfo);
            encryptedContent = new String(Base64.encode(encryptedBytes, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (encryptedContent == null || encryptedContent.equals("")) {
            lastError = "加密失败";
            return false;
        }
        //===========end================
        boolean ret = userLogoutOnServer(deviceId, userInfo, encryptedContent);

        // 注销成功后，清空当前用户名
        if (ret) {
            curUsername = null;
        }

        // A failed server logout still leaves its message in lastError, so a caller can read the
        // reason despite the true result.
        return true; // 不要求服务器注销一定成功
    }

    /**
     * 用户充值
     * @param context
     * @param userInfo 用户信息, 其密码用于生成加密密钥
     * @param chargeCode 充值码
     * @return true if charge successful
     */
    public boolean userCharge(Context context, String deviceId, UserInfo userInfo, String chargeCode) {
        if (null == context || null == userInfo || null == userInfo.username || userInfo.username.equals("")) { // 用户名为空
            lastError = "用户信息不合法, 请检查用户名";
            return false;
        }

        boolean ret = false;

        //加密==============start==============
        String secretKey = MD5.stringMD5(userInfo.password);
        String iv = MD5.stringMD5(secretKey);

        // The payload holds only the username and the charge code, and it is encrypted with the
        // same password-derived key and IV as login.
        ChargeInfo chargeInfo = new ChargeInfo();
        chargeInfo.username = userInfo.username;
        chargeInfo.cardId = chargeCode;
        Gson gson = new Gson();
        String jsonOfChargeInfo = gson.toJson(chargeInfo, ChargeInfo.class);
        MCrypt theMCrypt = getMcrypt();
        if (null == theMCrypt) {
            return false;
        }
        theMCrypt.setIv(iv);
        theMCrypt.setSecretKey(secretKey);

        String encryptedContent = null;
        try {
            byte[] encryptedBytes = theMCrypt.encrypt(jsonOfChargeInfo);
            encryptedContent = new String(Base64.encode(encryptedBytes, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (encryptedContent == null || encryptedContent.equals("")) {
            lastError = "加密失败";
            return false;
        }
        //===========end================
        ret = userChargeOnServer(context, deviceId, userInfo, encryptedContent);
        // 充值后，更新当前用户的余额属性
        if (ret) {
            // 重新从服务器获取当前用户的余额, 更新到当前用户
            UserInfo remoteUserInfo = getUserInfoFromServer(deviceId,
                    userInfo.username, userInfo.password);

            // The balance is copied only when the server returned a non-empty one; if the refresh
            // fails, the local balance stays as it was and the method still returns true.
            if (null != remoteUserInfo && null != remoteUserInfo.balance && !remoteUserInfo.balance.equals("")) {
                // 本地获取当前用户，更新本地用户的余额信息
                UserInfo theUserInfo = getUserInfo(context, userInfo.userId);
                if (null != theUserInfo) {
                    theUserInfo.balance = remoteUserInfo.balance;
                    saveUser(context, theUserInfo);
                }
            }
        }
        return ret;
    }

    /**
     * 从服务器获取用户信息
     * @param deviceId 设备id
     * @param username 用户名
     * @param password 密码
     * @return 服务器返回的用户信息, 失败时返回null
     */
    private UserInfo getUserInfoFromServer(String deviceId, String username, String password) {
        if (null == deviceId || null == username || username.equals("") ||
                null == password) { // 用户名为空或密码为空
            lastError = "用户信息不合法, 请检查用户名和密码";
            return null;
        }
        UserInfo userInfo = null;

        // 初始化最后一次错误
        lastError = "";
        // 打包HTTP消息包
        String url = "http://www.ebook-service.example/index.php?c=passportctrl&m=get_user_info";
        Map<String, String> headers = new HashMap<String, String>();
        String userAgent = "com.valdelio.ebooksystem.app";
        headers.put("User-Agent", userAgent);
        List<NameValuePair> data = new LinkedList<NameValuePair>();
        data.add(new BasicNameValuePair("user_agent", userAgent));
        // The request itself is sent unencrypted, with method and key type "0", while the reply is
        // decrypted only when it reports method 2 and key type 3.
        data.add(new BasicNameValuePair("encrypt_method", "0"));
        data.add(new BasicNameValuePair("encrypt_key_type", "0"));
        data.add(new BasicNameValuePair("user_name", username));
        data.add(new BasicNameValuePair("device_id", deviceId));

        // 获取服务器返回的消息
        String serverResponseStr = WebUtil.httpPost(url, headers, data);
        // 解析服务器返回的数据
        Gson gson = new Gson();
        // An empty or unparsable body leaves response null or dataStr empty, and both cases are
        // caught just below.
        ServerResponseForUser response = gson.fromJson(serverResponseStr, ServerResponseForUser.class);
        if (null == response || null == response.dataStr || response.dataStr.equals("")) {
            lastError = "服务器没有返回数据";
            return null;
        }

        // 用密码的MD5作为密钥解密
        String decryptedContent = null;
        // Any other method and key-type pair skips decryption, so decryptedContent stays null and
        // the method ends with the decrypt failure.
        if (response.encryptMethod == 2 && response.encryptKeyType == 3) {
            //解密
            String secretKey = MD5.stringMD5(password);
            String iv = MD5.stringMD5(secretKey);
            MCrypt theMCrypt = getMcrypt();
            if (null == theMCrypt) {
                return null;
            }
            theMCrypt.setSecretKey(secretKey);
            theMCrypt.setIv(iv);

            try {
                String codeStr = new String(response.dataStr.getBytes());
                byte[] codeBytes = response.dataStr.getBytes();
                // 处理一下多余的尾0
                if (codeBytes.length > 0) {
                    int trimCount = 0;
                    for (int i = codeBytes.length  - 1; i >= 0; --i) {
                        if (codeBytes[i] == 0) {
                            trimCount++;
                        }
                    }
                    if (trimCount > 0) {
                        byte[] newArray = new byte[codeBytes.length - trimCount];
                        System.arraycopy(codeBytes, 0, newArray, 0, codeBytes.length - trimCount);
                        codeBytes = newArray;
                    }
                }
                // Base64解码
                codeStr = MCrypt.bytesToHex(Base64.decode(codeBytes, Base64.DEFAULT));
                // 解密
                byte[] decryptedBytes = theMCrypt.decrypt(codeStr);
                // The plaintext is read as UTF-8; any exception from decoding or decrypting leaves
                // decryptedContent null.
                decryptedContent = new String(decryptedBytes, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (null == decryptedContent || decryptedContent.equals("")) {
            lastError = "解密失败";
            return null;
        }

        // 去除空格
        decryptedContent = decryptedContent.trim();

        // 到了这里, decryptedContent一定不为空了, 否则之前已经return了
        response.data = gson.fromJson(decryptedContent, ServerResponseForUser.ServerResponseData.class);
        // The same decrypted JSON is parsed twice: once as ServerResponseData for status and
        // message, and again as UserInfo for the profile fields, which sit at the same level as
        // status in that JSON.
        if (null == response.data) {
            lastError = "服务器没有返回数据";
            userInfo = null;
        } else if (response.data.status != 0) {
            lastError = response.data.message;
            userInfo = null;
        } else {
            // 请求成功
            // 解析decryptedContent关联到userInfo
            userInfo = gson.fromJson(decryptedContent, UserInfo.class);
            if (null != userInfo) {
                // 使用用户输入的密码替换返回值中默认的密码
                userInfo.password = password;
            }
        }
        return userInfo;
    }

    /**
     * 用户充值
     * @param context
     * @param userInfo 用户信息
     * @param encryptedData 充值上传的数据，是加密过的
     * @return true if charge successful
     */
    public boolean userChargeOnServer(Context context, String deviceId, UserInfo userInfo,
                                      String encryptedData) {
        // The context is only checked for null and is not used otherwise; encryptedData is posted
        // exactly as given.
        if (null == context || null == userInfo || null == userInfo.username || userInfo.username.equals("")) { // 用户名为空
            lastError = "用户信息不合法, 请检查用户名";
            return false;
        }

        boolean ret = false;

        // 初始化最后一次错误
        lastError = "";
        // 打包HTTP消息包
        String url = "http://www.ebook-service.example/index.php?c=chargectrl&m=recharge";
        Map<String, String> headers = new HashMap<String, String>();
        String userAgent = "com.valdelio.ebooksystem.app";
        headers.put("User-Agent", userAgent);
        List<NameValuePair> data = new LinkedList<NameValuePair>();
        data.add(new BasicNameValuePair("user_agent", userAgent));
        // Each request names its encryption with these two fields: charge sends 2 and 3, login and
        // logout send 2 and 2, registration sends 1 and 1, and the user-info fetch sends 0 and 0.
        data.add(new BasicNameValuePair("encrypt_method", "2"));
        data.add(new BasicNameValuePair("encrypt_key_type", "3"));
        data.add(new BasicNameValuePair("user_name", userInfo.username));
        data.add(new BasicNameValuePair("device_id", deviceId));
        data.add(new BasicNameValuePair("data", encryptedData));

        // 获取服务器返回的消息
        String serverResponseStr = WebUtil.httpPost(url, headers, data);

        // 解析服务器返回的数据
        Gson gson = new Gson();
        // The reply is read in two layers: the outer object must carry a non-empty dataStr, and
        // that string is JSON in its own right.
        ServerResponseForUser response = gson.fromJson(serverResponseStr, ServerResponseForUser.class);
        if (null == response || null == response.dataStr || response.dataStr.equals("")) {
            lastError = "服务器没有返回数据";
            return false;
        }

        // 由于充值时不需要再向用户返回一次数据, 因此这里只需要判断一下status即可
        // 再包装一层data。注意同名
        response.data = gson.fromJson(response.dataStr, ServerResponseForUser.ServerResponseData.class);
        // Status 0 is the only value counted as success; any other status copies the server's
        // message into lastError.
        if (null == response.data) {
            lastError = "服务器没有返回数据";
            ret = false;
        } else if (response.data.status != 0) {
            lastError = response.data.message;
            ret = false;
        } else {
            // 请求成功
            ret = (response.data.status == 0);
        }
        return ret;
    }

    /**
     * 获取公钥
     * @param deviceID    设备ID
     * @return
     */
    private String getPublicKey(String deviceID) {
        String publicKey = null;
        // 初始化最后一次错误
        lastError = "";
        // 打包HTTP消息包
        String url = "http://www.ebook-service.example/index.php?c=passportctrl&m=get_public_key";

        // 获取服务器返回的消息
        String serverResponseStr = WebUtil.httpGet(url);

        // 解析服务器返回的数据
        Gson gson = new Gson();
        // A plain GET with no headers or device id. An empty reply returns null without setting
        // lastError, so it stays the empty string set above.
        ServerResponseForUser response = gson.fromJson(serverResponseStr, ServerResponseForUser.class);
        if (null == response || null == response.dataStr || response.dataStr.equals("")) {
            return null;
        }

        publicKey = null;
        // 再包装一层data。注意同名
        response.data = gson.fromJson(response.dataStr, ServerResponseForUser.ServerResponseData.class);
        if (null == response.data) {
            lastError = "服务器没有返回数据";
            publicKey = null;
        } else if (response.data.status != 0) {
            lastError = response.data.message;
            publicKey = null;
        } else {
            // 请求成功
            publicKey = response.data.publicKey;
        }
        // A success status with no publicKey field still returns null, which userRegistration
        // treats as a failure.
        return publicKey;
    }

    /**
     * 注册
     * @param encryptedData 用公钥加密后的用户信息
     * @return true if register successful
     */
    private boolean userRegistrationOnServer(String deviceId, UserInfo userInfo,
                                             String encryptedData) {
        // Unlike the MCrypt-based helpers, this one does not check userInfo itself;
        // userRegistration has already rejected a null one.
        boolean ret = false;
        // 初始化最后一次错误
        lastError = "";
        // 打包HTTP消息包
        String url = "http://www.ebook-service.example/index.php?c=passportctrl&m=register";
        Map<String, String> headers = new HashMap<String, String>();
        String userAgent = "com.valdelio.ebooksystem.app";
        headers.put("User-Agent", userAgent);
        List<NameValuePair> data = new LinkedList<NameValuePair>();
        data.add(new BasicNameValuePair("user_agent", userAgent));
        data.add(new BasicNameValuePair("encrypt_method", "1"));
        data.add(new BasicNameValuePair("encrypt_key_type", "1"));
        data.add(new BasicNameValuePair("user_name", userInfo.username));
        data.add(new BasicNameValuePair("device_id", deviceId));
        data.add(new BasicNameValuePair("data", encryptedData));

        // 获取服务器返回的消息
        String serverResponseStr = WebUtil.httpPost(url, headers, data);
        // 解析服务器返回的数据
        Gson gson = new Gson();
        // The same two-layer parse as the other helpers: an outer ServerResponseForUser, then
        // dataStr parsed again into ServerResponseData.
        ServerResponseForUser response = gson.fromJson(serverResponseStr, ServerResponseForUser.class);
        if (null == response || null == response.dataStr || response.dataStr.equals("")) {
            lastError = "服务器没有返回数据";
            return false;
        }

        // 再包装一层data。注意同名
        response.data = gson.fromJson(response.dataStr, ServerResponseForUser.ServerResponseData.class);
        if (null == response.data) {
            lastError = "服务器没有返回数据";
            ret = false;
        } else if (response.data.status != 0) {
            lastError = response.data.message;
            ret = false;
        } else {
            // 请求成功
            ret = (response.data.status == 0);
        }
        return ret;
    }

    /**
     * 用户登录
     * @param userInfo
     * @return true if login successful
     */
    private boolean userLoginOnServer(String deviceId, UserInfo userInfo, String encryptedData) {
        // Called by userLogin only after encryption succeeded; the method only reads the status,
        // and the profile is fetched afterwards in a separate call.
        boolean ret = false;
        // 初始化最后一次错误
        lastError = "";
        // 打包HTTP消息包
        String url = "http://www.ebook-service.example/index.php?c=passportctrl&m=login";
        Map<String, String> headers = new HashMap<String, String>();
        String userAgent = "com.valdelio.ebooksystem.app";
        headers.put("User-Agent", userAgent);
        List<NameValuePair> data = new LinkedList<NameValuePair>();
        data.add(new BasicNameValuePair("user_agent", userAgent));
        data.add(new BasicNameValuePair("encrypt_method", "2"));
        data.add(new BasicNameValuePair("encrypt_key_type", "2"));
        data.add(new BasicNameValuePair("user_name", userInfo.username));
        data.add(new BasicNameValuePair("device_id", deviceId));
        data.add(new BasicNameValuePair("data", encryptedData));

        // 获取服务器返回的消息
        String serverResponseStr = WebUtil.httpPost(url, headers, data);
        // 解析服务器返回的数据
        Gson gson = new Gson();
        // A null reply from WebUtil, or one with an empty dataStr, counts as no data from the
        // server.
        ServerResponseForUser response = gson.fromJson(serverResponseStr, ServerResponseForUser.class);
        if (null == response || null == response.dataStr || response.dataStr.equals("")) {
            lastError = "服务器没有返回数据";
            return false;
        }

        // 由于登录时不需要再向用户返回一次数据, 因此这里只需要判断一下status即可
        // 再包装一层data。注意同名
        response.data = gson.fromJson(response.dataStr, ServerResponseForUser.ServerResponseData.class);
        if (null == response.data) {
            lastError = "服务器没有返回数据";
            ret = false;
        } else if (response.data.status != 0) {
            lastError = response.data.message;
            ret = false;
        } else {
            // 请求成功
            if (response.data.status != 0) {
                lastError = response.data.message;
            }
            ret = (response.data.status == 0);
        }
        return ret;
    }

    /**
     * 用户注销登录
     * @param  userInfo
     * @return true if logout successful
     */
    private boolean userLogoutOnServer(String deviceId, UserInfo userInfo, String encryptedData) {
        // Called by userLogout, which returns true whatever this result is; here the result only
        // decides whether curUsername is cleared.
        boolean ret = false;
        // 初始化最后一次错误
        lastError = "";
        // 打包HTTP消息包
        String url = "http://www.ebook-service.example/index.php?c=passportctrl&m=logout";
        Map<String, String> headers = new HashMap<String, String>();
        String userAgent = "com.valdelio.ebooksystem.app";
        headers.put("User-Agent", userAgent);
        List<NameValuePair> data = new LinkedList<NameValuePair>();
        data.add(new BasicNameValuePair("user_agent", userAgent));
        data.add(new BasicNameValuePair("encrypt_method", "2"));
        data.add(new BasicNameValuePair("encrypt_key_type",
                "2"));
        data.add(new BasicNameValuePair("user_name", userInfo.username));
        data.add(new BasicNameValuePair("device_id", deviceId));
        data.add(new BasicNameValuePair("data", encryptedData));

        // 获取服务器返回的消息
        String serverResponseStr = WebUtil.httpPost(url, headers, data);
        // 解析服务器返回的数据
        Gson gson = new Gson();
        // Parsed the same way as the login reply; only the status and message of the inner data
        // are read.
        ServerResponseForUser response = gson.fromJson(serverResponseStr, ServerResponseForUser.class);
        if (null == response || null == response.dataStr || response.dataStr.equals("")) {
            lastError = "服务器没有返回数据";
            return false;
        }

        // 由于注销时不需要再向用户返回一次数据, 因此这里只需要判断一下status即可
        // 再包装一层data。注意同名
        response.data = gson.fromJson(response.dataStr, ServerResponseForUser.ServerResponseData.class);
        if (null == response.data) {
            lastError = "服务器没有返回数据";
            ret = false;
        } else if (response.data.status != 0) {
            lastError = response.data.message;
            ret = false;
        } else {
            // 请求成功
            ret = (response.data.status == 0);
        }
        return ret;
    }


    /**
     * Null until the first flow runs, and empty after a step that failed without setting a
     * message, such as an empty public-key reply.
     */
    public String getLastError() {
        return lastError;
    }

    /**
     * Lets callers overwrite the message directly; the next server helper clears it again before
     * its request.
     */
    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    /**
     * One MCrypt is created on the first call and returned every time after, so all flows share it
     * along with its last key and IV.
     */
    private MCrypt getMcrypt() {
        if (null == mcrypt) {
            mcrypt = new MCrypt();
        }
        return mcrypt;
    }

}
