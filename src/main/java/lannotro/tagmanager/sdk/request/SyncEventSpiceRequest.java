/*
 * Sends the pending event batch to the tag server and handles the reply. RoboSpice runs
 * loadDataFromNetwork on a background thread. It checks connectivity and the queue, then
 * flushBatchQueue takes events within a heap share, persists their ids, appends a
 * qualified-request event and serializes everything to the JSON array that is posted. The
 * gzip-decoded body becomes the result. The Listener then removes the events whose ids were
 * persisted and parses the body as SyncEventResponse objects, which go either to the controller or
 * to action execution. The string "CNVR queue empty" is a sentinel shared by both sides and must
 * match in both places.
 */
package lannotro.tagmanager.sdk.request;

import android.content.Context;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import lannotro.tagmanager.sdk.CNVRTagSyncEvent;
import lannotro.tagmanager.sdk.Logger;
import lannotro.tagmanager.sdk.SdkPreferences;
import lannotro.tagmanager.sdk.TagErrorCode;
import lannotro.tagmanager.sdk.action.Action;
import lannotro.tagmanager.sdk.action.ActionFactory;
import lannotro.tagmanager.sdk.batchqueue.JsonEvent;
import lannotro.tagmanager.sdk.batchqueue.SyncEventController;
import lannotro.tagmanager.sdk.event.DeviceInfoBuilder;
import lannotro.tagmanager.sdk.event.GetEventDeviceInfoBuilder;
import lannotro.tagmanager.sdk.intent.PerformActionIntent;
import lannotro.tagmanager.sdk.intent.RequestFailureIntent;
import lannotro.tagmanager.sdk.intent.RequestSuccessIntent;
import lannotro.tagmanager.sdk.request.exception.EmptyBatchQueueException;
import lannotro.tagmanager.sdk.request.exception.NoNetworkException;
import lannotro.tagmanager.sdk.request.exception.TagServerException;
import lannotro.tagmanager.sdk.util.android.ConnectivityInfo;
import lannotro.tagmanager.sdk.util.concurrent.BackgroundTask;
import lannotro.tagmanager.sdk.util.misc.StreamUtility;
import lannotro.tagmanager.sdk.util.network.HttpClientProvider;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncEventSpiceRequest extends SpiceRequest<String> {
    /**
     * Share of the heap the controller may fill with events for one batch, here a tenth.
     */
    private static final double MAX_HEAP_PERCENT = 0.1;
    private static final int MAX_EVENTS = 20;
    /**
     * Fixed event appended to every batch, which GET_EVENT_BUILDER turns into device-info JSON.
     */
    private static final CNVRTagSyncEvent QUALIFIED_REQUEST_EVENT =
            new CNVRTagSyncEvent.Builder(new String[]{"event"}, "group").build();
    private static final DeviceInfoBuilder GET_EVENT_BUILDER = new GetEventDeviceInfoBuilder();
    /**
     * Fair lock per request instance, held while a batch is taken from the controller and
     * serialized.
     */
    private final Lock lock = new ReentrantLock(true);
    private final Context appContext;


    public SyncEventSpiceRequest(Context context) {
        super(String.class);
        appContext = context;
    }

    /**
     * <p>
     * Overrides parent's, asynchronous method loadDataFromNetwork(). It's called on a background thread.
     * </p>
     * <p>
     * It asks a controller to get a batch of events to gather with the device information. Once
     * everything is retrived, it changes them into JSON strings to be placed into message body.
     * </p>
     * <p>
     * The body is sent as JSON and a gzip-encoded response is requested.
     * </p>
     *
     * @return response body returned by the server.
     * @throws SpiceException handled by RoboSpice framework
     */

    @Override
    public String loadDataFromNetwork() throws SpiceException {
        if (!ConnectivityInfo.isConnected(appContext)) {
            // The failure is broadcast here and also thrown to RoboSpice, which reports it to
            // Listener.onRequestFailure.
            appContext.sendBroadcast(new RequestFailureIntent(TagErrorCode.NO_NETWORK));
            throw new NoNetworkException();
        }

        SyncEventController controller = SyncEventController.getController(appContext);
        if (!controller.hasAnyPendingEvent()) {
            // Returned as a normal result, not as an error. Listener.onRequestSuccess compares its
            // input with this exact string and stops when they match.
            return "CNVR queue empty";
        }

        try {
            // Event ids are persisted inside this call, before the POST. If the POST fails they
            // stay stored, since only onRequestSuccess removes those events.
            String json = flushBatchQueue(MAX_HEAP_PERCENT);

            final HttpClient client = HttpClientProvider.getHttpClient();
            final HttpPost postRequest = new HttpPost("http://tags.example:8280/tags");
            postRequest.setHeader("Accept-Encoding", "gzip");
            // the request body is JSON
            postRequest.setHeader("Content-Type", "application/json");

            postRequest.setEntity(new StringEntity(json, "UTF-8"));
            final HttpResponse response = client.execute(postRequest);
            final HttpEntity entity = response.getEntity();
            final StatusLine statusLine = response.getStatusLine();

            // Any status other than 200 becomes a TagServerException carrying the code, which the
            // catch below wraps.
            if (statusLine.getStatusCode() != 200) {
                throw new TagServerException(statusLine.getStatusCode());
            }

            return StreamUtility.toString(new GZIPInputStream(entity.getContent()));
        } catch (Exception e) {
            Logger.e("loadDataFromNetwork() throws: " + e.getMessage());
            throw new SpiceException(e.getMessage());
        }
    }

    /**
     * <p>
     * Based on the heap size ratio, groups the pending events in a list.
     * </p>
     *
     * @param heapPercent percentage of the share of the memory
     */
    private String flushBatchQueue(double heapPercent) {
        SyncEventController controller = SyncEventController.getController(appContext);
        // The lock is released in finally, so an exception from the controller or the builder
        // cannot leave it held.
        lock.lock();
        try {
            List<JsonEvent> events = controller.getEventsWithinHeapLimit(heapPercent);

            // The ids are saved before the extra event is added, so the appended qualified-request
            // event is never among the ids removed later.
            SdkPreferences.persistWillBeRemovedEvents(buildEventIds(events));

            // Piggyback Qualified Request here with non-Qualified Requests
            String extra = GET_EVENT_BUILDER.build(appContext, QUALIFIED_REQUEST_EVENT);
            events.add(new JsonEvent(extra));

            return toJsonArray(events);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Joins the events' unique ids with commas and no trailing separator: ids 3 and 7 give "3,7".
     * An empty list gives an empty string, and the size check keeps deleteCharAt from running on
     * an empty builder.
     */
    public String buildEventIds(List<JsonEvent> events) {
        StringBuilder sb = new StringBuilder();
        for (JsonEvent e : events) {
            sb.append(e.getUniqueId());
            sb.append(",");
        }
        if (events.size() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * <p>
     * Constructs a JsonArray string from a given list of events.
     * </p>
     *
     * @param events a list of events that will be used to build the JsonArray string.
     * @return Json string corrresponding to the literal Json array.
     */
    private String toJsonArray(List<JsonEvent> events) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (JsonEvent e : events) {
                // Each event's stored JSON text is parsed back into an object, so the posted body
                // is an array of objects rather than of strings. One malformed event aborts the
                // whole batch with a RuntimeException.
                jsonArray.put(new JSONObject(e.getJson()));
            }
        } catch (JSONException e) {
            Logger.e(e.getMessage());
            throw new RuntimeException(e.getMessage());
        }

        return jsonArray.toString();
    }

    public static class Listener implements RequestListener<String> {
        private Context appContext;
        /**
         * Fair lock per listener, so that success callbacks on one listener handle one reply at a
         * time.
         */
        private final Lock lock = new ReentrantLock(true);

        public Listener(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            Logger.e("onRequestFailure(): request failed due to: " + e.getMessage());
            // The cause decides the broadcast: NoNetworkException gives NO_NETWORK,
            // EmptyBatchQueueException gives none, and any other cause, or no cause, gives
            // SERVER_ERROR.
            Throwable t = e.getCause();

            if (t != null) {
                if (t instanceof NoNetworkException) {
                    appContext.sendBroadcast(new RequestFailureIntent(TagErrorCode.NO_NETWORK));
                } else if (t instanceof EmptyBatchQueueException) {
                } else {
                    appContext.sendBroadcast(new RequestFailureIntent(TagErrorCode.SERVER_ERROR));
                }
            } else {
                appContext.sendBroadcast(new RequestFailureIntent(TagErrorCode.SERVER_ERROR));
            }
        }

        @Override
        public void onRequestSuccess(String response) {
            if (response.equals("CNVR queue empty")) {
                return;
            }

            try {
                // If the lock is not acquired within two seconds, the reply is dropped: no events
                // are removed and nothing is broadcast.
                if (lock.tryLock(2, TimeUnit.SECONDS)) {
                    try {
                        // Removal and the success broadcast happen before parsing. A reply that
                        // fails to parse therefore still triggers removal of the sent events and
                        // is reported as both a success and UNEXPECTED_ERROR.
                        removeFinishedEvents();
                        appContext.sendBroadcast(new RequestSuccessIntent());

                        SyncEventController controller = SyncEventController.getController(appContext);

                        try {
                            List<SyncEventResponse> responses = new SyncEventResponse.Parser().parseArray(response);
                            for (SyncEventResponse r : responses) {
                                // A response carrying qualifiedEvents updates the controller, and
                                // its actions are not run. Only responses without that key have
                                // their actions executed.
                                if (r.hasQualifiedEvent()) {
                                    controller.updateNewResponse(r);
                                } else {
                                    processActions(r.getActions());
                                }
                            }
                        } catch (Exception e) {
                            Logger.e("onRequestSuccess throws an exception while processing response: " + e.getMessage());
                            appContext.sendBroadcast(new RequestFailureIntent(TagErrorCode.UNEXPECTED_ERROR));
                        }
                    } finally {
                        lock.unlock();
                    }
                }
            } catch (InterruptedException e) {
                Logger.e("Interrupted throws onRequestSuccess()");

                // We were interrupted while waiting for the lock, so stop doing work.
                Thread.currentThread().interrupt();
            }
        }

        private void processActions(List<SyncEventResponse.EventAction> actions) throws Exception {
            for (SyncEventResponse.EventAction a : actions) {
                Action action = ActionFactory.createAction(appContext, a.getActionName(), a.getActionData());
                // If creating or executing an action throws, the remaining actions are skipped and
                // the exception reaches onRequestSuccess, which broadcasts UNEXPECTED_ERROR. The
                // PerformActionIntent is sent only after execute succeeds.
                action.execute();
                appContext.sendBroadcast(new PerformActionIntent(a.getActionName()));
            }
        }

        /**
         * <p>
         * Removes the events whose ids were persisted before sending them to the server.
         * </p>
         */
        private void removeFinishedEvents() {
            final BackgroundTask task = new BackgroundTask() {
                @Override
                protected void doWork() {
                    SyncEventController controller =
                            SyncEventController.getController(appContext);
                    // Reads the ids persisted by flushBatchQueue. When none were stored, the
                    // controller is not called.
                    String eventIds = SdkPreferences.getToBeRemovedEventIds();
                    if (eventIds != null) {
                        controller.removeEvents(eventIds);
                    }
                }
            };

            task.run();
        }
    }
}
