/*
 * Builds an operator's contact details from a JSON object, passing the skill text through
 * FormatUtils.latin1ToUtf8. Only the name and the photo URL have getters.
 */
package net.calrinex.support.livelet.data;

import net.calrinex.support.livelet.utils.FormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfo {
    private String contactName;
    private String skill;
    private String skypeId;
    private String photoUrl;

    public ContactInfo(){
        contactName = "";
        skill = "";
        skypeId = "";
        photoUrl = "";
    }

    public static ContactInfo fromJson(JSONObject obj){
        ContactInfo c = new ContactInfo();

        // Fields are read in order, so a missing key leaves that field and every later one as the
        // empty string set by the constructor. The partly filled object is still returned.
        try {
            c.contactName = obj.getString("ContactName");
            c.skill = FormatUtils.latin1ToUtf8(obj.getString("Skill"));
            c.skypeId = obj.getString("SkypeId");
            c.photoUrl = obj.getString("PhotoUrl");
        }catch (JSONException e){
            e.printStackTrace();
        }

        return c;
    }

    public String getContactName(){
        return contactName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }
}
