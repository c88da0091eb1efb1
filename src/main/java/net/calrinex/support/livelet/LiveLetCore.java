package net.calrinex.support.livelet;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.calrinex.support.livelet.data.ContactInfo;
import net.calrinex.support.livelet.utils.AppLog;
import net.calrinex.support.livelet.utils.JsonBuilder;

/**
 * The session with the support server: what the server told about the session code and the
 * operator the session is handed to.
 */
public class LiveLetCore {
    /**
     * Read only when connect builds its request, so a change takes effect on the next connect.
     */
    public boolean rememberMe = false;

    private static final String TAG = "LiveLetCore";

    private final String baseUrl;
    /**
     * Stays empty when the package info cannot be found.
     */
    private String version = "";
    /**
     * Volatile because the network and polling threads read it while the UI thread ends the
     * session; callers copy it to a local once so one call uses one code throughout.
     */
    private volatile String sessionCode = null;
    private JSONObject session = new JSONObject();
    private ContactInfo contact = new ContactInfo();
    private boolean useIdentification = false;
    private int operators = 0;

    public LiveLetCore(Context context) {
        baseUrl = context.getString(R.string.server_url);
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logWarning(TAG, "no package info " + e);
        }
    }

    /**
     * Asks the server for this code's session; false for an unknown code or a server that does not
     * answer. Runs the call on the caller's thread.
     */
    public boolean connect(String code) {
        JSONObject body = JsonBuilder.buildSessionInfo("", code, version, rememberMe, Locale.getDefault().getLanguage());
        // A null reply covers both a status other than 200 and an I/O failure or timeout.
        String reply = http("POST", "connect", body);
        if (reply == null)
            return false;
        try {
            // Replaces any earlier session and its operator in one step.
            setSession(code.trim(), new JSONObject(reply));
            return true;
        } catch (JSONException e) {
            AppLog.logWarning(TAG, "bad session reply " + e);
            return false;
        }
    }

    /**
     * Sends one of the session's messages (request, message, typing); false without a session or
     * when the server does not take it.
     */
    public boolean send(String what, JSONObject body) {
        String code = sessionCode;
        // A null reply counts as not taken; nothing is retried.
        return code != null && http("POST", code + "/" + what, body) != null;
    }

    /**
     * The operator's events since the last call, or null without a session or an answer.
     */
    public JSONArray fetchEvents() {
        String code = sessionCode;
        // A reply without an events array is logged and treated like no reply.
        String reply = code == null ? null : http("GET", code + "/events", null);
        try {
            return reply == null ? null : new JSONObject(reply).getJSONArray("events");
        } catch (JSONException e) {
            AppLog.logWarning(TAG, "bad events reply " + e);
            return null;
        }
    }

    public void end() {
        // The code is cleared first so the other threads stop using the session; the empty objects
        // keep the getters below readable after the end.
        sessionCode = null;
        session = new JSONObject();
        contact = new ContactInfo();
    }

    private String http(String method, String path, JSONObject body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            conn.setRequestMethod(method);
            // The connect and the read waits are each capped at 5000 ms.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Only requests with a body open the output stream; GET passes null and sends none.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any other status, including other 2xx codes, counts as failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read blocks until at least one byte arrives or returns -1 at the end, so > 0
                // stops only at end of stream.
                for (int n; (n = in.read(buffer)) > 0; )
                    reply.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return reply.toString("UTF-8");
        } catch (IOException e) {
            AppLog.logWarning(TAG, method + " " + path + " failed: " + e);
            return null;
        }
    }

    /**
     * Takes the session the server answered for this code: client name, proxy host, remaining
     * time (status), identification flag, operator count, row labels (values) and row data
     * (identification).
     */
    private void setSession(String code, JSONObject info) {
        sessionCode = code;
        // Kept whole; the getters read its fields when asked, and a missing field reads as the
        // optX default: empty string, 0 or false.
        session = info;
        contact = new ContactInfo();
        // Copied out because the UI and the operator's events change these two later; the other
        // fields stay read-only in session.
        useIdentification = info.optBoolean("useIdentification");
        operators = info.optInt("operators");
    }

    public boolean hasSession() {
        return sessionCode != null;
    }

    public String getSessionCode() {
        return sessionCode;
    }

    public String getClientName() {
        return session.optString("clientName");
    }

    public String getProxyHost() {
        return session.optString("proxyHost");
    }

    public boolean isStatusSet() {
        // Tells a missing status from 0, since getStatus returns 0 for both.
        return session.has("status");
    }

    /**
     * Remaining time in seconds; negative once it has run out.
     */
    public int getStatus() {
        return session.optInt("status");
    }

    public boolean isUseIdentification() {
        return useIdentification;
    }

    public void setUseIdentification(boolean useIdentification) {
        this.useIdentification = useIdentification;
    }

    public int getOperators() {
        return operators;
    }

    public void setOperators(int operators) {
        this.operators = operators;
    }

    public boolean hasNoIdentificationValues() {
        JSONObject values = session.optJSONObject("identification");
        // A missing and an empty identification object both count as no values.
        return values == null || values.length() == 0;
    }

    public String getSessionValue(String key) {
        JSONObject values = session.optJSONObject("values");
        // Empty string when either the values object or the key is missing.
        return values == null ? "" : values.optString(key);
    }

    public String getIdentificationValue(String key) {
        JSONObject values = session.optJSONObject("identification");
        return values == null ? "" : values.optString(key);
    }

    /**
     * The operator who took the chat: the contact's name and the URL of the contact's photo.
     */
    public void setContactInfo(ContactInfo contact) {
        this.contact = contact;
    }

    public String getOperatorName() {
        return contact.getContactName();
    }

    public String getOperatorPhotoUrl() {
        return contact.getPhotoUrl();
    }
}
