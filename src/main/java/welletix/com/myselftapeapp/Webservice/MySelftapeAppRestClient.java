package welletix.com.myselftapeapp.Webservice;

import android.content.Context;
import android.util.Log;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.Models.LoginCredentials;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.InAppPurchases.Purchase;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.conn.ManagedClientConnection;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.ExecutionContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls to the app's server. Every request is registered with the caller's Context, so cancel
 * stops that Context's requests. The server's address is the string resource server_base_url,
 * and the user is known to it by the email of the stored LoginCredentials. Answers are JSON:
 * {"status":"success","data":...} on success, {"code":n} with a non-2xx status on failure.
 */
public class MySelftapeAppRestClient {

    private static final String TAG = MySelftapeAppRestClient.class.getSimpleName();

    /**
     * Error codes the server sends in {"code":n}.
     */
    private static final int ERROR_CODE_UNKNOWN_USER = 1;
    private static final int ERROR_CODE_NO_TICKETS_LEFT = 2;
    private static final int ERROR_CODE_MISSING_FIELD = 3;

    /**
     * A request cancelled on its way may leave its answer unread, and its connection is then
     * never given back to the pool of ten: once ten are held so, every request waits in vain and
     * fails. Each request keeps its connection in a context of its own, so that a cancelled one
     * gives it back when it ends; one given back already is left as it is.
     * <p>
     * A cancel shuts the connection down from another thread while the request's own thread may
     * still mark it reusable, reading the last of its answer; it then went back to the pool as
     * reusable, and the next request handed it failed at once. A connection given back closed
     * gets an idle time under a millisecond, which has run out when it starts (0 would mean no
     * end), so the pool drops it instead of handing it out.
     */
    private static AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected ClientConnectionManager createConnectionManager(SchemeRegistry schemeRegistry, BasicHttpParams httpParams) {
            return new ThreadSafeClientConnManager(httpParams, schemeRegistry) {
                @Override
                public void releaseConnection(ManagedClientConnection connection, long validDuration, TimeUnit timeUnit) {
                    if (connection.isOpen()) {
                        super.releaseConnection(connection, validDuration, timeUnit);
                    } else {
                        super.releaseConnection(connection, 1, TimeUnit.NANOSECONDS);
                    }
                }
            };
        }

        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext httpContext,
                HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
            final HttpContext requestContext = new BasicHttpContext(httpContext);
            return new AsyncHttpRequest(httpClient, requestContext, uriRequest, responseHandler) {
                @Override
                public void run() {
                    super.run();
                    Object connection = requestContext.getAttribute(ExecutionContext.HTTP_CONNECTION);
                    if (isCancelled() && connection instanceof ManagedClientConnection) {
                        try {
                            ((ManagedClientConnection) connection).abortConnection();
                        } catch (IOException e) {
                            Log.d(TAG, "cancelled request: " + e);
                        }
                    }
                }
            };
        }
    };

    /**
     * Base URL read on the last call that had a Context. postLogs, which may get no Context, uses
     * it, and sends nothing while it is still null.
     */
    private static volatile String sBaseUrl;

    /**
     * Sends the user's names, email and email consent. The server registers an unknown email
     * (data.is_new "yes", with one ticket) or updates a known one (data.is_new "no").
     */
    public static void postEmailNotification(Context context, LoginCredentials loginCredentials, JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("email", loginCredentials.getEmail());
        params.put("first_name", loginCredentials.getFirstName());
        params.put("last_name", loginCredentials.getLastName());
        if (loginCredentials.isEmailConsent() != null) {
            params.put("email_consent", loginCredentials.isEmailConsent().intValue());
        }
        client.post(context, getAbsoluteUrl(context, "notification"), params, handler);
    }

    /**
     * Asks for the user's ticket count (data.tickets). The count is saved with
     * SettingsSingleton.saveTickets before the handler's onSuccess runs, so callers read it from
     * there.
     */
    public static void getTickets(Context context, JsonHttpResponseHandler handler) {
        final Context appContext = context.getApplicationContext();
        client.get(context, getAbsoluteUrl(context, "tickets"), userParams(context), new ForwardingResponseHandler(handler) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                if (data != null && data.has("tickets")) {
                    SettingsSingleton.getInstance().saveTickets(appContext, data.optInt("tickets"));
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * Asks for the sent selftapes, newest first: data is an array of objects with title, role,
     * thumb_url, date (yyyy-MM-dd'T'HH:mm:ssZ) and emailRecipients (comma-separated).
     */
    public static void getHistory(Context context, JsonHttpResponseHandler handler) {
        client.get(context, getAbsoluteUrl(context, "history"), userParams(context), handler);
    }

    /**
     * Uploads the combined video and its thumbnail as multipart form data, with the slate and
     * email fields. The server sends the email and uses one ticket. Upload progress goes to the
     * handler's onProgress. A missing file fails through the handler without sending anything.
     */
    public static void postFinal(Context context, Finals finals, File video, File thumbnail, String recipientEmails, JsonHttpResponseHandler handler) {
        RequestParams params = userParams(context);
        params.put("title", finals.getmProjectTitle());
        params.put("role", finals.getmRoleInProject());
        params.put("first_name", finals.getmActorFirstName());
        params.put("last_name", finals.getmActorLastName());
        params.put("phone", finals.getmPhoneNumber());
        params.put("subject", finals.getmEmailSubject());
        params.put("body", finals.getmEmailBody());
        params.put("recipients", recipientEmails);
        params.put("represented", finals.isRepresented() ? "yes" : "no");
        params.put("agency_name", finals.getAgencyName());
        params.put("agent_first_name", finals.getAgentFirstName());
        params.put("agent_last_name", finals.getAgentLastName());
        params.put("file_name", finals.getmCombinedVideoFileName());

        try {
            params.put("video", video, "video/mp4");
            // The thumbnail file has no extension but holds a PNG.
            params.put("thumbnail", thumbnail, "image/png", thumbnail.getName() + ".png");
        } catch (FileNotFoundException e) {
            Log.d(TAG, "postFinal: " + e);
            // Reaches onFailure(statusCode, headers, throwable, (JSONObject) null) on the
            // handler's thread, as a network error would.
            handler.sendFailureMessage(0, null, null, e);
            return;
        }

        client.post(context, getAbsoluteUrl(context, "finals"), params, handler);
    }

    /**
     * Reports a paid ticket pack (its sku, purchase token and order id). The server credits the
     * pack's tickets once per purchase token and answers the new count in data.tickets.
     */
    public static void postPurchase(Context context, Purchase purchase, JsonHttpResponseHandler handler) {
        RequestParams params = userParams(context);
        params.put("sku", purchase.getSku());
        params.put("purchase_token", purchase.getToken());
        params.put("order_id", purchase.getOrderId());
        client.post(context, getAbsoluteUrl(context, "purchase"), params, handler);
    }

    /**
     * The message for an error code the server sent, or "" when the code has none, so that the
     * caller shows its own general message.
     */
    public static String messageForErrorCode(Context context, int errorCode) {
        switch (errorCode) {
            case ERROR_CODE_UNKNOWN_USER:
                return context.getString(R.string.err_code_1);
            case ERROR_CODE_NO_TICKETS_LEFT:
                return context.getString(R.string.err_code_2);
            case ERROR_CODE_MISSING_FIELD:
                return context.getString(R.string.err_code_3);
            default:
                return "";
        }
    }

    /**
     * Sends one log line to the server. The context may be null (callbacks that come after the
     * fragment is detached); the line is then sent to the base URL used last, without the user's
     * email, or dropped when no request has been made yet. Never throws.
     */
    public static void postLogs(Context context, String message, String category, String level) {
        Log.d(TAG, "<log> " + level + " " + category + ": " + message);
        try {
            String url = context != null ? getAbsoluteUrl(context, "logs") : (sBaseUrl != null ? sBaseUrl + "logs" : null);
            if (url == null) {
                return;
            }
            RequestParams params = context != null ? userParams(context) : new RequestParams();
            params.put("message", message);
            params.put("category", category);
            params.put("level", level);
            client.post(context, url, params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.d(TAG, "postLogs failed: " + statusCode + " " + throwable);
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "postLogs: " + e);
        }
    }

    /**
     * Cancels every request made with this context, running or waiting.
     */
    public static void cancel(Context context, boolean mayInterruptIfRunning) {
        client.cancelRequests(context, mayInterruptIfRunning);
    }

    // region "Utility Methods"

    private static String getAbsoluteUrl(Context context, String relativeUrl) {
        sBaseUrl = context.getString(R.string.server_base_url);
        return sBaseUrl + relativeUrl;
    }

    /**
     * Parameters naming the user: the stored email, left out when none is stored yet.
     */
    private static RequestParams userParams(Context context) {
        RequestParams params = new RequestParams();
        params.put("email", SettingsSingleton.getInstance().loadLoginCredentials(context).getEmail());
        return params;
    }

    /**
     * Hands every callback on to another handler. Subclasses override one callback to do their
     * own work first, then call super to pass it on.
     */
    private static class ForwardingResponseHandler extends JsonHttpResponseHandler {

        private final JsonHttpResponseHandler mHandler;

        ForwardingResponseHandler(JsonHttpResponseHandler handler) {
            mHandler = handler;
        }

        @Override
        public void onStart() {
            mHandler.onStart();
        }

        @Override
        public void onFinish() {
            mHandler.onFinish();
        }

        @Override
        public void onProgress(long bytesWritten, long totalSize) {
            mHandler.onProgress(bytesWritten, totalSize);
        }

        @Override
        public void onRetry(int retryNo) {
            mHandler.onRetry(retryNo);
        }

        @Override
        public void onCancel() {
            mHandler.onCancel();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            mHandler.onSuccess(statusCode, headers, response);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            mHandler.onSuccess(statusCode, headers, response);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            mHandler.onSuccess(statusCode, headers, responseString);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            mHandler.onFailure(statusCode, headers, throwable, errorResponse);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            mHandler.onFailure(statusCode, headers, throwable, errorResponse);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            mHandler.onFailure(statusCode, headers, responseString, throwable);
        }
    }

    // endregion
}
