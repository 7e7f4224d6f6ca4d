/*
 * Message request body: a puid, content text, and payload entries that each name a distribution,
 * destination address and name.
 */
package com.obravex.checkout.api.items;

import java.util.List;

public class SendMessageBodyItem {
    public String puid;
    public String content;
    public List<MessagePayload> payloads;

    public class MessagePayload {
        public String distributionPuid;
        public String destAddr;
        public String name;
    }
}
