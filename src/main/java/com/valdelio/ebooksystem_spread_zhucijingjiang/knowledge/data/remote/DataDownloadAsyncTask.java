/*
 * Runs one data download in the background: it posts a form naming the data id and its locally
 * stored version to the update server, parses and sometimes decrypts the reply, and checks storage
 * space, app-version compatibility and the download URL. It then updates local metadata and hands
 * the URL to the shared download manager. Progress and failures reach the caller only as
 * status-change or toast messages posted to its Handler. lastError is reset at the start of each
 * server call and holds the text from whichever step failed last. The MCrypt and download manager
 * are created on first use and reused for the task's lifetime.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.app.App;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.crypt.MCrypt;
import com.valdelio.ebooksystem_spread_zhucijingjiang.crypt.MD5;
import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.CommonDownloadManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.Conf;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMeta;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMetaManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.WebUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

// data download asyncTask
public class DataDownloadAsyncTask extends AsyncTask<String, String, ServerResponseForData> {

    private final static String TAG = DataDownloadAsyncTask.class.getSimpleName();

    private Context context = null;

    /**
     * Sent in the request, used as the key in every posted message and used as the download title.
     */
    private String dataId = null;
    private KnowledgeDataDef.DataType dataType = KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE;

    /**
     * Created by getMcrypt on first use; its key and IV are set again before every encrypt or
     * decrypt, so reuse carries no state between calls.
     */
    private MCrypt mcrypt = null;
    private CommonDownloadManager knowledgeDownloadManager = null;

    /**
     * May be null, in which case both sendMessage overloads do nothing and the caller gets no
     * status at all.
     */
    private Handler outsideHandler = null;

    private String lastError = null;    // 访问服务器出错时保存出错信息


    /**
     * Only stores its arguments; the work starts when the task is executed.
     */
    public DataDownloadAsyncTask(Context context, String dataId, KnowledgeDataDef.DataType dataType, Handler handler) {
        this.context = context;
        this.dataId = dataId;
        this.dataType = dataType;
        this.outsideHandler = handler;
    }


    @Override
    protected void onPreExecute() {
    }

    /**
     * The varargs are ignored. A DOWNLOADING status goes out first. A null response gives
     * GET_DOWNLOAD_INFO_FAIL, and a refused download gives PROCESS_DOWNLOAD_TASK_FAIL.
     * processDataDownloadTask may already have posted its own specific failure, so a rejected
     * download can produce two failure messages: the specific one, then this generic one.
     */
    @Override
    protected ServerResponseForData doInBackground(String... args) {
        ServerResponseForData response = null;

        sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_IS_DOWNING, "0", 0, "", "");
        try {
            // 获取下载信息
            response = getDataDownloadInfo(context, dataId, dataType);
            if (response == null) {
                Conf.DownloadError downloadError = Conf.DownloadError.DOWNLOAD_ERROR_GET_DOWNLOAD_INFO_FAIL;
                sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_FAIL, "0", downloadError.errorCode(),
                        downloadError.errorMessageForDev(), downloadError.errorMessageForUser());
            } else {
                // 获取下载信息成功
                boolean ret = processDataDownloadTask(response);
                if (!ret) {
                    Conf.DownloadError downloadError = Conf.DownloadError.DOWNLOAD_ERROR_PROCESS_DOWNLOAD_TASK_FAIL;
                    sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_FAIL, "0", downloadError.errorCode(),
                            downloadError.errorMessageForDev(), downloadError.errorMessageForUser());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception thrown on the way, including from processDataDownloadTask, ends as a
            // generic processing failure and a null result.
            response = null;
            Conf.DownloadError downloadError = Conf.DownloadError.DOWNLOAD_ERROR_PROCESS_DOWNLOAD_TASK_FAIL;
            sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_FAIL, "0", downloadError.errorCode(),
                    downloadError.errorMessageForDev(), downloadError.errorMessageForUser());
        }

        // The value reaches onPostExecute, which ignores it, so callers learn the outcome only
        // through the Handler.
        return response;
    }

    @Override
    protected void onPostExecute(ServerResponseForData result) {
    }

    // 准备发起HTTP请求相关信息
    private boolean prepareForHttpRequest(Map<String, String> headers, List<NameValuePair> data) {
        // Always builds the plain form, which sends encrypt_method 0 and encrypt_key_type 0; the
        // server's reply is then read by parseServerResponse according to its own declared method
        // and key type.
        boolean ret = false;

        if (headers != null && data != null) {
            ret = prepareForHttpRequestPlain(headers, data);
        } else {
            lastError = "Invalid headers or data";
        }

        return ret;
    }

    private boolean prepareForHttpRequestPlain(Map<String, String> headers, List<NameValuePair> data) {
        // Both collections are cleared first, so whatever the caller put in them is replaced. When
        // no user is logged in, a placeholder user is used, and g_user_id stays empty when there
        // is no user id.
        boolean ret = true;

        if (headers == null || data == null) {
            ret = false;
            lastError = "Invalid headers or data";
        } else {
            UserInfo curUserInfo = UserManager.getInstance(context).getCurUser(context);

            if (curUserInfo == null) {
                curUserInfo = new UserInfo();
                curUserInfo.username = "defaultuser";
                curUserInfo.password = "defaultpwd";
            }

            headers.clear();
            headers.put("User-Agent", "android.sample.sample_android");

            data.clear();
            data.add(new BasicNameValuePair("user_agent", "android.sample.sample_android"));
            data.add(new BasicNameValuePair("encrypt_method", "0"));
            data.add(new BasicNameValuePair("encrypt_key_type", "0"));
            String g_user_id = "";
            if (curUserInfo != null && curUserInfo.userId != null)
                g_user_id = curUserInfo.userId;
            data.add(new BasicNameValuePair("g_user_id", g_user_id));
            data.add(new BasicNameValuePair("app_platform", "0"));

            String versionName = DeviceUtil.getAppVersionName(context);
            data.add(new BasicNameValuePair("app_version", versionName));

            DataDownloadRequestInfo dataDownloadRequestInfo = new DataDownloadRequestInfo();
            dataDownloadRequestInfo.dataId = dataId;

            // 尝试提取当前版本信息
            String dataVersion = getDataCurVersion(context, dataId);
            if (dataVersion != null && !dataVersion.equals("")) {
                dataDownloadRequestInfo.dataVersion = dataVersion;
            }

            Gson gson = new Gson();
            String jsonOfDataDownloadRequestInfo = gson.toJson(dataDownloadRequestInfo, DataDownloadRequestInfo.class);

            // Wrapping one object in brackets turns {"data_id":"x","data_version":"2"} into
            // [{"data_id":"x","data_version":"2"}].
            jsonOfDataDownloadRequestInfo = "[" + jsonOfDataDownloadRequestInfo + "]";   // 以数组形式发送

            data.add(new BasicNameValuePair("data", jsonOfDataDownloadRequestInfo));
        }

        return ret;
    }

    /**
     * Builds the encrypted form. The key is the MD5 of the user's password and the IV is the MD5
     * of that key, the same derivation parseServerResponse_2_3 uses. Unlike the plain form, it
     * adds user_name and device_id, sends the numeric version code instead of the version name,
     * and leaves data_version out.
     */
    private boolean prepareForHttpRequestEncrypted(Map<String, String> headers, List<NameValuePair> data) {
        boolean ret = true;

        if (headers == null || data == null) {
            ret = false;
            lastError = "Invalid headers or data";
            return false;
        }

        UserInfo curUserInfo = UserManager.getInstance(context).getCurUser(context);

        if (curUserInfo == null || curUserInfo.username == null) {
            curUserInfo = new UserInfo();
            curUserInfo.username = "defaultuser";
            curUserInfo.password = "defaultpwd";
        }

        headers.clear();

        data.clear();
        data.add(new BasicNameValuePair("user_agent", "android.sample.sample_android"));
        data.add(new BasicNameValuePair("encrypt_method", "2"));
        // Method 2 with key type 3 is the pair that parseServerResponse_2_3 handles on the reply
        // side.
        data.add(new BasicNameValuePair("encrypt_key_type", "3"));  // password md5 + md5
        data.add(new BasicNameValuePair("user_name", curUserInfo.username));

        String g_user_id = "";
        if (curUserInfo != null && curUserInfo.userId != null)
            g_user_id = curUserInfo.userId;
        data.add(new BasicNameValuePair("g_user_id", g_user_id));

        String deviceId = App.getAppId(context);
        data.add(new BasicNameValuePair("device_id", deviceId));
        data.add(new BasicNameValuePair("app_platform", "0"));
        int versionCode = DeviceUtil.getAppVersionCode(context);
        data.add(new BasicNameValuePair("app_version", String.valueOf(versionCode)));

        // 密钥与向量生成
        String secretKey = MD5.stringMD5(curUserInfo.password);
        String iv = MD5.stringMD5(secretKey);

        DataDownloadRequestInfo dataDownloadRequestInfo = new DataDownloadRequestInfo();
        dataDownloadRequestInfo.dataId = dataId;

        Gson gson = new Gson();
        String jsonOfDataDownloadRequestInfo = gson.toJson(dataDownloadRequestInfo, DataDownloadRequestInfo.class);

        jsonOfDataDownloadRequestInfo = "[" + jsonOfDataDownloadRequestInfo + "]";   // 以数组形式发送

        MCrypt theMCrypt = getMcrypt();
        if (theMCrypt == null) {
            ret = false;
            return false;
        }

        theMCrypt.setIv(iv);
        theMCrypt.setSecretKey(secretKey);

        String encryptStr = null;
        try {
            byte[] encryptBytes = theMCrypt.encrypt(jsonOfDataDownloadRequestInfo);
            // Base64.DEFAULT inserts line breaks every 76 characters and a trailing newline, so
            // the posted value contains them.
            encryptStr = new String(Base64.encode(encryptBytes, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If encryption throws, encryptStr stays null and this branch reports the failure rather
        // than posting an empty data field.
        if (encryptStr == null || encryptStr.equals("")) {
            lastError = "Encryption failure.";
            ret = false;
        } else {
            data.add(new BasicNameValuePair("data", encryptStr));
        }

        return ret;
    }

    /**
     * Dispatches on the pair (encryptMethod, encryptKeyType); only (0,0) and (2,3) are parsed. Any
     * other pair leaves updateInfo unset and returns true, so processDataDownloadTask then returns
     * false on the null updateInfo.
     */
    private boolean parseServerResponse(ServerResponseForData response) {
        boolean ret = true;

        try {
            switch (response.encryptMethod) {
                case 0:
                    switch (response.encryptKeyType) {
                        case 0:
                            ret = parseServerResponse_0_0(response);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (response.encryptKeyType) {
                        case 3:
                            ret = parseServerResponse_2_3(response);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // An exception is only logged; ret stays true and the null-updateInfo check downstream
            // decides the outcome.
            Log.e(TAG, "[parseServerResponse()] failed, error: " + ex.getMessage());
        }

        return ret;
    }

    /**
     * dataStr is plain JSON for UpdateInfo. A missing object or a nonzero status returns false,
     * with the server's message copied into lastError for the status case.
     */
    private boolean parseServerResponse_0_0(ServerResponseForData response) {
        boolean ret = true;

        try {
            if (response.encryptMethod == 0 && response.encryptKeyType == 0) {
                Gson gson = new Gson();
                response.updateInfo = gson.fromJson(response.dataStr, ServerResponseForData.UpdateInfo.class);

                if (response.updateInfo == null) {
                    lastError = "Server response has no data";
                    ret = false;
                    return ret;
                }

                if (response.updateInfo.status != 0) {
                    lastError = response.updateInfo.message;
                    ret = false;
                }

            }
        } catch (Exception ex) {
            Log.e(TAG, "[parseServerResponse_0_0()] failed, error: " + ex.getMessage());
        }

        return ret;
    }

    /**
     * Reverses the encrypted request scheme: Base64 text is decoded and decrypted with the
     * password-derived key and IV, and the resulting UTF-8 JSON is parsed as UpdateInfo.
     */
    private boolean parseServerResponse_2_3(ServerResponseForData response) {
        boolean ret = true;

        try {
            String decryptedDataStr = null;

            if (response.encryptMethod == 2 && response.encryptKeyType == 3) {
                UserInfo curUserInfo = UserManager.getInstance(context).getCurUser(context);

                if (curUserInfo == null || curUserInfo.username == null) {
                    curUserInfo = new UserInfo();
                    curUserInfo.username = "defaultuser";
                    curUserInfo.password = "defaultpwd";
                }

                String userPwdMd5 = MD5.stringMD5(curUserInfo.password);
                String iv = MD5.stringMD5(userPwdMd5);

                MCrypt theMCrypt = getMcrypt();
                if (theMCrypt == null) {
                    ret = false;
                    return false;
                }

                theMCrypt.setSecretKey(userPwdMd5);
                theMCrypt.setIv(iv);

                try {
                    // 去除0字节填充
                    byte[] srcBytes = response.dataStr.getBytes();
                    if (srcBytes.length > 0) {
                        int paddingSize = 0;
                        for (int i = srcBytes.length - 1; i >= 0; i--) {
                            if (srcBytes[i] == 0)   // Character.MIN_VALUE
                                paddingSize++;
                        }

                        if (paddingSize > 0) {
                            byte[] unpaddedBytes = new byte[srcBytes.length - paddingSize];
                            System.arraycopy(srcBytes, 0, unpaddedBytes, 0, srcBytes.length - paddingSize);

                            srcBytes = unpaddedBytes;
                        }
                    }

                    byte[] base64Bytes = Base64.decode(srcBytes, Base64.DEFAULT);

                    // decrypt takes a hex string, so the decoded Base64 bytes are converted to hex
                    // before decryption.
                    String encryptedStr = MCrypt.bytesToHex(base64Bytes);
                    byte[] decryptBytes = theMCrypt.decrypt(encryptedStr);

                    decryptedDataStr = new String(decryptBytes, "utf-8"); // for Chinese

                } catch (Exception ex) {
                    // A decoding or decryption failure leaves decryptedDataStr null, which the
                    // check below turns into false.
                    ex.printStackTrace();
                }


            }

            // This path returns false without setting lastError, which then still holds the empty
            // string set in getDataDownloadInfo.
            if (decryptedDataStr == null || decryptedDataStr.equals("")) {
                ret = false;
            } else {
                // String.trim drops every leading and trailing character at or below U+0020,
                // including zero characters left after decryption, before Gson parses the text.
                decryptedDataStr = decryptedDataStr.trim();
                Gson gson = new Gson();
                response.updateInfo = gson.fromJson(decryptedDataStr, ServerResponseForData.UpdateInfo.class);

                if (response.updateInfo == null) {
                    lastError = "Server response has no data";
                    ret = false;
                    return ret;
                }

                if (response.updateInfo.status != 0) {
                    lastError = response.updateInfo.message;
                    ret = false;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "[parseServerResponse_2_3()] failed, error: " + ex.getMessage());
        }

        return ret;
    }

    // 访问服务器（如有错误，在lastError中记录）
    private ServerResponseForData getDataDownloadInfo(Context context, String dataId, KnowledgeDataDef.DataType dataType) {
        // Cleared so an error from an earlier call can't be mistaken for one from this call.
        ServerResponseForData response = null;
        lastError = "";

        try {
            // 访问服务器前准备
            Map<String, String> headers = new HashMap<String, String>();
            List<NameValuePair> data = new LinkedList<NameValuePair>();

            boolean ret = prepareForHttpRequest(headers, data);
            if (!ret || headers == null || data == null) {
                lastError = "Failed to prepare for http request";
                return null;
            }

            // 访问服务器
            String urlString = "http://api.example/index.php?c=check_update_platform_ctrl&m=get_download_url";
            // The endpoint is fixed, and the form built above goes out as a POST with the prepared
            // headers.
            String serverResponseStr = WebUtil.httpPost(urlString, headers, data);
            Log.d(TAG, "[getDataDownloadInfo()] serverResponseStr: " + serverResponseStr);

            // 解析结果
            Gson gson = new Gson();
            // The outer JSON carries encryptMethod, encryptKeyType and dataStr; the real payload
            // is inside dataStr and is parsed in a second step.
            response = gson.fromJson(serverResponseStr, ServerResponseForData.class);

            if (response == null || response.dataStr == null || response.dataStr.equals("")) {
                lastError = "Server response has no data";
                return null;
            }

            ret = parseServerResponse(response);
            if (!ret) {
                // A parsed response that fails validation is discarded, so doInBackground sees the
                // same null as for a network failure.
                response = null;
            }

        } catch (Exception ex) {
            // Network or parse exceptions become null without updating lastError.
            response = null;
        }

        return response;
    }

    // 处理数据下载任务
    private boolean processDataDownloadTask(ServerResponseForData response) {
        // Only the first detail is used; any later entries are ignored.
        boolean result = true;

        if (response == null || response.updateInfo == null || response.updateInfo.details == null ||
                response.updateInfo.details.size() < 1) {
            return false;
        }

        ServerResponseForData.UpdateInfo.Detail detail = response.updateInfo.details.get(0);

        if (detail == null || detail.dataId == null || detail.dataId.equals("")) {
            return false;
        }

        // 检查存储空间
        long dataSize = detail.dataSize;    // 以MB计，预留3倍空间
        // For example, a dataSize of 50 (MB) needs 3 * 50 * 1024 * 1024 = 157,286,400 bytes free.
        long neededSpaceInBytes = 3 * dataSize * 1024 * 1024;
        boolean hasSpace = DeviceUtil.hasEnoughExternalSpace(neededSpaceInBytes);
        if (!hasSpace) {
            // Each refusal below follows the same pattern: a long toast, then a DOWNLOAD_FAIL
            // status with its specific error code, then return false.
            sendMessage(dataId, "设备剩余空间不足, 无法下载", false);
            Conf.DownloadError downloadError = Conf.DownloadError.DOWNLOAD_ERROR_NO_SPACE;
            sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_FAIL, "0", downloadError.errorCode(),
                    downloadError.errorMessageForDev(), downloadError.errorMessageForUser());
            return false;
        }

        // 检查所需APP版本
        if (detail.needUpdateApp.equals("1")) {
            sendMessage(dataId, "您当前APP版本太低，不能下载最新版书籍，请更新APP", false);
            Conf.DownloadError downloadError = Conf.DownloadError.DOWNLOAD_ERROR_APP_VERSION_TOO_LOW;
            sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_FAIL, "0", downloadError.errorCode(),
                    downloadError.errorMessageForDev(), downloadError.errorMessageForUser());
            return false;
        } else if (detail.needUpdateApp.equals("2")) {
            sendMessage(dataId, "您当前APP版本太高，不能下载该版本书籍", false);
            Conf.DownloadError downloadError = Conf.DownloadError.DOWNLOAD_ERROR_APP_VERSION_TOO_HIGH;
            sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_FAIL, "0", downloadError.errorCode(),
                    downloadError.errorMessageForDev(), downloadError.errorMessageForUser());
            return false;
        }

        // 下载
        if (detail.downloadUrl == null || detail.downloadUrl.equals("")) {
            sendMessage(dataId, "未能获取下载地址，不能下载该书籍", false);
            Conf.DownloadError downloadError = Conf.DownloadError.DOWNLOAD_ERROR_NO_DOWNLOAD_URL;
            sendMessage(dataId, KnowledgeDataDef.DataStatus.DATA_STATUS_DOWNLOAD_FAIL, "0", downloadError.errorCode(),
                    downloadError.errorMessageForDev(), downloadError.errorMessageForUser());

            return false;
        }

        // 更新版本信息
        List<KnowledgeMeta> originalKnowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, detail.dataId,
                KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);

        if(originalKnowledgeMetas != null && originalKnowledgeMetas.size() > 0) {
            for (KnowledgeMeta originalKnowledgeMeta : originalKnowledgeMetas) {
                if (originalKnowledgeMeta != null) {
                    if (detail.curVersion != null && !detail.curVersion.equals(""))
                        originalKnowledgeMeta.setCurVersion(detail.curVersion);

                    originalKnowledgeMeta.setLatestVersion(detail.latestVersion);
                    originalKnowledgeMeta.setLatestVersionReleaseTime(detail.releaseTime);

                    KnowledgeMetaManager.saveLocalMeta(context, originalKnowledgeMeta);
                }
            }
        }

        String downloadTitle = getDownloadTitle(dataId);
        String url = detail.downloadUrl;

        CommonDownloadManager theDownloadManager = getDownloadManager(context);
        if (theDownloadManager == null) {
            result = false;
        } else {
            // The download runs on inside the manager, which was obtained with outsideHandler;
            // here true only means startDownload accepted it, and decryptKey and zipMd5 are passed
            // through unchanged.
            result = theDownloadManager.startDownload(context, downloadTitle, url, detail.decryptKey, detail.zipMd5);
        }

        return result;
    }


    // 获取下载任务标题
    private String getDownloadTitle(String dataId) {
        return dataId;
    }

    /**
     * Creates the instance on first use and returns the same one afterwards.
     */
    private MCrypt getMcrypt() {
        if (mcrypt == null) {
            mcrypt = new MCrypt();
        }

        return mcrypt;
    }

    /**
     * Fetches the manager through getInstance with the outside handler on first use and caches it
     * in the field for later calls.
     */
    private CommonDownloadManager getDownloadManager(Context context) {
        if (knowledgeDownloadManager == null) {
            knowledgeDownloadManager = CommonDownloadManager.getInstance(context, outsideHandler);
        }

        return knowledgeDownloadManager;
    }

    // 从数据库提取当前版本
    private String getDataCurVersion(Context context, String dataId) {
        String curVersion = null;

        List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, dataId,
                KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);

        if (knowledgeMetas == null || knowledgeMetas.size() <= 0)
            return null;

        KnowledgeMeta targetKnowledgeMeta = null;
        for (KnowledgeMeta meta : knowledgeMetas) {
            if (meta != null && meta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_AVAIL) {
                targetKnowledgeMeta = meta;
                break;
            }
        }

        if (targetKnowledgeMeta != null)
            curVersion = targetKnowledgeMeta.getCurVersion();

        return curVersion;
    }


    /**
     * Posts MSG_DATA_STATUS_CHANGED with the status enum's name as a string; null developer or
     * user messages are sent as empty strings, so receivers never read null for them.
     */
    private void sendMessage(String dataId, KnowledgeDataDef.DataStatus dataStatus, String dataStatusDetail, int errorCode,
                             String errorMessageForDev, String errorMessageForUser) {
        if (outsideHandler != null) {
            Message msg = outsideHandler.obtainMessage();
            msg.what = KnowledgeDataDef.MSG_DATA_STATUS_CHANGED;

            Bundle bundle = new Bundle();
            bundle.putString("data_id", dataId);
            bundle.putString("data_status", dataStatus.name());
            bundle.putString("data_status_detail", dataStatusDetail);
            bundle.putInt("error_code", errorCode);
            bundle.putString("error_message_for_dev", errorMessageForDev == null ? "" : errorMessageForDev);
            bundle.putString("error_message_for_user", errorMessageForUser == null ? "" : errorMessageForUser);

            msg.setData(bundle);

            outsideHandler.sendMessage(msg);
        }
    }

    /**
     * Posts MSG_SHOW_TOAST; false selects "long", and every call in this class passes false.
     */
    private void sendMessage(String dataId, String message, boolean shortDuration) {
        if (outsideHandler != null) {
            Message msg = outsideHandler.obtainMessage();
            msg.what = KnowledgeDataDef.MSG_SHOW_TOAST;

            Bundle bundle = new Bundle();
            bundle.putString("data_id", dataId);
            bundle.putString("message", message);
            bundle.putString("duration", (shortDuration ? "short" : "long"));

            msg.setData(bundle);

            outsideHandler.sendMessage(msg);
        }
    }
}
