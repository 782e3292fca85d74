// Stand-in for the host platform's message center: records and logs each message sent.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final Log LOG = LogFactory.getLog(MessageCenterServiceHelper.class);
    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    public static void sendMessage(MessageInfo message) {
        SENT.add(message);
        LOG.info("message sent: {}", message);
    }

    /** The messages sent in this process. */
    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
