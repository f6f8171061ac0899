package com.belvivan.Util.helper;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Stream-parses a JSON array element by element into typed POJOs, optionally handing an early
 * preview of matching elements to the caller before the full parse completes.
 */
public final class CatalogReader {

    /** Size of the preview that is delivered before the full parse completes. */
    private static final int PREVIEW_SIZE = 25;

    private CatalogReader() {
    }

    /**
     * @param reader           the raw JSON array source; it is closed when parsing ends.
     * @param type             POJO class for the array elements.
     * @param previewPredicate selects which elements go into the preview; must be non-null when
     *                         {@code onPreview} is given.
     * @param onPreview        receives the preview once, when {@value #PREVIEW_SIZE} matching
     *                         elements have been read. May be {@code null} (no preview).
     */
    public static <T> ArrayList<T> read(Reader reader, Class<T> type,
                                        Predicate<T> previewPredicate, Consumer<ArrayList<T>> onPreview) throws IOException {
        ArrayList<T> result = new ArrayList<>();
        ArrayList<T> preview = new ArrayList<>();
        TypeAdapter<T> adapter = new Gson().getAdapter(type);
        boolean previewSent = false;
        try (JsonReader jr = new JsonReader(reader)) {
            // Lenient mode accepts non-standard JSON, such as unquoted names, that strict parsing
            // rejects.
            jr.setLenient(true);
            jr.beginArray();
            while (jr.hasNext()) {
                // Checked before each element, so interrupting the loading thread stops a long
                // parse. The reader is still closed by the try block.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Catalog load cancelled");
                }
                T item = adapter.read(jr);
                // JSON nulls are skipped and count toward neither the result nor the preview.
                if (item == null) continue;

                result.add(item);

                // Preview items also stay in the full result. The preview is sent once, when the
                // 25th match is read. With fewer than 25 matches onPreview is never called.
                if (!previewSent && onPreview != null && previewPredicate.test(item)) {
                    preview.add(item);
                    if (preview.size() == PREVIEW_SIZE) {
                        // The caller gets its own copy of the preview list.
                        onPreview.accept(new ArrayList<>(preview));
                        previewSent = true;
                    }
                }
            }
            jr.endArray();
        }
        return result;
    }

}
