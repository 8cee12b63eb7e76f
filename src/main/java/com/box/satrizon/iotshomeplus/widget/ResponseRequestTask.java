/*
 * Posts a JSON body to a URL on a worker thread and passes the outcome to a listener on the main
 * thread as a code and a message. doInBackground stores the parsed reply in the json field, and
 * onPostExecute reads only its "Response" and "Reason" keys. The code is -1 when the request or
 * parsing failed, 1 when Response reads OK in any letter case, and 0 otherwise, together with the
 * reason or a default message.
 */
package com.box.satrizon.iotshomeplus.widget;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class ResponseRequestTask extends AsyncTask<String, Void, Boolean> {

    /**
     * The context is accepted but not kept.
     */
    public ResponseRequestTask(Context context) {
    }
    public interface ResultListener {
        void onResult(int iresult, String msg);
    }

    /**
     * Reset at the start of each run, filled on the worker thread and read in onPostExecute.
     */
    JSONObject json = null;
    /**
     * Package-visible; while it is null the outcome is dropped.
     */
    ResponseRequestTask.ResultListener listener = null;

    @Override
    protected Boolean doInBackground(String... params) {
        boolean ok = false;
        json = null;
        // At least two strings are needed: the URL, then the body sent as given.
        String urlWeb = params[0];
        String postData = params[1];

        Connection conn;
        // maxBodySize(0) reads the whole reply, so a longer JSON body is parsed in full.
        conn = Jsoup.connect(urlWeb)
                .userAgent("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Safari/537.36")
                .referrer(urlWeb)
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("Accept", "text/plain, */*; q=0.01")
                .header("Accept-Encoding", "gzip,deflate,sdch")
                .header("Accept-Language", "es-ES,es;q=0.8")
                .header("Connection", "keep-alive")
                .header("X-Requested-With", "XMLHttpRequest")
                .requestBody(postData)
                .ignoreContentType(true)
                .maxBodySize(0)
                .timeout(10000) // 10 seconds max
                .method(Connection.Method.POST);
        String jsonBody;
        try {
            // Network errors, timeouts and non-2xx replies arrive as IOException under Jsoup's
            // defaults and leave ok false.
            jsonBody = conn.execute().body();
            try {
                json = new JSONObject(jsonBody);
                ok = true;
            } catch (JSONException e) {
                 e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ok;
    }


    @Override
    protected void onPostExecute(Boolean ok) {
        super.onPostExecute(ok);
        if (ok == false || json == null) {
            if (listener != null) {
                listener.onResult(-1, "連線失敗");
            }
            return;
        }
        String result = "";
        String msg = "";
        try {
            // A missing key throws JSONException and keeps the empty default, which becomes "Fail"
            // below.
            result = json.getString("Response");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            msg = json.getString("Reason");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (result == null || result.isEmpty()) {
            result = "Fail";
        }
        if (msg == null || msg.isEmpty()) {
            msg = "傳輸失敗";
        }
        // For example, {"Response":"ok"} gives onResult(1, ...), while
        // {"Response":"NG","Reason":""} gives 0 with the default message.
        if (result.toUpperCase(Locale.US).equals("OK")) {
            if (listener != null) {
                listener.onResult(1, "完成");
            }
        }
        else {
            if (listener != null) {
                listener.onResult(0, msg);
            }
        }
    }
}
