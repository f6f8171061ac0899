package com.belvivan.Util;

/**
 * One channel of an M3U playlist: the name after the #EXTINF comma, its tvg-logo and
 * group-title attributes, and the URL line that follows.
 */
public class Entry {

    private final String channelName;
    private final String channelUri;
    private final String groupTitle;
    private final String tvgLogo;

    public Entry(String channelName, String channelUri, String groupTitle, String tvgLogo) {
        this.channelName = channelName;
        this.channelUri = channelUri;
        this.groupTitle = groupTitle;
        this.tvgLogo = tvgLogo;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelUri() {
        return channelUri;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public String getTvgLogo() {
        return tvgLogo;
    }
}
