/*
 * Downloads a knowledge data package on a background thread and installs it. It asks the download
 * server for the package's URL, MD5 and decrypt key, checks free space, and fetches the zip with
 * resumable range requests. It then unpacks the zip twice with the key, verifies the files and
 * saves local metadata. doInBackground drives these steps in order; each returns 0 or true on
 * success, and the chain stops at the first failure. Progress and stage are written into the
 * shared KnowledgeManager's curProgress, while lastStep and msg record where and why a run
 * stopped, for onPostExecute to send to statistics. The fields unzipRetryNum, msg and the
 * timestamped paths are consumed by a run, so each instance serves one download.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.app.App;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.crypt.MCrypt;
import com.valdelio.ebooksystem_spread_zhucijingjiang.crypt.MD5;
import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.Conf;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeDataLoader;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMeta;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMetaManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.statistics.StatisticsManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DataUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.RunTimeUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.WebUtil;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 资料压缩包下载任务
 *
 */

public class GetStuffFromRemoteTask extends AsyncTask<String, String, ServerResponseForData> {

    private static final String TAG = DataDownloadAsyncTask.class.getSimpleName();

    /**
     * Used for the cache and files directories, the current user lookup, metadata access and
     * version lookups.
     */
    private Context context = null;
    /**
     * Shared with the caller: this task writes km.curProgress during the run, clears km.curDataId
     * at the end and removes this dataId's entry from km.progressTable in onPostExecute.
     */
    private KnowledgeManager km = null;
    private String dataId = null;
    private String outputDir = null;

    /**
     * Attempt limit for both the download loop and the download-info POST loop; with sleepTime of
     * 3000 ms between attempts, 1000 attempts can spend about 3000 s, or 50 minutes, sleeping.
     */
    private int downloadRetryNum = 1000;
    /**
     * Counted down across unzipData calls in doInBackground, so there are at most three unpack
     * attempts per task; an exception from unzipData ends the attempts at once.
     */
    private int unzipRetryNum = 3;
    /**
     * Delay between download attempts, between POST attempts, and before doInBackground returns
     * after a failure.
     */
    private int sleepTime = 3000;   //ms

    /**
     * Only getDataDownloadInfo writes its msg; progress that others read goes through
     * km.curProgress instead.
     */
    ProgressInfo  progressInfo = new ProgressInfo();
    ServerResponseForData downInfo = null;

    /**
     * Base name of the inner package that the first unpack must produce, looked up as
     * data_release.zip inside unzipfilePath1.
     */
    private String fileName = "data_release";
    /**
     * Set in the constructor. The downloaded zip and the first-level unpack directory live in the
     * cache dir and are deleted by clearTempData. unzipfilePath2 is relative to the files dir and
     * holds the installed data.
     */
    private String zipfilePath = "";
    private String unzipfilePath1 = "";
    private String unzipfilePath2 = "";

    // 处理的子任务没有感知, 只向handler等方式抛出
    private String lastError = "";
    /**
     * Short failure reason sent to statistics. The checks for an empty value in unzipData and
     * doInBackground keep an earlier reason instead of overwriting it.
     */
    private String msg = "";
    /**
     * Progress marker reported to statistics: 1 and 2 for the info and download steps, 100 to 700
     * inside unzipData, 610 to 660 inside unzipInner, 800 after the metadata is saved and 1000
     * after the whole run succeeds.
     */
    private int lastStep = 0;

    /**
     * Created lazily by getMcrypt and reused for both request encryption and response decryption.
     */
    private MCrypt mcrypt = null;

    /**
     * Receives toast and status messages; when null, the sendMessage methods post nothing.
     */
    private android.os.Handler outsideHandler = null;


    /**
     * Derives every working path from dataId and one timestamp. For dataId abc and a time of 123
     * ms, zipfilePath is <cacheDir>/tmp_abc and unzipfilePath1 is <cacheDir>/tmp_abc_unzip1.
     * unzipfilePath2 becomes knowledge_data/abc_123 and outputDir abc_123/abc, so each run
     * installs into a fresh directory.
     */
    public GetStuffFromRemoteTask(Context context, KnowledgeManager km, String dataId, String outdir, android.os.Handler handler) {
        this.context = context;
        this.km = km;
        this.dataId = dataId;
        outsideHandler = handler;

        zipfilePath = context.getCacheDir() + File.separator + "tmp_" + dataId;
        unzipfilePath1 = zipfilePath + "_unzip1";
        String commonSuffix = dataId + "_" + System.currentTimeMillis();
        unzipfilePath2 = "knowledge_data" + File.separator + commonSuffix;
        outputDir = commonSuffix + File.separator + dataId;
    }

    /*
     * 步骤是: 获取资料下载信息 -> 检查是否有足够的设备空间 -> 下载资料数据 ->
     * 解压缩资料数据(第一层) -> 检查文件完整性 -> 解压缩资料数据(第二层) ->
     * 写入元信息 -> 更新资料书封面图标
     */
    @Override
    protected void onPreExecute() {
    }

    /**
     * Runs the steps in order and returns the server response even when a later step fails, so the
     * result alone does not mean success; km.curProgress.stage does. Any exception, including one
     * rethrown by unzipData, ends the run with ret -1 and its text in msg when no reason was set
     * before.
     */
    @Override
    protected ServerResponseForData doInBackground(String... params) {

        int ret = 0;
        ServerResponseForData response = null;

        try {

            // 1. 获取资料下载信息
            km.curProgress.progress = 0;
            km.curProgress.msg = "\u542f\u52a8\u4e0b\u8f7d";
            lastStep = 1;
            // Returns null unless the response has updateInfo and a first detail with a dataId,
            // which the size, URL, MD5 and key reads below rely on.
            response = getDataDownloadInfo(context, dataId);
            if (response == null) {
                ret = -1;
                msg = "getDataDownloadInfo-fail";
            } else {
                km.curProgress.progress = 5;
                final ServerResponseForData.UpdateInfo.Detail detail = response.updateInfo.details.get(0);
                final long dataSizeInMB = detail.dataSize;
                // Requires three times the package size in free external space; a dataSize of 20
                // MB asks for 20*3*1048576 = 62,914,560 bytes.
                final long needSpaceInB = dataSizeInMB * 3 * 1024 * 1024;
                final boolean hasEnoughSpace = DeviceUtil.hasEnoughExternalSpace(needSpaceInB);
                if(!hasEnoughSpace) {
                    // Tells the UI through outsideHandler as a long toast, since shortDuration is
                    // false.
                    sendMessage(dataId,
                            "\u8bbe\u5907\u5269\u4f59\u7a7a\u95f4\u4e0d\u8db3, \u65e0\u6cd5\u4e0b\u8f7d",
                            false);
                    ret = -1;
                    msg = "getDataDownloadInfo-no-space";
                } else {

                    // 2. 下载资料数据
                    km.curProgress.progress = 10;
                    km.curProgress.msg = "\u4e0b\u8f7d";
                    lastStep = 2;
                    // runDownload moves progress from 10 to 85 while bytes arrive.
                    ret = runDownload(response.updateInfo.details.get(0).downloadUrl, zipfilePath);
                    if (ret == 0) {
                        km.curProgress.progress = 85;
                        km.curProgress.msg = "\u89e3\u538b\u4e2d";
                        // 3. 解压缩资料数据
                        while (unzipRetryNum != 0) {
                            ret = unzipData(response.updateInfo.details.get(0).zipMd5,
                                    response.updateInfo.details.get(0).decryptKey);
                            if (ret == 0)
                                break;

                            unzipRetryNum--;
                            Log.i("LWX", "\u89e3\u538b\u91cd\u8bd5");
                        }
                        if (ret == 0) {
                            km.curProgress.progress = 95;
                            km.curProgress.msg = "\u8fd0\u7528";
                            // 4. 写入元信息
                            ret = completeMeta();
                            if (ret != 0) {
                                msg = "completeMeta-fail";
                            } else {
                                lastStep = 800;
                                km.curProgress.progress = 100;
                                km.curProgress.msg = "\u5b8c\u6210";
                            }
                        }
                    } else {
                        msg = "runDownload-fail";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
            // Keeps a reason set by the failing step before the throw; only an empty msg takes the
            // exception text.
            if (msg.equals(""))
                msg = e.getMessage() != null ? e.getMessage() : e.toString();
            lastError = msg;
        }

        try {
            // 5. 删除临时数据
            clearTempData();
        } catch (Exception e) {
        }
        if(ret == 0) {
            km.curProgress.stage = ProgressInfo.STAGE_OK;
            km.curProgress.progress = 100;
            km.curProgress.msg = "\u5b8c\u6210";
            lastStep = 1000;
            // Asks KnowledgeDataLoader to drop this dataId's in-memory index after a successful
            // install.
            KnowledgeDataLoader.getInstance().removeIndexFromMemory(context, dataId);
        } else {
            km.curProgress.stage = ProgressInfo.STAGE_FAIL;
            // lastError may already hold a request or parse error from getDataDownloadInfo; msg is
            // copied in only when it is empty.
            if (lastError == null || lastError.equals(""))
                lastError = msg;
            try {
                // onPostExecute, which removes the progress entry, runs only after this delay, so
                // the FAIL stage stays visible in km.curProgress for that time.
                Thread.sleep (sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Cleared on every outcome, before onPostExecute runs.
        km.curDataId = "";

        Log.i("LWX", "GetStuffFromRemoteTask:" + msg);
        return response;
    }

    /* 提交下载结果统计; 运行在主线程上 */
    /* 在doInBackground执行完成时运行 */
    @Override
    protected void onPostExecute(ServerResponseForData result) {
        Log.i("LWX", "GetStuffFromRemote task finish!");

        // Runs on the main thread; success is read from the stage set in doInBackground, not from
        // result, while lastStep and msg tell where and why a run stopped.
        StatisticsManager.sendStaticsForDownloadResult(dataId,
                km.curProgress.stage == ProgressInfo.STAGE_OK,
                lastStep, msg);

        // Removing the entry ends the caller-visible progress for this dataId.
        km.progressTable.remove(dataId);
    }

    /**
     * Writes the file at urlStr into filePath through one RandomAccessFile, resuming at bytesum
     * after each failed attempt. Returns 0 once bytesum reaches the size learned from the first
     * response, else -1 after downloadRetryNum attempts. A file that cannot be opened or a
     * malformed URL returns -1 at once with no retry.
     */
    private int runDownload(String urlStr, String filePath) {
        URL url = null;

        // Taken once, from the first response that reports it; later 206 responses do not change
        // it.
        int fileSize = 0 ;		//服务器返回的文件大小
        int bytesum = 0 ;		//bytesum是已读取字节数
        int byteread = 0 ;
        boolean needRetry = true;
        int retryNum = 0;
        int ret = 0;
        RandomAccessFile fs = null;
        String msg = "succ";
        //init
        try {
            fs = new RandomAccessFile(filePath,"rw") ;
        } catch (Exception e) {
            e.printStackTrace();
            msg = e.getMessage();
            ret = -1;
            Log.i("LWX", "runDownload:" + msg);
            return ret;
        }

        try{
            url = new URL(urlStr);
        } catch(MalformedURLException e) {
            msg = e.getMessage();
            ret = -1;
            Log.i("LWX", "runDownload:" + msg);
            DataUtil.close(fs);
            return ret;
        }

        while (needRetry) {
            retryNum ++;
            HttpURLConnection urlcon = null;
            InputStream in = null;
            //download
            try{
                urlcon = (HttpURLConnection) url.openConnection();
                urlcon.setDoInput(true);
                urlcon.setDoOutput(false);
                urlcon.setConnectTimeout(Conf.NET_TIMEOUT_CONNECT);/* 设置连接超时时间 */
                urlcon.setReadTimeout(Conf.NET_TIMEOUT_READ);/* 设置读取超时时间 */
                urlcon.setRequestMethod("GET");
                urlcon.setUseCaches(false); /* 不允许使用缓存 */

                // 断点续传: 从已下载的位置开始请求
                String strRange = "bytes=" + bytesum +'-';
                urlcon.setRequestProperty("RANGE", strRange);
                // Only 200 and 206 are accepted; any other status is thrown and handled as a
                // failed attempt that will be retried.
                int resCode = urlcon.getResponseCode(); /*联网，之前都没有实际请求。*/

                if (resCode != 200 && resCode != 206) {
                    msg = "http status code error";
                    throw new Exception(msg);
                }
                // 200 means the server ignored the range and sends the whole file again
                if (resCode == 200)
                    bytesum = 0;

                if (fileSize == 0)
                    fileSize = urlcon.getContentLength();

                in = urlcon.getInputStream();
                byte[] buffer = new byte[2048];      //新建用来保存读取数据的缓存
                int readN = 0;           //读取次数
                // bytesum is 0 for a fresh start or a 200 reply, so the file is then rewritten
                // from its beginning.
                fs.seek(bytesum);              //开始写入文件的位置
                // 读取输入流中的数据，返回的是数据大小
                while ((byteread = in.read(buffer)) != -1) {
                    readN++;
                    bytesum += byteread;

                    fs.write(buffer, 0, byteread);
                    // Maps the downloaded share onto 10..85. With fileSize 1,000,000 and bytesum
                    // 500,000, the value is 10 + 0.75*50,000,000/1,000,000 = 47.5, stored as 47; a
                    // full file gives 85.
                    km.curProgress.progress = (int) (10.0 + 0.75 * (bytesum * 100L) / fileSize);
                    // 读满文件大小才算本次成功; 流提前结束时保留原结果
                    if (fileSize > 0 && bytesum >= fileSize) {
                        ret = 0;
                        break;
                    }
                }
                // without a content length, the stream ending normally completes the file
                if (fileSize < 0)
                    fileSize = bytesum;
            } catch (Exception e) {
                // The stream error stays in msg only until a later attempt completes, which resets
                // msg to succ.
                e.printStackTrace();
                ret = -1;
                msg = e.getMessage();
            }finally {
                DataUtil.close(in);
                if (urlcon != null)
                    urlcon.disconnect();
                // Checked after every attempt: bytesum reaching a positive fileSize ends the loop
                // with 0. A fileSize still 0 or below never counts as complete, so such a download
                // keeps retrying until the attempt limit.
                if (bytesum >= fileSize && fileSize > 0) {
                    needRetry = false;
                    ret = 0;
                    msg = "succ";
                } else if (retryNum >= downloadRetryNum) {
                    // the last attempt did not complete the file either
                    needRetry = false;
                    ret = -1;
                }

                // Sleeps only when another attempt follows.
                if (needRetry) {
                    try {
                        Thread.sleep (sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The file handle stays open across all attempts and is closed once here.
        DataUtil.close(fs);
        Log.i("LWX", "runDownload:" + msg);
        return ret;
    }

    /**
     * Deletes a file, or a directory's direct children and then the directory itself; a missing
     * path is ignored and the result is always 0.
     */
    private int deletePath(String path) {
        File f = new File(path);

        if (f != null && f.exists()) {
            if (f.isDirectory()) {
                for (File child : f.listFiles()) {
                    child.delete();
                }
            }
            f.delete();
        }
        return 0;
    }

    /**
     * Checks the downloaded zip's MD5 against the server value, then unpacks the zip with decKey
     * into unzipfilePath1. It then checks the files listed in the unpacked md5.txt and unpacks the
     * inner package through unzipInner. Returns -1 with msg set on an ordinary failure, and
     * rethrows any exception as an Exception carrying msg, which ends doInBackground's retry loop.
     */
    private int unzipData(String md5, String decKey) throws Exception {
        int ret = 0;

        Log.i("LWX", "Unpack level 1 data begin");
        // The label lets the MD5 mismatch branch leave the whole try block with break unpack,
        // skipping the unpack steps and returning -1.
        unpack:
        try {
            lastStep = 100;
            // Clears what an earlier attempt left so that mkdirs below can succeed, since
            // File.mkdirs returns false when the directory already exists.
            deletePath(unzipfilePath1);

            lastStep = 200;
            File f = new File(unzipfilePath1);

            lastStep = 300;
            boolean res = f.mkdirs();
            if (!res) {
                ret = -1;
                msg = "mkdir-unzip1-fail";
            } else {
                //解压缩zip文件
                lastStep = 350;
                // check md5;
                String md5FromApp = "";
                File file = new File(zipfilePath);
                if (file.exists()) {
                    // Stays empty when the zip is missing, which then fails the check below unless
                    // the server sent no MD5.
                    md5FromApp = MD5.fileMD5(zipfilePath);
                    Log.i(TAG, "md5: " + md5FromApp + ", file: " + zipfilePath);
                }

                String md5FromServer = md5;
                // Passes when the server sent no MD5, or when both values are present and equal
                // ignoring case, so 9F0A and 9f0a match.
                boolean isMd5OK = ((md5FromServer == null)
                        || (md5FromServer.equals(""))
                        || (md5FromApp != null && (!md5FromApp.equals(""))
                        && (md5FromApp.equalsIgnoreCase(md5FromServer))));
                if (!isMd5OK) {
                    ret = -1;
                    if (md5FromApp == null || md5FromApp.equals("")) {
                        msg = "outside-pack-md5-calc-fail";
                    } else {
                        // The mismatch message joins both MD5 values, the zip length and the
                        // URL-encoded text that DataUtil.head returns for the first 512 bytes, so
                        // the statistics report shows what was actually received.
                        final long fileSize = file.length();
                        final int head = 512;
                        String headStr = DataUtil.head(context, zipfilePath, head);
                        String headStrEncoded = headStr == null ? "" : headStr;
                        try {
                            if (headStr != null && (headStr.length() > 0)) {
                                headStrEncoded = URLEncoder.encode(headStr, "UTF-8");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            headStrEncoded = headStr == null ? "" : headStr;
                        }
                        msg = ("outside-pack-md5-not-match"
                                + "_"
                                + md5FromServer
                                + "_"
                                + md5FromApp
                                + "_"
                                + fileSize
                                + "_"
                                + headStrEncoded);
                    }
                    break unpack;
                }
                lastStep = 400;
                // First-level unpack with the server's decrypt key; on failure
                // KnowledgePackageManager.getLastError supplies the detail.
                boolean packRes = KnowledgePackageManager.packOrUnpack(KnowledgePackageManager.PackMode.UNPACK_WITH_PWD, new String[]{
                        decKey, zipfilePath, unzipfilePath1});
                if (!packRes) {
                    ret = -1;
                    msg = "unpack-level-1-fail-(" + KnowledgePackageManager.getLastError() + ")";
                } else {
                    //检查文件完整性
                    lastStep = 500;
                    // The first-level output must contain an md5.txt whose listed files all match.
                    if(!isValidPack(unzipfilePath1)) {
                        ret = -1;
                        msg = "invalid-file";
                    } else {
                        lastStep = 600;
                        Log.i("LWX", "isValidPack end");
                        if (unzipInner(decKey) != 0) {
                            ret = -1;
                            // unzipInner sets msg itself on its failures; this text is used only
                            // when msg is still empty.
                            if (msg.equals(""))
                                msg = "unzip Inner fail-" + "(" + KnowledgePackageManager.getLastError() + ")";
                        } else {
                            lastStep = 700;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Converts any exception into one carrying msg, so doInBackground reports the step's
            // own reason.
            if (msg.equals(""))
                msg = e.getMessage() != null ? e.getMessage() : e.toString();
            throw new Exception(msg);
        }
        Log.i("LWX", "unzip file:" + msg);

        return ret;
    }

    /**
     * Unpacks data_release.zip from the first-level directory into
     * <filesDir>/knowledge_data/<dataId>_<time> with the same key; completeMeta records that
     * directory through outputDir. Returns -1 with msg on a failed mkdirs, a missing inner zip or
     * a failed unpack, and rethrows exceptions with their message.
     */
    private int unzipInner(String decKey) throws Exception {
        int ret = 0;

        lastStep = 610;
        try {
            Log.i("LWX", "unzip inner begin");
            //从第一层解压目录中取出内层压缩包并解压缩
            String tmpPath = context.getFilesDir() + File.separator + unzipfilePath2;
            // Removes what an earlier unpack attempt of this task left, since unzipfilePath2 keeps
            // the same timestamp across retries.
            deletePath(tmpPath) ;

            lastStep = 620;
            File f2 = new File(tmpPath);

            lastStep = 630;
            boolean res = f2.mkdirs();
            if (!res) {
                ret = -1;
                msg = "mkdir for unzip2 fail:" + tmpPath;
            } else {
                final File unzipfile2 = new File(unzipfilePath1 + File.separator + fileName + ".zip");
                //如果第一层解压目录下能找到内层压缩包，则解压缩，否则提示解压缩出错
                lastStep = 640;
                if(unzipfile2.exists()) {
                    Log.i("LWX", "unpack 2 begin:" + unzipfile2.getAbsolutePath());
                    boolean packRes = KnowledgePackageManager.packOrUnpack(KnowledgePackageManager.PackMode.UNPACK_WITH_PWD, new String[] {
                            decKey, unzipfile2.getAbsolutePath(), tmpPath});
                    lastStep = 650;
                    Log.i("LWX", "unpack 2 end");
                    if (!packRes) {
                        ret = -1;
                        msg = "unzip2 fail:" + unzipfile2.getName();
                    } else {
                        Log.i("LWX", "unzip " + unzipfile2.getAbsolutePath() + " end");
                        lastStep = 660;
                    }
                } else {
                    ret = -1;
                    msg = "inner zipfile not exist";
                }
            }
        } catch (Exception e) {
            // Overwrites msg unconditionally, unlike the handler in unzipData.
            msg = e.getMessage() != null ? e.getMessage() : e.toString();
            throw new Exception(msg);
        }

        Log.i("LWX", "unzip2 end:" + msg);

        return ret;
    }

    /**
     * Fetches the remote meta for dataId and marks it as internal storage at outputDir, with
     * status available and detail 100. It saves the meta as a one-item list, then starts
     * BookCoverUpdateAsyncTask with the meta's cover URL. Returns 0 or -1; its local msg only
     * reaches the log, so doInBackground sets its own failure text.
     */
    private int completeMeta() {
        int ret = 0;
        String msg = "succ";

        try {
            final KnowledgeMeta knowledgeMeta = KnowledgeMetaManager.getRemoteMeta(context, dataId,null,false);
            if (knowledgeMeta == null) {
                ret = -1;
                msg = "getRemoteMeta fail";
            } else {
                knowledgeMeta.setDataStorageType(KnowledgeDataDef.DataStorageType.DATA_STORAGE_INTERNAL_STORAGE);
                knowledgeMeta.setDataStoragePath(outputDir);
                knowledgeMeta.setDataStatus(KnowledgeDataDef.DataStatus.DATA_STATUS_AVAIL);
                knowledgeMeta.setDataStatusDetail("100");
                // save to local
                List<KnowledgeMeta> knowledgeMetas = new LinkedList<KnowledgeMeta>();
                knowledgeMetas.add(knowledgeMeta);
                final boolean saveRet = KnowledgeMetaManager.saveLocalMetas(context,
                        knowledgeMetas);
                if (!saveRet) {
                    ret = -1;
                    msg = "saveKnowledgeMeta fail!";
                } else {
                    Thread.sleep(1000);
                    BookCoverUpdateAsyncTask task = new BookCoverUpdateAsyncTask(context,
                            knowledgeMeta.getDataId(),
                            knowledgeMeta.getCoverImageUrl());
                    // Started from the worker thread; its outcome is not awaited and does not
                    // affect ret.
                    task.execute();
                }
            }
        } catch (Exception e) {
            ret = -1;
            msg = e.getMessage();
        }

        Log.i("LWX", "applyData:" + msg);
        return ret;
    }

    /**
     * Deletes only the cache-dir zip and first-level directory; the second-level directory under
     * the files dir is the installed data and stays. Exceptions become -1 and are only logged.
     */
    private int clearTempData() {
        int ret = 0;
        String msg = "succ";

        try {
            deletePath(zipfilePath);
            deletePath(unzipfilePath1);
        } catch (Exception e) {
            ret = -1;
            msg = e.getMessage();
        }

        Log.i("LWX", "clearTempData:" + msg);
        return ret;
    }

    /*
     * 递归遍历文件夹下面所有的目录
     */
    private int traverseFile(String path){
        int ret = 0;
        File file=new File(path);
        File[] files=file.listFiles();


        // Logs every directory path below path, depth first; files are skipped, and the result is
        // always 0.
        for (int i = 0; i < files.length; i++) {
            File subFile = files[i];
            if (subFile.isFile()) {

            }
            else if (subFile.isDirectory()){
                Log.i("LWX", subFile.getAbsolutePath()) ;
                //递归调用
                traverseFile(subFile.getAbsolutePath());
            }
        }

        return ret;
    }

    /**
     * @param unpackPathStr unpack path string
     * @return valid or not
     */
    public boolean isValidPack(String unpackPathStr) {
        // Reads md5.txt in the unpack directory and compares each listed file's computed MD5 with
        // the listed value using exact, case-sensitive equals. A missing or empty md5.txt fails,
        // entries with an empty name or value are skipped, and the first mismatch or uncomputable
        // MD5 returns false.
        final String md5Filename = "md5.txt";
        final File md5File = new File(unpackPathStr + File.separator + md5Filename);
        if (!md5File.exists()) {
            Log.w(TAG, RunTimeUtil.getRunTimeInfo() + " invalid unpackPathStr, no md5 file");
            return false;
        }

		/* fail to read md5 file, then return false */
        Map<String, String> md5s = readMd5(md5File.getAbsolutePath());
        if (md5s == null || md5s.size() <= 0) {
            Log.w(TAG, RunTimeUtil.getRunTimeInfo() + " invalid unpackPathStr, fail to read md5 file");
            return false;
        }

        for (String filename : md5s.keySet()) {
            if (filename == null || filename.equals("")) {
                continue;
            }
            final String md5FromServer = md5s.get(filename);
            if (md5FromServer == null || md5FromServer.equals("")) {
                continue;
            }
            final String fullFilePath = unpackPathStr + File.separator + filename;
            final String md5FromApp = MD5.fileMD5(fullFilePath);

			/* if md5 for file {@filename} is not valid, then return false */
            if (md5FromApp == null || md5FromApp.equals("") || !md5FromApp.equals(md5FromServer)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses lines of the form md5 filename, split on single spaces, into a map from filename to
     * MD5. The first field is the hash and the last field the name, so the line ab12
     * data_release.zip maps data_release.zip to ab12. Lines with fewer than two fields are
     * skipped, and a repeated filename keeps its last line. Read errors are logged and return
     * whatever was read so far.
     */
    public Map<String, String> readMd5(String fullFilePath) {
        Map<String, String> map = new HashMap<String, String>();
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(fullFilePath);
            bufferedReader = new BufferedReader(fileReader);
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                String[] fields = line.split(" ");
                if (fields == null || fields.length < 2) {
                    continue;
                }
                map.put(fields[fields.length - 1], fields[0]);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException ex) {
            }
        }
        return map;
    }

    /**
     * Checks that both containers exist, recording lastError otherwise, and fills them through
     * prepareForHttpRequestPlain.
     */
    private boolean prepareForHttpRequest(Map<String, String> headers, List<NameValuePair> data) {
        boolean ret = false;
        if (headers == null) {
        } else if (data == null) {
        } else {
            ret = true;
        }
        if (!ret) {
            lastError = "Invalid headers or data";
        } else {
            ret = prepareForHttpRequestPlain(headers, data);
        }
        return ret;
    }

    /**
     * Fills headers and form fields for a request without encryption; encrypt_method 0 and
     * encrypt_key_type 0 match the 0/0 branch of parseServerResponse. Both containers are cleared
     * first, so anything the caller put in is replaced.
     */
    private boolean prepareForHttpRequestPlain(Map<String, String> headers, List<NameValuePair> data) {
        boolean ret = true;
        // Without a current user, a UserInfo with a fixed name and password is used; g_user_id
        // below falls back to an empty string when userId is null.
        UserInfo curUserInfo = UserManager.getInstance(context).getCurUser(context);
        if (curUserInfo == null) {
            curUserInfo = new UserInfo();
            curUserInfo.username = "defaultuser";
            curUserInfo.password = "defaultpwd";
        }

        if (headers == null) {
            ret = false;
        } else if (data == null) {
            ret = false;
        } else {

        }

        if (!ret) {
            lastError = "Invalid headers or data";
        } else {

            headers.clear();
            headers.put("User-Agent", "android.reader.reader_android");

            data.clear();
            // user_agent
            data.add(new BasicNameValuePair("user_agent", "android.reader.reader_android"));
            // encrypt_method: plain
            data.add(new BasicNameValuePair("encrypt_method", "0"));
            // encrypt_key_type: 0
            data.add(new BasicNameValuePair("encrypt_key_type", "0"));
            // g_user_id
            String g_user_id = "";
            if (curUserInfo != null && curUserInfo.userId != null) {
                g_user_id = curUserInfo.userId;
            }
            data.add(new BasicNameValuePair("g_user_id", g_user_id));
            // app_platform
            data.add(new BasicNameValuePair("app_platform", "0"));
			/* app_version */
            String versionName = DeviceUtil.getAppVersionName(context);
            data.add(new BasicNameValuePair("app_version", versionName));
			/* data */
            DataDownloadRequestInfo dataDownloadRequestInfo = new DataDownloadRequestInfo();
            dataDownloadRequestInfo.dataId = this.dataId;
            // A version is sent only when a local copy with status available exists; otherwise the
            // dataVersion field keeps its default.
            String dataVersion = getDataCurVersion(context, this.dataId);
            if (dataVersion != null && !dataVersion.equals("")) {
                dataDownloadRequestInfo.dataVersion = dataVersion;
            }

            final Gson gson = new Gson();
            String jsonOfDataDownloadRequestInfo = gson.toJson(dataDownloadRequestInfo, DataDownloadRequestInfo.class);
            // Wrapped in brackets so the data field carries a one-element JSON array.
            jsonOfDataDownloadRequestInfo = "[" + jsonOfDataDownloadRequestInfo + "]";
            data.add(new BasicNameValuePair("data", jsonOfDataDownloadRequestInfo));
        }
        return ret;
    }


    /**
     * Builds the encrypted request form; encrypt_method 2 and encrypt_key_type 3 match the 2/3
     * branch of parseServerResponse. The key is the MD5 of the user's password and the IV the MD5
     * of that key, the same derivation parseServerResponse_2_3 uses. The one-element JSON array is
     * encrypted with the shared MCrypt and sent Base64-encoded; an empty result sets lastError and
     * returns false.
     */
    private boolean prepareForHttpRequestEncrypted(Map<String, String> headers, List<NameValuePair> data) {
        boolean ret = true;
        UserInfo curUserInfo = UserManager.getInstance(context).getCurUser(context);
        if (curUserInfo == null || curUserInfo.username == null) {
            curUserInfo = new UserInfo();
            curUserInfo.username = "defaultuser";
            curUserInfo.password = "defaultpwd";
        }
        if (headers == null) {
            ret = false;
        } else if (data == null) {
            ret = false;
        } else {

        }

        if (!ret) {
            lastError = "Invalid headers or data";
        } else {
            headers.clear();

            data.clear();
            // user_agent
            data.add(new BasicNameValuePair("user_agent", "android.reader.reader_android"));
            // encrypt_method
            data.add(new BasicNameValuePair("encrypt_method", "2"));
            // encrypt_key_type
            data.add(new BasicNameValuePair("encrypt_key_type", "3"));
            // user_name
            data.add(new BasicNameValuePair("user_name",curUserInfo.username));
            // g_user_id
            String g_user_id = "";
            if (curUserInfo != null && curUserInfo.userId != null) {
                g_user_id = curUserInfo.userId;
            }
            data.add(new BasicNameValuePair("g_user_id", g_user_id));
            // device_id
            final String deviceId = App.getAppId(context);
            data.add(new BasicNameValuePair("device_id", deviceId));
            // app_platform
            data.add(new BasicNameValuePair("app_platform", "0"));
            // app_version
            final int versionCode = DeviceUtil.getAppVersionCode(context);
            // Sends the numeric version code, whereas the plain variant sends the version name.
            data.add(new BasicNameValuePair("app_version", String.valueOf(versionCode)));


            final String secretKey = MD5.stringMD5(curUserInfo.password);
            final String iv = MD5.stringMD5(secretKey);
			/* data */
            DataDownloadRequestInfo dataDownloadRequestInfo = new DataDownloadRequestInfo();
            dataDownloadRequestInfo.dataId = this.dataId;

            final Gson gson = new Gson();
            String jsonOfDataDownloadRequestInfo = gson.toJson(dataDownloadRequestInfo, DataDownloadRequestInfo.class);
            jsonOfDataDownloadRequestInfo = "[" + jsonOfDataDownloadRequestInfo + "]";


            MCrypt theMCrypt = getMcrypt();

            if (theMCrypt == null) {
                ret = false;
            } else {
                theMCrypt.setIv(iv);
                theMCrypt.setSecretKey(secretKey);

                String encryptedContent = null;

                try {
                    byte[] encryptedBytes = theMCrypt.encrypt(jsonOfDataDownloadRequestInfo);
                    encryptedContent = new String(Base64.encode(encryptedBytes, Base64.DEFAULT));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (encryptedContent == null || encryptedContent.equals("")) {
                    ret = false;
                    lastError = "Encryption failure.";
                } else {
                    data.add(new BasicNameValuePair("data", encryptedContent));
                }
            }
        }
        return ret;
    }

    /**
     * Dispatches on the response's encryptMethod and encryptKeyType to the matching decoder, which
     * fills response.updateInfo. Any other pair, or an exception, leaves ret true and updateInfo
     * as Gson set it from the outer JSON, so getDataDownloadInfo's null check decides.
     */
    private boolean parseServerResponse(ServerResponseForData response) {
        boolean ret = true;
        try {
            switch(response.encryptMethod) {
                case 0:
                    switch(response.encryptKeyType) {
                        case 0:
                            ret = parseServerResponse_0_0(response);
                            break;
                    }
                    break;
                case 2:
                    switch(response.encryptKeyType) {
                        case 3:
                            ret = parseServerResponse_2_3(response);
                            break;
                    }
                    break;
            }

        } catch (Exception e) {
            Log.e(TAG, "[parseServerResponse()] failed, error: " + e.getMessage());
        }

        return ret;
    }

    /**
     * The payload in dataStr is plain JSON for UpdateInfo; a null parse or a non-zero status
     * fails, with the server's message copied to lastError.
     */
    private boolean parseServerResponse_0_0(ServerResponseForData response) {
        boolean ret = true;
        try {
            if (response.encryptMethod == 0 && response.encryptKeyType == 0) {
                final Gson gson = new Gson();
                response.updateInfo = gson.fromJson(response.dataStr, ServerResponseForData.UpdateInfo.class);
                if (response.updateInfo == null) {
                    this.lastError = "Server response has no data";
                    ret = false;
                } else {
                    if (response.updateInfo.status != 0) {
                        this.lastError = response.updateInfo.message;
                        ret = false;
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "[parseServerResponse_0_0()] failed, error: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Decrypts dataStr with a key and IV derived from the current user's password as in
     * prepareForHttpRequestEncrypted, then parses the text as UpdateInfo. The steps are: drop zero
     * bytes, Base64-decode, pass the bytes to decrypt as a hex string, read the result as UTF-8
     * and trim it. A decrypt error leaves the content null and returns false.
     */
    private boolean parseServerResponse_2_3(ServerResponseForData response) {
        boolean ret = true;
        try {
            String decryptedContent = null;
            if (response.encryptMethod == 2 && response.encryptKeyType == 3) {
                UserInfo curUserInfo = UserManager.getInstance(context).getCurUser(context);
                if (curUserInfo == null || curUserInfo.username == null) {
                    curUserInfo = new UserInfo();
                    curUserInfo.username = "defaultuser";
                    curUserInfo.password = "defaultpwd";
                }

                String secretKey = MD5.stringMD5(curUserInfo.password);
                final String iv = MD5.stringMD5(secretKey);
                final MCrypt theMCrypt = getMcrypt();
                if (theMCrypt == null) {
                    ret = false;
                } else {
                    theMCrypt.setSecretKey(secretKey);
                    theMCrypt.setIv(iv);

                    String codeStr = null;
                    try {
                        codeStr = new String(response.dataStr.getBytes ());
                        byte[] codeBytes = response.dataStr.getBytes ();
                        if (codeBytes.length > 0) {
                            // Counts every zero byte in the array, then cuts that many bytes off
                            // its end; 10 bytes ending in two zeros keep their first 8.
                            int trim = 0;
                            for (int i = codeBytes.length-1; i >= 0; i--) {
                                if (codeBytes[i] == 0) {
                                    trim += 1;
                                }
                            }
                            if (trim > 0) {
                                byte[] newArray = new byte[codeBytes.length-trim];
                                System.arraycopy(codeBytes, 0, newArray, 0, codeBytes.length-trim);
                                codeBytes = newArray;
                            }
                        }

                        byte[] bytes = Base64.decode(codeBytes, Base64.DEFAULT);
                        codeStr = MCrypt.bytesToHex(bytes);
                        byte[] decryptedBytes = theMCrypt.decrypt(codeStr);
                        decryptedContent = new String(decryptedBytes, "utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (decryptedContent == null || decryptedContent.equals("")) {
                ret = false;
            } else {

                decryptedContent = decryptedContent.trim();
                final Gson gson = new Gson();
                response.updateInfo = gson.fromJson(decryptedContent, ServerResponseForData.UpdateInfo.class);

                if (response.updateInfo == null) {
                    this.lastError = "Server response has no data";
                    ret = false;
                } else {
                    if (response.updateInfo.status != 0) {
                        this.lastError = response.updateInfo.message;
                        ret = false;
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "[parseServerResponse_2_3()] failed, error: " + e.getMessage());
        }

        return ret;
    }

    /**
     * Posts the prepared form to the download server and returns the parsed response. The result
     * is null when preparation, every attempt, parsing, decryption or the status check fails, or
     * when the first detail lacks a dataId. A non-null result always has updateInfo and a first
     * detail with a dataId.
     */
    private ServerResponseForData getDataDownloadInfo(Context context, String dataId) {
        ServerResponseForData response = null;
        progressInfo.msg = "";

        try {
            // 1. prepare for http request
            Map<String, String> headers = new HashMap<String, String>();
            List<NameValuePair> data = new LinkedList<NameValuePair>();

            boolean ret = prepareForHttpRequest(headers, data);
            if (!ret || headers == null || data == null) {
                progressInfo.msg = "Failed to prepare for http request";
            } else {
                // send http post to server
                final String url = "http://www.download-server.example/index.php?c=check_update_platform_ctrl&m=get_download_url";
                String serverResponseStr = "";

                boolean needRetry = true;
                int retryNum = 0;
                // Repeats until a non-empty body arrives or downloadRetryNum attempts are made;
                // the sleep follows every attempt, including the successful one, so even a
                // first-try answer costs 3 s.
                while (needRetry) {
                    serverResponseStr =  WebUtil.httpPost(url, headers,data);
                    retryNum ++;
                    if (serverResponseStr == null || serverResponseStr.equals("")) {

                    } else {
                        needRetry = false;
                    }
                    if (retryNum >= downloadRetryNum) {
                        needRetry = false;
                    }

                    Thread.sleep (sleepTime);
                    Log.i("LWX", "get download url retry:" + retryNum);
                }

                if (serverResponseStr == null || serverResponseStr.equals("")) {
                    Log.i("LWX", "get download url fail");
                } else {
                    // the response carries the package decrypt key, so only its length is logged
                    Log.d(TAG, "[getDataDownloadInfo()] serverResponseStr length: " + serverResponseStr.length());
                    final Gson gson = new Gson();
                    response = gson.fromJson(serverResponseStr, ServerResponseForData.class);
                    // The outer JSON must carry a non-empty dataStr; the encryptMethod and
                    // encryptKeyType that tell how to decode it come from the same object.
                    if (response == null || response.dataStr == null || response.dataStr.equals("")) {
                        progressInfo.msg = "Server response has no data";
                        response = null;
                    } else {
                        ret = parseServerResponse(response);
                        if (ret) {

                        } else {
                            response = null;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            response = null;
        }

        if (response == null) {
            response = null;
        } else {
            if (response.updateInfo == null) {
                response = null;
            } else {
                final ServerResponseForData.UpdateInfo.Detail detail = response.updateInfo.details.get(0);
                if (detail == null || detail.dataId == null || detail.dataId.equals("")) {
                    response = null;
                }
            }
        }
        return response;
    }

    /**
     * One MCrypt is shared by encryption and decryption; every caller sets the key and IV itself
     * before use.
     */
    private MCrypt getMcrypt() {

        if (mcrypt == null) {
            mcrypt = new MCrypt();
        }

        return mcrypt;
    }

    /**
     * 获取本地可用资料的当前版本
     *
     * @param context context
     * @param dataId  data id
     * @return current version, or null if none is available
     */
    private String getDataCurVersion(Context context, String dataId) {
        // Looks only at local metas of the data-source type for dataId and takes the version of
        // the first one marked available; null when there is none, which leaves the request's
        // dataVersion unset.
        final KnowledgeDataDef.DataType dataType = KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE;
        KnowledgeMeta targetKnowledgeMeta = null;
        String curVersion = null;

        final List<KnowledgeMeta> localKnowledgeMetas = KnowledgeMetaManager.getLocalMeta(context, dataId, dataType);
        if (localKnowledgeMetas == null || localKnowledgeMetas.size() <= 0) {

        } else {
            for (KnowledgeMeta knowledgeMeta : localKnowledgeMetas) {
                if (knowledgeMeta == null) {
                    continue;
                }

                if (knowledgeMeta.getDataStatus() == KnowledgeDataDef.DataStatus.DATA_STATUS_AVAIL) {
                    targetKnowledgeMeta = knowledgeMeta;
                    break;
                }
            }
            curVersion = targetKnowledgeMeta != null ? targetKnowledgeMeta.getCurVersion() : curVersion;
        }

        return curVersion;
    }

    /**
     * Posts a MSG_DATA_STATUS_CHANGED message whose bundle carries dataId, the status name,
     * detail, error code and two messages, with null messages sent as empty strings; nothing is
     * posted without a handler.
     */
    private void sendMessage(String dataId ,KnowledgeDataDef.DataStatus dataStatus, String dataStatusDetail, int errorCode, String errorMessageForDev, String errorMessageForUser) {

        if (outsideHandler != null) {
            final android.os.Message msg = outsideHandler.obtainMessage();
            msg.what = KnowledgeDataDef.MSG_DATA_STATUS_CHANGED;
            final Bundle bundle = new Bundle();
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
     * Posts a MSG_SHOW_TOAST message with the text and a duration of short or long; nothing is
     * posted without a handler.
     */
    private void sendMessage(String dataId ,String message, boolean shortDuration) {

        if (outsideHandler != null) {
            final android.os.Message msg = outsideHandler.obtainMessage();
            msg.what = KnowledgeDataDef.MSG_SHOW_TOAST;
            final Bundle bundle = new Bundle();
            bundle.putString("data_id", dataId);
            bundle.putString("message", message);
            bundle.putString("duration", shortDuration ? "short" : "long");
            msg.setData(bundle);
            outsideHandler.sendMessage(msg);
        }
    }

}
