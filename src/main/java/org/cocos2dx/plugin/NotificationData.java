/*
 * Holds the fields of one push notification as plain settable values, with the big-style flag set
 * false at construction. Most getters return what was stored, but the image and sound URL getters
 * URL-decode on each read and fall back to the stored text when decoding fails.
 */
package org.cocos2dx.plugin;

import java.net.URLDecoder;
import java.util.Map;

public class NotificationData {

    private String imageUrl;
    private String soundUrl;
    private String versionExtra;
    /**
     * Backs both setMessage and setMessageExtra, so whichever setter ran last determines what
     * getMessage and getMessageExtra return.
     */
    private String message;
    private String priority;
    private String title;
    private String groupingId;
    private String channelId_;
    /**
     * Raw, untyped map that setMapData stores as the same reference it was given.
     */
    private Map map_;
    private String googleMessageId_;
    private String payload_;
    private boolean isBigStyle_;
    private String link;

    public NotificationData() {
        setIsBigStyleNotification(false);
    }

    public void setMessageExtra(String messageExtra) {
        message = messageExtra;
    }

    public String getMessageExtra() {
        return message;
    }

    public void setLink(String linkExtra) {
        link = linkExtra;
    }

    public String getLink() {
        return link;
    }

    public void setVersionExtra(String versionExtra) {
        this.versionExtra = versionExtra;
    }

    public String getVersionExtra() {
        return versionExtra;
    }

    public void setGroupingId(String groupingId) {
        this.groupingId = groupingId;
    }

    public String getGroupingId() {
        return groupingId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getPriority() {
        return priority;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Map getMapData() {
        return map_;
    }

    public void setMapData(Map data) {
        map_ = data;
    }

    public String getImageUrl() {
        // The stored value is the fallback: a null URL makes decode throw NullPointerException,
        // and a malformed percent escape makes it throw IllegalArgumentException, so in either
        // case the undecoded value is returned.
        String newUrl = imageUrl;
        try {
            // Decoding runs on every call and is not cached, turning "%2F" into "/" and "+" into a
            // space, so "a%20b+c" reads back as "a b c".
            newUrl = URLDecoder.decode(imageUrl, "UTF-8");
        } catch (Exception e) {
        }
        return newUrl;
    }

    public void setSoundUrl(String url) {
        this.soundUrl = url;
    }

    public String getSoundUrl() {
        String decodedUrl = soundUrl;
        try {
            // Same decode-with-fallback rule as getImageUrl, so a null or malformed sound URL
            // comes back as stored.
            decodedUrl = URLDecoder.decode(soundUrl, "UTF-8");
        } catch (Exception e) {
        }
        return decodedUrl;
    }

    public void setGoogleMessageId(String id) {
        googleMessageId_ = id;
    }

    public String getGoogleMessageId() {
        return googleMessageId_;
    }

    public void setPayload(String payload) {
        payload_ = payload;
    }

    public String getPayload() {
        return payload_;
    }

    public void setIsBigStyleNotification(boolean isBigStyle) {
        isBigStyle_ = isBigStyle;
    }

    public boolean isBigStyleNotification() {
        return isBigStyle_;
    }

    public void setChannelId(String id) {
        channelId_ = id;
    }

    public String getChannelId() {
        return channelId_;
    }
}
