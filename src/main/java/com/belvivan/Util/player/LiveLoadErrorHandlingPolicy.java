package com.belvivan.Util.player;

import androidx.media3.common.C;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

/**
 * A {@link androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy} that retries load errors
 * up to {@link #getMinimumLoadableRetryCount(int)} times, waiting at least {@link #minRetryDelayMs}
 * between attempts.
 *
 * <p>HTTP responses 400, 401, 402, 403 and 404 are treated as non-retriable: no retry delay and
 * no fallback are returned for them.
 */
public class LiveLoadErrorHandlingPolicy extends DefaultLoadErrorHandlingPolicy {

    /**
     * Lower bound on the wait between retries.
     */
    public static final long DEFAULT_MIN_RETRY_DELAY_MS = 1500L;

    private final long minRetryDelayMs;

    public LiveLoadErrorHandlingPolicy() {
        this(DEFAULT_MIN_RETRY_DELAY_MS);
    }

    public LiveLoadErrorHandlingPolicy(long minRetryDelayMs) {
        // The retry count is fixed at 6 here.
        super(6);
        this.minRetryDelayMs = minRetryDelayMs;
    }

    public LiveLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {
        this(minimumLoadableRetryCount, DEFAULT_MIN_RETRY_DELAY_MS);
    }

    public LiveLoadErrorHandlingPolicy(int minimumLoadableRetryCount, long minRetryDelayMs) {
        super(minimumLoadableRetryCount);
        this.minRetryDelayMs = minRetryDelayMs;
    }

    /**
     * Walks the cause chain to locate an {@link HttpDataSource.InvalidResponseCodeException}.
     *
     * @param throwable the top-level exception from the load error info.
     * @return the first {@link HttpDataSource.InvalidResponseCodeException} found in the chain, or
     * {@code null} if none exists.
     */
    public static HttpDataSource.InvalidResponseCodeException findInvalidResponseCodeException(Throwable throwable) {
        while (throwable != null) {
            if (throwable instanceof HttpDataSource.InvalidResponseCodeException) {
                return (HttpDataSource.InvalidResponseCodeException) throwable;
            }
            throwable = throwable.getCause();
        }
        return null;
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        // Unwrap the cause chain so the underlying HTTP response code is seen even when wrapped.
        HttpDataSource.InvalidResponseCodeException invalidResponse = findInvalidResponseCodeException(loadErrorInfo.exception);
        // Checked before the default policy, so codes 400 to 404 stop retries even when wrapped in
        // another exception. C.TIME_UNSET makes the load fail without retrying.
        if (invalidResponse != null && isNonRetriableHttpCode(invalidResponse.responseCode)) {
            return C.TIME_UNSET;
        }
        long delay = super.getRetryDelayMsFor(loadErrorInfo);
        if (delay == C.TIME_UNSET) {
            return C.TIME_UNSET; // error marked non-retriable by the default policy
        }
        // Raises shorter default delays to the minimum, so 1000 ms becomes 1500 ms. Longer default
        // delays are kept.
        return Math.max(delay, minRetryDelayMs);
    }

    @Override
    public FallbackSelection getFallbackSelectionFor(FallbackOptions fallbackOptions, LoadErrorInfo loadErrorInfo) {
        // Unwrap the cause chain so the underlying HTTP response code is seen even when wrapped.
        HttpDataSource.InvalidResponseCodeException invalidResponse = findInvalidResponseCodeException(loadErrorInfo.exception);
        if (invalidResponse != null && isNonRetriableHttpCode(invalidResponse.responseCode)) {
            // Null means no fallback, so these responses never exclude a track or location.
            return null;
        }
        return super.getFallbackSelectionFor(fallbackOptions, loadErrorInfo);
    }

    /**
     * Returns {@code true} if the given HTTP response code indicates a failure that should
     * not be retried.
     *
     * @param code the HTTP response code.
     * @return {@code true} for 400/401/402/403/404; {@code false} for any other code.
     */
    public static boolean isNonRetriableHttpCode(int code) {
        // Other 4xx codes, 5xx codes and non-HTTP errors go through the default policy.
        switch (code) {
            case 400: // Bad Request
            case 401: // Unauthorized
            case 402: // Payment Required
            case 403: // Forbidden
            case 404: // Not Found
                return true;
            default:
                return false;
        }
    }

    /**
     * The constructor's retry count (6 unless one is given) for every data type.
     */
    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        return super.getMinimumLoadableRetryCount(dataType);
    }

}
