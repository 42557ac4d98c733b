// Stand-in for the sync server's push call. The sync server, which sends the sync alert on to the
// device, is a host that can't be had here: this takes each push and logs it in one line.
package com.gallavio.syncserver;

import java.util.Map;

import org.apache.log4j.Logger;

public class SyncServer {

    private static final Logger log = Logger.getLogger("gallavio.syncserver");

    /**
     * Asks the sync server to alert the user's device to sync each source, given with its content
     * type.
     */
    public static void push(String username, String deviceId, Map<String, String> sources) {
        StringBuilder sb = new StringBuilder("Push to user '").append(username)
                .append("' device '").append(deviceId).append("':");
        for (Map.Entry<String, String> source : sources.entrySet()) {
            sb.append(' ').append(source.getKey()).append(" (").append(source.getValue()).append(')');
        }
        log.info(sb.toString());
    }
}
