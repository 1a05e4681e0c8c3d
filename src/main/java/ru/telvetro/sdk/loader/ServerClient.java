/*
 * Builds ad requests from an AdRequest, sends them and tracking-event URLs with OkHttp, and keeps
 * failed event URLs for later. loadAd queues the HTTP call, parses the body into a VastAdResponse
 * on OkHttp's callback thread, then posts the success or failure runnable to the main looper, so
 * callers such as AdLoader handle results on the UI thread. sendEvent stores a URL in RequestPool
 * when its request fails, and resendEvents works through the pool on an AsyncTask. All calls share
 * the one client set up by initClient.
 */
package ru.telvetro.sdk.loader;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import ru.telvetro.sdk.DigitalBoxSdk;
import com.squareup.okhttp.logging.HttpLoggingInterceptor;
import ru.telvetro.sdk.loader.model.RequestPool;
import ru.telvetro.sdk.loader.model.VastAdResponse;
import ru.telvetro.sdk.request.AdRequest;

/**
 * it interacts with API
 */
public class ServerClient {
    private OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so every result runnable runs on the UI thread whatever thread
     * OkHttp calls back on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    public ServerClient() {
        initClient();
    }


    /**
     * Parameters are appended starting with '&', so digitalBoxUrl must already carry a query
     * string. Only the content source is always sent, and the other four values are added only
     * when they are non-empty. Example: source "a b" with nothing else set gives "<url>&eid1=a+b".
     */
    public void loadAd(String digitalBoxUrl, AdRequest adRequest, final ParamRunnable<VastAdResponse> successRunnable, final FailRunnable failRunnable) {
        StringBuilder stringBuilder = new StringBuilder(digitalBoxUrl);
        // The content source is encoded without an emptiness check, so it must not be null.
        stringBuilder.append("&eid1=").append(URLEncoder.encode(adRequest.getContentSource()));

        String contentSourceDetail = adRequest.getContentSourceDetail();
        if (!TextUtils.isEmpty(contentSourceDetail)) {
            stringBuilder.append("&eid2=").append(URLEncoder.encode(contentSourceDetail));
        }

        String referrer = adRequest.getReferrer();
        if (!TextUtils.isEmpty(referrer)) {
            stringBuilder.append("&dl=").append(URLEncoder.encode(referrer));
        }

        String androidId = adRequest.getAndroidId();
        if (!TextUtils.isEmpty(androidId)) {
            stringBuilder.append("&android_id=").append(URLEncoder.encode(androidId));
        }

        String advertisingId = adRequest.getAdvertisingId();
        if (!TextUtils.isEmpty(advertisingId)) {
            stringBuilder.append("&advertising_id=").append(URLEncoder.encode(advertisingId));
        }


        Request request = new Request.Builder().url(stringBuilder.toString()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("loadAd", "Failed loading ad", e);
                reportFail(failRunnable, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Any exception from reading the body or parsing the VAST XML is caught and sent
                // to the failure runnable, so a malformed response never reaches successRunnable.
                try {
                    final VastAdResponse vastAdResponse = new VastAdResponse(response.body().string());
                    // Parsing is done off the main thread, and only the finished object is handed
                    // to the main looper.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            successRunnable.run(vastAdResponse);
                        }
                    });
                } catch (Exception e) {
                    Log.e("loadAd", "Failed loading ad", e);
                    reportFail(failRunnable, e);
                }
            }
        });
    }


    public void sendEvent(final String eventUrl) {
        Request request = new Request.Builder().url(eventUrl).build();
        // Created before the call is queued so that the failure callback can record the URL.
        // Constructing it opens the writable database on the calling thread.
        final RequestPool requestPool = new RequestPool(DigitalBoxSdk.getInstance().getContext());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e("events/sendEvent", "Failed send event " + eventUrl, e);
                // Only network-level failures are pooled. Any HTTP response, including an error
                // status, counts as sent and is not retried.
                requestPool.add(System.currentTimeMillis(), eventUrl);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Log.d("events/sendEvent", "Event sent " + eventUrl);
                // The body is closed unread to release the connection.
                response.body().close();
            }
        });
    }


    /**
     * Replaces the client created at field initialisation. Redirects are followed, including
     * switches between HTTP and HTTPS, and failed connections are retried.
     */
    private void initClient() {
        client = new OkHttpClient();
        client.setFollowRedirects(true);
        client.setRetryOnConnectionFailure(true);
        client.setFollowSslRedirects(true);
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        client.interceptors().add(loggingInterceptor);
    }


    public void resendEvents() {
        // Each call starts a new task instance, because an AsyncTask can be executed only once.
        new ResendEventsTask().execute();
    }

    /**
     * Posts to the main looper so failures arrive on the same thread as successes.
     */
    private void reportFail(final FailRunnable runnable, final Exception ex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                runnable.run(ex);
            }
        });
    }

    public interface ParamRunnable<T> {
        void run(T param);
    }

    /**
     * Adds no methods; it gives loadAd's failure handler a type distinct from the success handler.
     */
    public interface FailRunnable extends ParamRunnable<Exception> {

    }

    private class ResendEventsTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... urls) {
            // Runs off the main thread, so the synchronous execute calls and the database work do
            // not block the UI. selectActualRecords drops expired rows before listing the rest.
            RequestPool requestPool = new RequestPool(DigitalBoxSdk.getInstance().getContext());
            List<RequestPool.Item> items = requestPool.selectActualRecords();
            for (RequestPool.Item item : items) {
                Request request = new Request.Builder().url(item.url).build();
                try {
                    // A record is deleted only after execute returns without an IOException.
                    // Otherwise it stays in the pool for the next resend until it ages out.
                    client.newCall(request).execute().body().close();
                    requestPool.delete(item.id);
                    Log.d("events/resendEvent", "Event sent " + item.url);
                } catch (IOException e) {
                    Log.e("events/resendEvent", "Event send failed", e);
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }
}
