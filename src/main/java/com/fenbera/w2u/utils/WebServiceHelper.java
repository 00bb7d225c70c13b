/*
 * Posts a JSON object to one of the service endpoints held as constants and returns the response
 * body as a string. getData is synchronous and blocks the calling thread for the whole exchange.
 */
package com.fenbera.w2u.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class WebServiceHelper {

    public static final String URL_FORECAST_UPDATE = "http://services.forecast-app.example/android/getData.php";
    public static final String URL_MEDIA = "http://services.forecast-app.example/android/getMedia.php";
    public static final String URL_ADD_MORE = "http://services.forecast-app.example/android/adMore.php";
    public static final String URL_LOCATION_SEARCH = "http://services.forecast-app.example/android/getCity.php";
    public static final String URL_MR_UPDATE = "http://www.forecast-app.example/met-reports/reportlist.php";
    public static final String URL_MR_POST = "http://www.forecast-app.example/met-reports/postreport.php";
    public static final String URL_MR_GET = "http://www.forecast-app.example/met-reports/getreport.php";
    public static final String URL_BUG_REPORT = "http://services.forecast-app.example/android/bugReport.php";

    /**
     * Returns null on any failure instead of throwing: a bad URL, a null postData, a timeout, or
     * an HTTP error status (where getInputStream throws) all land in the catch block. An empty
     * body also gives null.
     */
    public static String getData(String serviceUrl, JSONObject postData) {
        String message = null;
        HttpURLConnection con = null;

        try {
            URL url = new URL(serviceUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            //noinspection SpellCheckingInspection
            con.setRequestProperty("Accept-Encoding", "identity");
            con.setRequestProperty("Accept-Charset", "UTF-8");
            con.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
            con.setRequestProperty("Accept-Language", "en-US");

            // The body is the JSON text encoded as UTF-8, matching the charset declared in
            // Content-Type above.
            byte[] outputBytes = postData.toString().getBytes("UTF-8");

            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            // Each timeout is 40,000 ms, so a stalled server can hold the thread for up to 40 s
            // while connecting and again while reading.
            con.setReadTimeout(40000);
            con.setConnectTimeout(40000);

            OutputStream os = con.getOutputStream();
            DataOutputStream wr = new DataOutputStream(os);
            wr.write(outputBytes);

            wr.flush();
            wr.close();

            InputStream is = con.getInputStream();

            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);
            String line;
            StringBuffer response = new StringBuffer();
            // readLine strips line terminators, so a multi-line response comes back joined into
            // one line.
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
            rd.close();

            if (response.toString().length() == 0) {
                message = null;
            } else {
                message = response.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnect runs in finally so the connection is released on both success and
            // failure.
            if (con != null) {
                con.disconnect();
            }
        }

        return message;
    }
}
