/*
 * Posts a JSON body to a URL on a worker thread and reports the parsed reply to one listener on
 * the main thread. doInBackground stores the reply in the json field and returns whether it
 * parsed. onPostExecute then reads that field, takes an action name, a result word and a reason,
 * and maps them to a code: -1 when the request or parsing failed, 1 when the result reads OK in
 * any letter case, and 0 otherwise. The listener must be set before the task finishes, or the
 * outcome is dropped.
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

public class ActionRequestTask extends AsyncTask<String, Void, Boolean> {

    /**
     * The context is accepted but not kept.
     */
    public ActionRequestTask(Context context) {
    }
    public interface UpdateListener {
        /**
         * On code -1 the action is empty and json is null; on 0 and 1 json is the full parsed
         * reply.
         */
        void OnUpdate(String action, int iresult, String msg, JSONObject json);
    }

    /**
     * Written on the worker thread and read in onPostExecute afterwards. It is reset at the start
     * of each run, so a failed run never reports an earlier reply.
     */
    JSONObject json = null;
    ActionRequestTask.UpdateListener listener = null;

    @Override
    protected Boolean doInBackground(String... params) {
        boolean ok = false;
        json = null;
        // execute needs at least two strings: the URL first, then the request body, which is sent
        // as given.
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
            // By Jsoup's defaults, network errors, timeouts and non-2xx status codes all surface
            // as IOException and leave ok false.
            jsonBody = conn.execute().body();
            try {
                json = new JSONObject(jsonBody);
                ok = true;
            } catch (JSONException e) {
                 e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return ok;
    }

    public void setListener(ActionRequestTask.UpdateListener aListener) {
        listener = aListener;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        super.onPostExecute(ok);
        // ok true always comes with a parsed json, so this branch covers failed requests and
        // unparsable bodies.
        if (ok == false || json == null) {
            if (listener != null) {
                listener.OnUpdate("", -1, "連線失敗", json);
            }
            return;
        }
        String action = "";
        String result = "";
        String msg = "";
        try {
            // A missing key throws JSONException, which leaves the empty default in place.
            action = json.getString("Action");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            result = json.getString("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // "Response" is consulted only when "result" is missing or empty, so "result" wins when
        // both are present.
        if (result == null || result.isEmpty()) {
            try {
                result = json.getString("Response");
            } catch (JSONException e) {
                e.printStackTrace();
            }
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
        // For example, {"Action":"Up","result":"ok"} upper-cases to "OK" and reports ("Up", 1),
        // while {"Response":"Busy","Reason":"locked"} reports ("", 0, "locked").
        if (result.toUpperCase(Locale.US).equals("OK")) {
            if (listener != null) {
                listener.OnUpdate(action, 1, "完成", json);
            }
        }
        else {
            if (listener != null) {
                listener.OnUpdate(action, 0, msg, json);
            }
        }
    }
}
