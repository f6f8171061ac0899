package com.belvivan.interfaces;

public interface LoginListener {
    void onStart();

    /**
     * The whole login result arrives as positional arguments. Many neighbouring parameters share
     * the String type, so swapping two of them still compiles, and implementers must keep the
     * exact order.
     */
    void onEnd(String success,
               String auth,
               String status,
               String created_at,
               int active_cons,
               String max_connections,
               String endDate,
               String paywall,
               String strDefaultDns,
               String strDns,
               String strHTTPSPort,
               boolean parentalControl,
               String strServerProtocol,
               int port,
               String strRtmpPort,
               String allowed_output_formats,
               String strTimeFormat,
               String strTimezone,
               String message,
               int login_set_position,
               String newServername,
               String username,
               String password,
               String serverUrl);
}
