package net.calrinex.support.livelet;

import android.content.Context;

import org.json.JSONObject;

import net.calrinex.support.livelet.data.ContactInfo;

/**
 * The session with the support server: what the server told about the session code and the
 * operator the session is handed to.
 */
public class LiveLetCore {
    public boolean rememberMe = false;

    private final String baseUrl;
    private String sessionCode = null;
    private JSONObject session = new JSONObject();
    private ContactInfo contact = new ContactInfo();
    private boolean useIdentification = false;
    private int operators = 0;

    public LiveLetCore(Context context) {
        baseUrl = context.getString(R.string.server_url);
    }

    /**
     * Takes the session the server answered for this code: client name, proxy host, remaining
     * time (status), identification flag, operator count, row labels (values) and row data
     * (identification).
     */
    void setSession(String code, JSONObject info) {
        sessionCode = code;
        session = info;
        contact = new ContactInfo();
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
        return values == null || values.length() == 0;
    }

    public String getSessionValue(String key) {
        JSONObject values = session.optJSONObject("values");
        return values == null ? "" : values.optString(key);
    }

    public String getIdentificationValue(String key) {
        JSONObject values = session.optJSONObject("identification");
        return values == null ? "" : values.optString(key);
    }

    /**
     * The operator who took the chat: the title is the contact's name, the description the URL of
     * the contact's photo.
     */
    public void setContactInfo(ContactInfo contact) {
        this.contact = contact;
    }

    public String getSessionTitle() {
        return contact.getContactName();
    }

    public String getSessionDescription() {
        return contact.getPhotoUrl();
    }
}
