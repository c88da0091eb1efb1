/*
 * Builds small org.json objects with fixed key names. Each builder makes a new JSONObject, puts
 * its keys and returns null instead of throwing if a put fails. buildSessionInfo adds platform
 * details from Build, the root check in LiveLetApplication and the device name from
 * InfoUpdateManager to its arguments, while buildUserRequest runs both text values through
 * FormatUtils before storing them.
 */
package net.calrinex.support.livelet.utils;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.calrinex.support.livelet.LiveLetApplication;
import net.calrinex.support.livelet.managers.InfoUpdateManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonBuilder {
    /**
     * Produces the same companyCode and err shape as buildCompanyFailure.
     */
    public static JSONObject buildCompanyError(String companyCode, String error) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("companyCode", companyCode);
            ret.put("err", error);
            return ret;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * ts and fs are stored as numbers under storageTS and storageFS, and path under storagePath.
     */
    public static JSONObject buildStorageInfo(String companyCode, String lastwd, String path, long ts, long fs) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("companyCode", companyCode);
            ret.put("lastwd", lastwd);
            ret.put("storagePath", path);
            ret.put("storageTS", ts);
            ret.put("storageFS", fs);
            return ret;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * version is stored under tcid. The autoStart argument becomes rememberMe as 1 or 0, while the
     * autoStart key always holds "none". protocol, uiVersion and platformType are constants.
     */
    public static JSONObject buildSessionInfo(String companyCode, String sessionId, String version, boolean autoStart, String language) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("companyCode", companyCode);
            ret.put("session", sessionId);
            ret.put("tcid", version);
            ret.put("rememberMe", autoStart?1:0);
            ret.put("autoStart", "none");
            ret.put("protocol", "1");
            ret.put("uiVersion", "23.00.02");
            ret.put("platformType", "android");
            ret.put("platformVersion", Build.VERSION.RELEASE);
            // The SDK level is stored as a string, e.g. "33", unlike the numeric flags.
            ret.put("platformVersionCode", String.valueOf(Build.VERSION.SDK_INT));
            ret.put("language", language);
            // Stored as 1 or 0 rather than a JSON boolean.
            ret.put("rooted", LiveLetApplication.hasRootPermission() ? 1:0);
            // The device name is URL-encoded as UTF-8, so spaces become "+" and non-ASCII
            // characters become %XX escapes; e.g. "My Phone" is stored as "My+Phone". The checked
            // exception from encode is caught together with JSONException.
            ret.put("pcname", URLEncoder.encode(InfoUpdateManager.getDeviceName(), "utf-8"));
            ret.put("FUNCTION1", "FunctionCacheRA");
            ret.put("FUNCTION2", "FunctionFT");
            return ret;
        } catch (JSONException | UnsupportedEncodingException e) {
            return null;
        }
    }

    public static JSONObject buildCompanyFailure(String companyCode, String error) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("companyCode", companyCode);
            ret.put("err", error);
            return ret;
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject buildUrl(String url) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("url", url);
            return ret;
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject buildMessage(String message) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("message", message);
            return ret;
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject buildStatus(boolean status) {
        try {
            JSONObject ret = new JSONObject();
            // Stored as a JSON true or false, unlike the 1/0 flags in buildSessionInfo.
            ret.put("status", status);
            return ret;
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject buildAuth(boolean success) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("auth", success);
            return ret;
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject buildUserRequest(String name, String text) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("userContactName", FormatUtils.utf8ToLatin1(name));
            ret.put("userRequest", FormatUtils.utf8ToLatin1(text));
            return ret;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A null or empty id returns null, the same result as a failed put, so callers cannot tell the
     * two cases apart.
     */
    public static JSONObject buildId(String id) {
        if ((id == null) || (id.equals("")))
            return null;
        try {
            JSONObject ret = new JSONObject();
            ret.put("id", id);
            return ret;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Both this and newEmptyJson return a new empty JSONObject.
     */
    public static JSONObject newJson() {
        return new JSONObject();
    }

    public static JSONObject newEmptyJson() {
        return new JSONObject();
    }
}
