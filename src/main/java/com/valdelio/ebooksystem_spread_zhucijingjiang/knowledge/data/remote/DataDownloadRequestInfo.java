/*
 * Request object that Gson turns into snake_case JSON; both fields default to empty strings, so
 * both keys are present unless a field is set to null.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

// 下载接口使用的request（原始数据）结构
public class DataDownloadRequestInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("data_id")
    public String dataId = "";

    @SerializedName("data_version")
    public String dataVersion = "";
}
