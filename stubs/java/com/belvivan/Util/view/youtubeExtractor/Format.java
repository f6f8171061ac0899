// Stand-in for the missing Format of the vendored YouTube extractor (held and compared by YtFile).
package com.belvivan.Util.view.youtubeExtractor;

/** The kind of a YouTube stream file, identified by its itag. */
public class Format {

    private final int itag;

    public Format(int itag) {
        this.itag = itag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Format && ((Format) o).itag == itag;
    }

    @Override
    public int hashCode() {
        return itag;
    }

    @Override
    public String toString() {
        return "Format{itag=" + itag + "}";
    }
}
