/*
 * Callbacks for a login request: a start notice, then one end callback carrying the full account
 * and server details.
 */
package com.belvivan.interfaces;

public interface LoginListener {
    void onStart();

    /**
     * The account fields (credentials, status, expiry, trial flag, connection counts) come first,
     * then the server fields (version, revision, url, ports, protocol, time, timezone, id, output
     * format). Most values arrive as strings; auth, revision and timestamp_now are ints.
     */
    void onEnd(String success,
               String username,
               String password,
               String message,
               int auth,
               String status,
               String exp_date,
               String is_trial,
               String active_cons,
               String created_at,
               String max_connections,
               boolean xui,
               String version,
               int revision,
               String url,
               String port,
               String https_port,
               String server_protocol,
               String rtmp_port,
               int timestamp_now,
               String time_now,
               String timezone,
               String id,
               String output_format);
}
