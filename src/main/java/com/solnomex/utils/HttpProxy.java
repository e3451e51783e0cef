/*
 * Sends form-encoded POST requests over HTTPS and keeps the latest response body in static state.
 * sendPost turns the parameter map into a body with MapChangeUrlEncode, writes it, reads the whole
 * reply into result and reports success as a boolean; callers then read the body through
 * getResult. All fields are static and shared, so overlapping requests overwrite each other's
 * result.
 */
package com.solnomex.utils;

import com.melredor.sdk.MLSDK;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpProxy {
    public static int timeout = 10000;
    public static int statusCode = 0;
    public static String result;
    /**
     * Computed once, when the class is first initialised, so the main URL must already be set in
     * MLSDK before HttpProxy is used; getLoginUrl appends User to it.
     */
    public static String baseUrl = MLSDK.getInstance().getMainURL() + "/v2/";

    public static String userPath = "User";

    public static String getLoginUrl() {
        return baseUrl + userPath;
    }

    public static String getResult() {
        return result;
    }

    /**
     * headers must not be null, since it is iterated without a check. Any failure returns false
     * and leaves result holding the previous body; this includes a non-HTTPS URL, which fails the
     * HttpsURLConnection cast, and an error status, which makes getInputStream throw.
     */
    public static boolean sendPost(String urlStr,Map<String,String> postParams,Map<String,String> headers) {//1.请求URL
        //2.请求参数
        String param = "";
        if(postParams!=null){
            param = MapChangeUrlEncode(postParams);
        }
        Locale locale = Locale.getDefault();
        // Sent as Accept-Language, e.g. zh-CN for a Chinese locale in China.
        String language = locale.getLanguage() + "-" + locale.getCountry();
        HttpsURLConnection con = null;
        InputStreamReader is = null ;
        try {
            URL url = new URL(urlStr);
            // 得到连接对象
            con = (HttpsURLConnection) url.openConnection();
            for (String key : headers.keySet()) {
                con.setRequestProperty(key,headers.get(key));
            }
            // 设置是否从HttpURLConnection读入
            con.setDoInput(true);
            // 设置是否向HttpURLConnection输出
            con.setDoOutput(true);
            con.setUseCaches(false);
            //设置连接主机超时(单位：毫秒)
            con.setConnectTimeout(12000);
            con.setReadTimeout(timeout);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            con.setRequestProperty("Accept-Language",language );
            DataOutputStream os = new DataOutputStream(
                    con.getOutputStream());
            os.writeBytes(param);
            //刷新、关闭
            os.flush();
            os.close();
            is = new InputStreamReader(con.getInputStream());
            BufferedReader reader = new BufferedReader(is);
            String line;
            StringBuffer sb = new StringBuffer();
            // readLine drops line breaks, so a multi-line body is stored joined into one line.
            while((line = reader.readLine())!=null){
                sb.append(line);
            }
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (con != null)
                con.disconnect();
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Joins key=value pairs with &, percent-encoding values as UTF-8 but leaving keys as given. A
     * null value gives an empty value, so a=x y with b=null becomes a=x+y&b=, in the map's
     * iteration order.
     */
    private static String MapChangeUrlEncode(Map<String,String> mapData){
        if(mapData == null){
            return "";
        }
        try {
            StringBuffer strBuf = new StringBuffer();
            for(String key:mapData.keySet()){
                if(strBuf.length() !=0 )
                    strBuf.append("&");
                if(mapData.get(key) != null){
                    strBuf.append(key).append("=");
                    strBuf.append(URLEncoder.encode(mapData.get(key),"utf-8"));
                }else{
                    strBuf.append(key).append("=").append("");
                }

            }
            return strBuf.toString();
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
