package com.belvivan.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an extended M3U playlist:
 * <pre>
 * #EXTM3U
 * #EXTINF:-1 tvg-logo="http://x/logo.png" group-title="News",Channel One
 * http://server/live/1.ts
 * </pre>
 * Each #EXTINF line gives the next URL line its name, logo and group; a missing attribute is "".
 * Other # lines and blank lines are skipped, and so is a URL line with no #EXTINF before it.
 */
public class Parser {

    private static final Pattern LOGO = Pattern.compile("tvg-logo=\"([^\"]*)\"");
    private static final Pattern GROUP = Pattern.compile("group-title=\"([^\"]*)\"");

    public List<Entry> parse(BufferedReader reader) throws IOException {
        List<Entry> entries = new ArrayList<>();
        String line;
        String name = null, logo = "", group = "";
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXTINF")) {
                name = line.substring(nameStart(line)).trim();
                logo = attribute(LOGO, line);
                group = attribute(GROUP, line);
            } else if (!line.isEmpty() && !line.startsWith("#") && name != null) {
                entries.add(new Entry(name, line, group, logo));
                name = null;
            }
        }
        return entries;
    }

    /** Index after the first comma outside quotes, so a comma inside an attribute is kept. */
    private static int nameStart(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) return i + 1;
        }
        return line.length();
    }

    private static String attribute(Pattern pattern, String line) {
        Matcher m = pattern.matcher(line);
        return m.find() ? m.group(1) : "";
    }
}
