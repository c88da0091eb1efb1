/*
 * Holds one chat entry: a sender name, the text, an HH:mm time taken when it is created, a type
 * code and a flag. Instances are built through the two static factories. isOutgoing, isTyping and
 * isClosed compare the code with 1, 3 and 4, so the default code 0 matches none of them.
 */
package net.calrinex.support.livelet.data;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatMessage {
    private String time;
    private String name;
    private String message;
    private int type; // 1 = outgoing, 3 = typing, 4 = closed
    private boolean flagged;

    public static ChatMessage create(String name, String text){
        ChatMessage c = new ChatMessage();
        // Type 0 makes all three type predicates return false.
        c.type = 0;
        c.name = name;
        c.message = text;
        c.flagged = false;

        c.time = new SimpleDateFormat("HH:mm").format(new Date());

        return c;
    }

    public static ChatMessage createWithType(String name, String text, int type){
        ChatMessage c = ChatMessage.create(name, text);

        c.setType(type);

        // The time is formatted again here, so it reflects this call rather than the one inside
        // create. Both use the device's default time zone.
        c.time = new SimpleDateFormat("HH:mm").format(new Date());

        return c;
    }

    public String getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public String getMessage(){
        return message;
    }

    public int getType() {
        return type;
    }

    public boolean isClosed(){return type == 4;}

    public boolean isOutgoing(){
        return type == 1;
    }

    public boolean isFlagged(){
        return flagged;
    }

    public boolean isTyping() {
        return type == 3;
    }

    public void setFlagged(boolean b){
        this.flagged = b;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }
}
