// Stand-in for the host platform's message: what the message center sends.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Only the user ids have a getter here; the platform's message also offers getters for the other
 * fields.
 */
public class MessageInfo {
    private String type;
    private String entityNumber;
    private String tag;
    private LocaleString messageTitle;
    private LocaleString messageContent;
    private String contentUrl;
    private List<Long> userIds;
    private String notifyType;

    public void setType(String type) {
        this.type = type;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setMessageTitle(LocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public void setMessageContent(LocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    @Override
    public String toString() {
        return "[" + type + "/" + notifyType + "/" + tag + "] to " + userIds + " on " + entityNumber + ": " + messageTitle + " | "
            + messageContent + " | " + contentUrl;
    }
}
