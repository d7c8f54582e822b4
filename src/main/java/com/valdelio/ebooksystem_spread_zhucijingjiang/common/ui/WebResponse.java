/*
 * Holds a web request result as Gson maps it from the JSON keys status, msg, http_code and
 * response. Keys missing from the JSON keep the default values, and all four are held as strings.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui;

import com.google.gson.annotations.SerializedName;

public class WebResponse {
    @SerializedName("status")
    public String status = "0";

    @SerializedName("msg")
    public String message = "";

    @SerializedName("http_code")
    public String httpCode = "0";

    @SerializedName("response")
    public String serverResponse = "";

}

/*
   web返回数据封装
{
    status: 状态
    msg: 返回状态描述
    http_code：http请求返回的code

    response: 服务器响应体
}
*/
