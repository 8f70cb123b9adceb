/*
 * Loads bitmaps over HTTP for callers on the main thread, keyed by URL, requested bounds and scale
 * type. get first answers from the in-memory ImageCache; on a miss it reports an empty container
 * at once, then joins an in-flight request for the same key or starts a BitmapRequest through the
 * OkHttp Call.Factory. The OkHttp callback decodes on a network thread, and the request's
 * listeners post results to the main handler, where onBitmapLoaded or onError move the entry from
 * inFlightRequests to batchedResponses. A single delayed runnable then delivers every batched
 * result to its waiting containers.
 */
package app.fragment;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;

public class ImageLoader2 {

    /**
     * Delay before the batch runnable fires; results that complete within this window reach their
     * listeners together in one pass.
     */
    private static final int BATCH_DELAY_MS = 100;

    private final Call.Factory httpClient;

    private final ImageCache imageCache;

    /**
     * Keyed by cache key; an entry lives from the first miss until its result or error arrives, or
     * until its last container cancels.
     */
    private final HashMap<String, PendingRequest> inFlightRequests = new HashMap<>();

    /**
     * Finished requests waiting for the batch runnable, keyed by cache key; cleared after each
     * delivery pass.
     */
    private final HashMap<String, PendingRequest> batchedResponses = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null while a delivery pass is posted, so enqueueResponse posts at most one pass at a
     * time.
     */
    private Runnable batchRunnable;


    public ImageLoader2(ImageCache imageCache, Call.Factory httpClient) {
        this.imageCache = imageCache;
        this.httpClient = httpClient;
    }

    /**
     * Stores the client that ImageLoaderProvider.getInstance builds from; getInstance dereferences
     * it, so this must be called before the first getInstance.
     */
    public static void setClient(OkHttpClient instance) {
        ImageLoaderProvider.httpClient = instance;
    }


    public interface ImageListener extends ParseResult.ErrorListener {
        void onResponse(ImageContainer container, boolean isImmediate);
    }

    public interface ImageCache {
        Bitmap getBitmap(String url);
        void putBitmap(String url, Bitmap bitmap);
    }

    /**
     * Uses CENTER_INSIDE, the scale type that the shorter get overloads also use.
     */
    public boolean isCached(String requestUrl, int maxWidth, int maxHeight) {
        return isCached(requestUrl, maxWidth, maxHeight,ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * Looks only at the memory cache; a request in flight or a response in the disk cache does not
     * count.
     */
    public boolean isCached(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        checkMainThread();

        String cacheKey = makeCacheKey(requestUrl, maxWidth, maxHeight, scaleType);
        return imageCache.getBitmap(cacheKey) != null;
    }

    /**
     * Throws IllegalStateException off the main looper, because the request maps, batchRunnable
     * and cache lookups are not synchronized.
     */
    private void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked on main ui thread");
        }
    }

    /**
     * Zero bounds make BitmapRequest decode the image at its natural size.
     */
    public ImageContainer get(String requestUrl, ImageListener imageListener) {
        return get(requestUrl, imageListener, 0, 0);
    }

    private ImageContainer get(String requestUrl, ImageListener imageListener, int maxWidth, int maxHeight) {
        return get(requestUrl,imageListener,maxWidth,maxHeight,ImageView.ScaleType.CENTER_INSIDE);
    }

    public ImageContainer get(String requestUrl,final ImageListener imageListener, int maxWidth, int maxHeight,ImageView.ScaleType scaleType) {
        checkMainThread();

        final String cacheKey = makeCacheKey(requestUrl, maxWidth, maxHeight, scaleType);

        Bitmap cachedBitmap = imageCache.getBitmap(cacheKey);
        if (cachedBitmap != null) {
            // A cache hit returns a container with no cache key or listener, so it is never stored
            // as a pending callback and cancelRequest on it does nothing.
            ImageContainer container = new ImageContainer(cachedBitmap, requestUrl, null, null);
            imageListener.onResponse(container, true);
            return container;
        }
        ImageContainer imageContainer = new ImageContainer(null, requestUrl, cacheKey, imageListener);

        // The listener is called synchronously with isImmediate true and a null bitmap, so callers
        // can show a placeholder before the network result.
        imageListener.onResponse(imageContainer, true);

        PendingRequest existingRequest = inFlightRequests.get(cacheKey);
        // A second get for the same key while loading only adds its container; one network call
        // serves all of them.
        if (existingRequest != null) {
            existingRequest.addCallback(imageContainer);
            return imageContainer;
        }

        ImageRequestBase<Bitmap> newRequest = makeImageRequest(requestUrl, maxWidth, maxHeight, scaleType, cacheKey);
        // Registered before the call is enqueued, so the result callbacks find the entry unless
        // every container has cancelled.
        inFlightRequests.put(cacheKey, new PendingRequest(newRequest, imageContainer));
        final ImageRequestBase request = newRequest;
        // No tag is passed, so buildRequest adds none.
        Request okHttpRequest = buildRequest(request, null);
        httpClient.newCall(okHttpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp runs these callbacks on its own threads; only parsing happens here, and
                // results reach the maps through listeners that post to mainHandler.
                request.deliverError(new RequestError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-2xx status closes the response and reports the HTTP code instead of
                // decoding.
                if (!response.isSuccessful()) {
                    response.close();
                    request.deliverError(new RequestError(response.code()));
                    return;
                }
                try {
                    Headers headers = response.headers();
                    // Header names are copied into a map, so a repeated header keeps only its last
                    // value.
                    Map<String, String> responseHeaders = new HashMap<>();
                    int headerLength = headers.size();
                    String headerName;
                    String headerValue;
                    for (int i = 0; i < headerLength; i++) {
                        headerName = headers.name(i);
                        headerValue = headers.value(i);
                        responseHeaders.put(headerName, headerValue);
                    }
                    int responseCode = response.code();
                    ResponseBody body = response.body();
                    // Marks a 304 as not-modified and records the round-trip time from the sent
                    // and received timestamps.
                    NetworkResponse networkResponse = new NetworkResponse(responseCode, body == null ? null : body.bytes(), responseHeaders, responseCode == 304, response.receivedResponseAtMillis() - response.sentRequestAtMillis());
                    // Decoding runs on this OkHttp thread; BitmapRequest serialises decodes behind
                    // its global lock.
                    ParseResult<Bitmap> bitmapResult = request.parseNetworkResponse(networkResponse);
                    if (!bitmapResult.isSuccess()) {
                        // A failed decode is reported as a fresh ImageLoadError rather than the
                        // error held in bitmapResult.
                        request.deliverError(new ImageLoadError());
                    } else {
                        // BitmapRequest.deliverResponse calls the listener from makeImageRequest,
                        // which posts onBitmapLoaded to the main thread.
                        request.deliverResponse(bitmapResult.result);
                    }
                } catch (IOException e) {
                    // Reading the body can throw IOException; it is reported like a network
                    // failure.
                    request.deliverError(new RequestError(e));
                }
            }
        });


        return imageContainer;
    }

    private Request buildRequest(ImageRequestBase<?> r, String url) {
        Request.Builder builder = new Request.Builder();
        // createRequestBody yields null when the request has no body.
        builder.method(r.getMethod(), createRequestBody(r));
        builder.url(r.getUrl());
        for (Map.Entry<String, String> entry : r.getHeaders().entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        if (url != null) {
            builder.tag((Object) url);
        }

        // This loader's requests override shouldCache to true, so they let OkHttp's disk cache
        // serve a stored response however stale it is.
        if (r.shouldCache()) {
            CacheControl shouldCache = new CacheControl.Builder()
                    .maxStale(Integer.MAX_VALUE, TimeUnit.SECONDS)
                    .build();
            builder.cacheControl(shouldCache);
        }
        return builder.build();
    }

    private RequestBody createRequestBody(final ImageRequestBase<?> r) {
        final byte[] body = r.getBody();
        if (body == null) {
            return null;
        }

        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse(r.getBodyContentType());
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Writes the same byte array on every call, and contentLength reports its length.
                sink.write(body);
            }

            @Override
            public long contentLength() throws IOException {
                return body.length;
            }
        };
    }

    private ImageRequestBase<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
        // Builds the request decoded as RGB_565, two bytes per pixel; both listeners only post to
        // mainHandler, so onBitmapLoaded and onError run on the main thread with the cache key
        // captured here.
        return new BitmapRequest(requestUrl, new ParseResult.Listener<Bitmap>() {

            @Override
            public void onResponse(final Bitmap bitmap) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onBitmapLoaded(cacheKey, bitmap);
                    }
                });
            }
        }, maxWidth, maxHeight, scaleType,Bitmap.Config.RGB_565, new ParseResult.ErrorListener() {
            @Override
            public void onErrorResponse(final RequestError error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onError(cacheKey, error);
                    }
                });
            }
        }) {
            @Override
            public boolean shouldCache() {
                return true;
            }
        };
    }


    /**
     * For example, url "img/a.png" with bounds 200 and 100 and a scale type of ordinal n gives
     * "#W200#H100#Sn" followed by "img/a.png", so the same URL at other bounds or scale types is
     * cached separately; the capacity is only a starting size.
     */
    private static String makeCacheKey(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        return new StringBuilder(url.length() + 12)
                .append("#W").append(maxWidth)
                .append("#H").append(maxHeight)
                .append("#S").append(scaleType.ordinal())
                .append(url)
                .toString();
    }

    /**
     * Handles failed responses to {@link BitmapRequest}.
     */
    protected void onError(String cacheKey, RequestError error) {
        // Removing the entry first means a later get for the same key starts a new request instead
        // of joining this failed one.
        PendingRequest request = inFlightRequests.remove(cacheKey);

        if (request != null) {
            request.setError(error);
            enqueueResponse(cacheKey, request);
        }
    }

    /**
     * Simple struct class which holds information for a pending {@link BitmapRequest}.
     */
    private class PendingRequest {

        private final ImageRequestBase<?> request;

        /**
         * Containers waiting for this request; the first comes from the constructor, later ones
         * from get calls for the same key.
         */
        private final LinkedList<ImageContainer> callbacks = new LinkedList<ImageContainer>();

        /**
         * Set by onBitmapLoaded on success; left null when the request failed.
         */
        private Bitmap bitmap;

        private RequestError error;

        public PendingRequest(ImageRequestBase<?> request, ImageContainer sink) {
            this.request = request;
            callbacks.add(sink);
        }

        /**
         * Sets the error of this request.
         */
        public void setError(RequestError error) {
            this.error = error;
        }

        /**
         * Returns the error (if something went wrong).
         */
        public RequestError getError() {
            return error;
        }

        /**
         * Adds another container waiting on this request.
         */
        public void addCallback(ImageContainer sink) {
            callbacks.add(sink);
        }

        /**
         * Remove container from list of callbacks pending on request; cancels the request when none is left.
         */
        public boolean removeCallback(ImageContainer sink) {
            // Returns true once no container is left, after cancelling the underlying request.
            callbacks.remove(sink);
            if (callbacks.size() == 0) {
                request.cancel();
                return true;
            }
            return false;
        }
    }

    /**
     * Batches the provided response.
     */
    private void enqueueResponse(String cacheKey, PendingRequest request) {
        // A later put under the same key replaces the earlier entry for the current pass.
        batchedResponses.put(cacheKey, request);

        if (batchRunnable == null) {
            batchRunnable = new Runnable() {

                @Override
                public void run() {
                    // For each request the error decides the branch: on success each container
                    // gets the bitmap before its listener is called with isImmediate false; on
                    // failure each listener receives the shared error.
                    for (PendingRequest request : batchedResponses.values()) {
                        for (ImageContainer container : request.callbacks) {
                            // Containers without a listener have nobody to notify and are skipped.
                            if (container.listener == null) {
                                continue;
                            }
                            if (request.getError() == null) {
                                container.bitmap = request.bitmap;
                                container.listener.onResponse(container, false);
                            } else {
                                container.listener.onErrorResponse(request.getError());
                            }
                        }
                    }
                    // Clearing the map and nulling the runnable lets the next result schedule a
                    // new pass.
                    batchedResponses.clear();
                    batchRunnable = null;
                }
            };

            mainHandler.postDelayed(batchRunnable, BATCH_DELAY_MS);
        }
    }


    protected void onBitmapLoaded(String cacheKey, Bitmap response) {
        // The bitmap is cached even when every waiting container has cancelled, so a later get
        // hits the cache.
        imageCache.putBitmap(cacheKey, response);

        PendingRequest request = inFlightRequests.remove(cacheKey);
        if (request != null) {
            request.bitmap = response;
            enqueueResponse(cacheKey, request);
        }
    }

    /**
     * Container object for all of the data surrounding an image request.
     */
    public class ImageContainer {

        private Bitmap bitmap;

        private final ImageListener listener;

        private final String cacheKey;

        private final String requestUrl;


        public ImageContainer(Bitmap bitmap, String requestUrl, String cacheKey, ImageListener listener) {
            this.bitmap = bitmap;
            this.requestUrl = requestUrl;
            this.cacheKey = cacheKey;
            this.listener = listener;
        }

        /**
         * Without a listener the container came from a cache hit and has nothing pending.
         */
        public void cancelRequest() {
            if (listener == null) {
                return;
            }

            PendingRequest request = inFlightRequests.get(cacheKey);
            if (request != null) {
                // Removing the last container cancels the request and drops the entry; if its
                // result still arrives, onBitmapLoaded only caches it.
                boolean canceled = request.removeCallback(this);
                if (canceled) {
                    inFlightRequests.remove(cacheKey);
                }
            } else {
                // For a finished request waiting in the batch, removing its last container also
                // removes it from batchedResponses, so the pass skips it.
                request = batchedResponses.get(cacheKey);
                if (request != null) {
                    request.removeCallback(this);
                    if (request.callbacks.size() == 0) {
                        batchedResponses.remove(cacheKey);
                    }
                }
            }
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getRequestUrl() {
            return requestUrl;
        }
    }
}
