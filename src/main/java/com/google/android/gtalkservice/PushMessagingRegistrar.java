/*
 * Queues push-messaging register and unregister requests, gets an auth token for the primary
 * account, and posts each request as a form to a server URL read from Gservices. It then
 * broadcasts the result back to the target app: a token, a removal flag or an error. The public
 * register and unregister methods that take a PendingIntent build a request and pass it to
 * fetchAuthTokenAndHandleRequest. With no cached token, that method queues the request and starts
 * a fetch, and the callback's authTokenFetched stores the token and drains the queue. With a
 * cached token, the request runs on a new thread. handleRequest turns a 403 into a re-queue plus
 * token refresh, and an IOException with no connected network into a re-queue that waits for
 * networkRecovered. The queue is locked on itself, and the fetch-in-progress flag is locked on the
 * callback object.
 */
package com.google.android.gtalkservice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.PowerManager;
import stubs.Settings.Gservices;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.datamessaging.DataMessagingError;
import com.google.android.datamessaging.DataMessagingService;
import com.google.android.gtalkservice.service.GTalkService;
import com.google.android.net.GoogleHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Implementation of Push Messaging registration.
 * It makes registration/unregistration requests to the server, wait for
 * responses and hands back registration token or error accordingly.
 *
 */
public class PushMessagingRegistrar {
    private static final boolean LOCAL_DEBUG = false;

    // Request parameter names
    private static final String PARAM_APPID = "app";
    private static final String PARAM_DELETE = "delete";    // set to true for Unregistration
    private static final String PARAM_DEVICEID = "device";
    private static final String PARAM_PERMISSION = "permission";
    private static final String PARAM_SENDER = "sender";
    /**
     * Scheme word of the Authorization header, so a token "abc" is sent as "GoogleLogin auth=abc".
     */
    private static final String GOOGLE_LOGIN_HEADER = "GoogleLogin";

    private static final String REQ_AUTH_HEADER = "Authorization";

    /**
     * Token type given to AuthTokenFetcher when it is created.
     */
    private static final String AUTH_TYPE = "mail";
    /**
     * Tag of the partial wake lock held while requests are posted.
     */
    private static final String WAKELOCK_KEY = "GOOGLE_PUSH_MESSAGING";

    // The server returns errors in the format:
    //   Error=<error_string>
    private static String ERROR_PREFIX = "Error=";

    // we need token to proceed
    private AuthTokenFetcher mAuthTokenFetcher;
    /**
     * One callback instance serves every fetch and refresh, so its mInProgress flag, changed under
     * its own monitor, lets only one token request run at a time.
     */
    private AuthTokenCallback mAuthTokenCallback = new AuthTokenCallback();
    /**
     * FIFO of requests waiting for a token or a network; every access synchronizes on the list
     * itself, since callback, worker and caller threads all touch it.
     */
    private List<Request> mRequestQueue;
    /**
     * Null or empty makes fetchAuthTokenAndHandleRequest queue the request and fetch;
     * refreshAuthToken sets it to null before asking for a new one.
     */
    private String mAuthToken;  // holding the authToken when not used in a request

    /**
     * Sent in decimal as the "device" form parameter of every post.
     */
    private long mAndroidId;
    private GoogleHttpClient mHttpClient;
    private GTalkService mService;
    private ConnectivityManager mConnectivityManager;
    private PowerManager.WakeLock mWakeLock;

    public PushMessagingRegistrar(GTalkService service, long androidId) {
        mService = service;

        mAndroidId = androidId;
        mAuthTokenFetcher = new AuthTokenFetcher(service, AUTH_TYPE);

        mRequestQueue = new ArrayList<Request>();

        mHttpClient = new GoogleHttpClient(mService,
                getUserAgent(), false);

        mConnectivityManager = (ConnectivityManager)
                mService.getSystemService(Context.CONNECTIVITY_SERVICE);

        PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        // Wake locks are reference counted by default, so overlapping acquire and release pairs
        // from several threads keep the CPU awake until the last release.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
    }

    /**
     * Closes the HTTP client that every register and unregister post goes through.
     */
    public void cleanup() {
        mHttpClient.close();
    }

    // Get the userAgent for Push messaging requests
    private String getUserAgent() {
        return "AndroidPushMessaging/1.0";
    }

    /**
     * May return null or empty when the key is unset; register and unregister then broadcast
     * BAD_REQUEST instead of posting.
     */
    private String getUrl() {
        return Gservices.getString(mService.getContentResolver(),
                "push_messaging_registration_url");
    }

    // holds auth token to be included in the Authorization http header
    public String getAuthToken() {
        return mAuthToken;
    }
    public void setAuthToken(String token) {
        mAuthToken = token;
    }
    public long getAndroidId() {
        return mAndroidId;
    }

    /**
     * Appends at the tail, so a re-queued request goes behind any already waiting.
     */
    private void addRequestToQueue(Request req) {
        synchronized(mRequestQueue) {
            mRequestQueue.add(req);
        }
    }

    /**
     * True if any network reports CONNECTED; used only after an IOException to choose between
     * re-queueing and a timeout error.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo[] infos = mConnectivityManager.getAllNetworkInfo();
        for (NetworkInfo info: infos) {
            if (info.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    public RegisterRequest makeRegisterRequest(String url,
            String userQualifiedAppName, String senderId, String permission, Map extraParams) {
        return new RegisterRequest(url, userQualifiedAppName, senderId, permission, extraParams);
    }

    public UnregisterRequest makeUnregisterRequest(String url, String userQualifiedAppName) {
        return new UnregisterRequest(url, userQualifiedAppName);
    }

    /**
     * The check and the set happen in one synchronized block, so two callers can't both start a
     * fetch; a second caller returns at once, and its already queued request is drained when the
     * first fetch completes.
     */
    private void fetchAuthToken(String email) {
        synchronized(mAuthTokenCallback) {
            // only one fetch at a time
            if (mAuthTokenCallback.mInProgress) {
                return;
            }
            mAuthTokenCallback.setInProgress(true);
        }

        if (LogTag.sDebug) log("fetchAuthToken");
        // The fetch is asynchronous; its result arrives at one of the callback methods, each of
        // which clears the in-progress flag.
        mAuthTokenFetcher.asyncFetch(email, mAuthTokenCallback);
    }

    private void refreshAuthToken() {
        synchronized(mAuthTokenCallback) {
            if (mAuthTokenCallback.mInProgress) {
                return;
            }
            mAuthTokenCallback.setInProgress(true);
        }

        if (LogTag.sDebug) log("refreshAuthToken");

        String oldToken = getAuthToken();
        // Clearing the token first makes fetchAuthTokenAndHandleRequest queue new requests rather
        // than send them with the token the server just rejected.
        setAuthToken(null);

        Account account = mService.getPrimaryAccount(null);
        if (account == null) {
            Log.e("GTalkService", "asyncFetchAuthToken: get account failed!");
            // No token can be had: clear the flag and fail what waits in the queue.
            mAuthTokenCallback.authFailed(null);
        } else {
            mAuthTokenFetcher.asyncRefreshAuthToken(account.getUsername(),
                    oldToken, mAuthTokenCallback);
        }
    }

    // Gets the next request from the head of the queue. The request will be removed from
    // the queue
    private Request nextRequest() {
        // Removing index 0 keeps FIFO order; null on an empty queue is what ends the drain loops.
        synchronized(mRequestQueue) {
            if (mRequestQueue.size() > 0) {
                return mRequestQueue.remove(0);
            }
            return null;
        }
    }

    /**
     * Empties the whole queue, broadcasting AUTHENTICATION_FAILED to each waiting app, since no
     * token is coming for any of them.
     */
    private void handleAuthFailed() {
        try {
            mWakeLock.acquire();
            Request req;
            while((req = nextRequest()) != null) {

                if (LogTag.sDebug) log("handleAuthFailed for request " + req);

                requestFailed(req.mSubscription,
                        DataMessagingError.AUTHENTICATION_FAILED.toString());
            }
        } finally {
            mWakeLock.release();
        }
    }

    // Called when a data network is available; flushes the request queue
    // on a new thread.
    public void networkRecovered() {
        if (LogTag.sDebug) log("networkRecovered ");

        // handlePendingRequests makes blocking HTTP posts, so it runs on its own thread rather
        // than the caller's.
        new Thread(new Runnable() {
            public void run() {
                handlePendingRequests();
            }
        }).start();
    }

    // When the auth token is ready, run the request queue
    public void handlePendingRequests() {
        if (LogTag.sDebug) log("handlePendingRequests");

        Request req;
        try {
            mWakeLock.acquire();
            while((req = nextRequest()) != null) {
                // handleRequest returns false only after putting the request back, so carrying on
                // would pull the same request out and post it again. With no network, request A
                // goes to the tail and the loop stops instead of spinning.
                if (!handleRequest(req)) {
                    // stop when the request was added back to the queue,
                    // i.e. expired auth token or no network.
                    break;
                }
            }
        } finally {
            mWakeLock.release();
        }
    }

    /**
     * Returns true when the request is finished, by success or an error broadcast, and false when
     * it was re-queued; any request that is not a RegisterRequest is cast to UnregisterRequest.
     */
    private boolean handleRequest(Request req) {

        try {
            if (LogTag.sDebug) log("handleRequest " + req);

            if (req instanceof RegisterRequest) {
                register((RegisterRequest) req);
            } else {
                unregister((UnregisterRequest) req);
            }

        } catch (AuthenticationException e) {
            // invalid auth token: queue the request and get a new token.
            Log.e("GTalkService", "[PushMsgReg] handleRequest caught " + e);
            // Queued before the refresh so the drain in authTokenFetched finds it once the new
            // token arrives.
            addRequestToQueue(req);
            // If a fetch is already running, this returns without starting another; that fetch's
            // drain will pick up the request.
            refreshAuthToken();
            return false;
        } catch (IOException e) {
            // no network: queue the request until the network is back.
            Log.e("GTalkService", "[PushMsgReg] handleRequest caught " + e);
            // An IOException, including the one thrown for a 404, becomes REQUEST_TIMED_OUT while
            // some network is connected; with none, the request waits for networkRecovered.
            if (!isNetworkAvailable()) {
                if (LogTag.sDebug) log("handleRequest: network not available");
                addRequestToQueue(req);
                return false;
            }
            requestFailed(req.mSubscription, DataMessagingError.REQUEST_TIMED_OUT.toString());
        } catch (Exception e) {
            // Anything else, such as a ClassCastException from extra params, ends the request with
            // GENERIC_ERROR.
            Log.e("GTalkService", "[PushMsgReg] handleRequest caught ", e);
            requestFailed(req.mSubscription, DataMessagingError.GENERIC_ERROR.toString());
        }

        return true;
    }

    private void asyncHandleRequest(final Request req) {
        if (LogTag.sDebug) log("asyncHandleRequest " + req);

        new Thread(new Runnable() {
            public void run() {
                try {
                    mWakeLock.acquire();
                    handleRequest(req);
                } finally {
                    mWakeLock.release();
                }
            }
        }).start();
    }

    /**
     * Registers the target package of the given intent for push messages.
     */
    public void register(
            PendingIntent intent,
            String senderId,
            Map extraParams) {
        // Runs the Gservices read and the token work under this process's identity instead of the
        // binder caller's; the finally block restores the caller's identity even if request
        // building throws.
        long callingToken = Binder.clearCallingIdentity();
        try {
            // The target package names the app throughout: it is the "app" parameter, the result
            // intent's category and the base of its receive permission.
            String userQualifiedAppName = intent.getTargetPackage();

            // Use package as the default permission
            String permission = getReceivePermission(userQualifiedAppName);

            RegisterRequest req = makeRegisterRequest(getUrl(), userQualifiedAppName,
                    senderId, permission, extraParams);
            fetchAuthTokenAndHandleRequest(req);
        } finally {
            Binder.restoreCallingIdentity(callingToken);
        }
    }

    public void unregister(PendingIntent intent) {
        long callingToken = Binder.clearCallingIdentity();
        try {

            String userQualifiedAppName = intent.getTargetPackage();

            UnregisterRequest req = makeUnregisterRequest(getUrl(), userQualifiedAppName);
            fetchAuthTokenAndHandleRequest(req);
        } finally {
            Binder.restoreCallingIdentity(callingToken);
        }
    }

    /**
     * One of three outcomes: an immediate ACCOUNT_MISSING error, queue-and-fetch when no token is
     * cached, or a posting thread when one is.
     */
    public void fetchAuthTokenAndHandleRequest(Request req) {

        // Do not fetch authToken again when there's one
        // handleRequest() will refresh the token if authToken is expired
        if (TextUtils.isEmpty(getAuthToken())) {
            Account account = mService.getPrimaryAccount(null);
            if (account == null) {
                Log.e("GTalkService", "fetchAuthTokenAndHandleRequest: get account failed!");

                // The request is not queued here, so nothing retries it.
                requestFailed(req.mSubscription, DataMessagingError.ACCOUNT_MISSING.toString());
            } else {
                // Queued before the fetch starts so the callback's drain is sure to find it,
                // including when fetchAuthToken returns early because a fetch is already running.
                addRequestToQueue(req);
                fetchAuthToken(account.getUsername());
            }
        } else {
            // A cached token may have expired; a 403 on this thread re-queues the request and
            // refreshes the token.
            asyncHandleRequest(req);
        }
    }

    /**
     * Sends a registration request to the server and hands back the
     * registration token or error.
     */
    public void register(RegisterRequest req) throws Exception {

        // Reads the cached token and device id at send time, not when the request was built.
        String authToken = getAuthToken();
        long androidId = getAndroidId();

        String url = req.mUrl;
        String userQualifiedAppName = req.mSubscription;
        String senderId = req.mDeveloperId;
        String permission = req.mPermission;
        Map extraParams = req.mExtraParams;

        if (LogTag.sDebug) {
            log("register:");
            log("  url=" + url);
            log("  app=" + userQualifiedAppName);
            log("  permission=" + permission);
            log("  sender=" + senderId);
        }

        // An unset URL ends the request with BAD_REQUEST and a normal return, so handleRequest
        // counts it as finished.
        if (TextUtils.isEmpty(url)) {
            Log.e("GTalkService", "register: invalid url " + url);

            requestFailed(userQualifiedAppName, DataMessagingError.BAD_REQUEST.toString());
            return;
        }

        HttpPost method = new HttpPost(url);
        method.addHeader(REQ_AUTH_HEADER, GOOGLE_LOGIN_HEADER + " auth=" + authToken);

        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair(PARAM_APPID, userQualifiedAppName));
        paramList.add(new BasicNameValuePair(PARAM_SENDER, senderId));
        paramList.add(new BasicNameValuePair(PARAM_DEVICEID, Long.toString(androidId)));
        paramList.add(new BasicNameValuePair(PARAM_PERMISSION, permission));

        // add extra params
        if (extraParams != null) {
            // Extras follow the fixed parameters; keys and values are cast to String, so a
            // non-String entry throws and handleRequest reports GENERIC_ERROR.
            Iterator itor = extraParams.keySet().iterator();
            while(itor.hasNext()) {
                String key = (String)itor.next();
                String value = (String)extraParams.get(key);
                paramList.add(new BasicNameValuePair(key, value));
            }
        }

        HttpEntity reqEntity = null;
        try {
            // An encoding failure ends the request with INVALID_PARAMETERS rather than an
            // exception.
            reqEntity = new UrlEncodedFormEntity(paramList);
        } catch (UnsupportedEncodingException e) {
            requestFailed(userQualifiedAppName, DataMessagingError.INVALID_PARAMETERS.toString());
            return;
        }

        method.setEntity(reqEntity);
        // Blocks until the server answers; an IOException here goes up to handleRequest.
        HttpResponse response = mHttpClient.execute(method);

        // get the response and log it
        int statusCode = response.getStatusLine().getStatusCode();
        // 404 is rethrown as IOException and 403 as AuthenticationException, so handleRequest
        // retries them; any other non-200 status falls through to parsing the body.
        if (statusCode != HttpStatus.SC_OK) {
            log("register: http error " + statusCode);
            if (statusCode == HttpStatus.SC_NOT_FOUND) {
                // Read out, so the pooled connection is given back.
                response.getEntity().consumeContent();
                throw new IOException();
            } else if (isAuthenticationError(statusCode)) {
                response.getEntity().consumeContent();
                throw new AuthenticationException();
            }
        }

        // Parse response for registration request result
        String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
        if (responseStr.startsWith("token=")) {
            // got the token, strip last return carriage
            if (responseStr.endsWith("\n")) {
                responseStr = responseStr.substring(0, responseStr.length() - 1);
            }
            // "token=abc123\n" has its newline stripped and is split on "=", giving "abc123".
            String token = responseStr.split("=")[1];

            registrationSucceeded(userQualifiedAppName, token);
        } else {
            // If there's an error message return from server, pass it to clients.
            // Otherwise, create error per parsed http status code.
            String error = parseServerError(responseStr);
            // The error is the server's "Error=" text if present, else the status mapping (any
            // non-200 gives SERVICE_NOT_AVAILABLE), else SERVER_ERROR for a 200 whose body is
            // neither form. For example, a 500 with body "oops" gives SERVICE_NOT_AVAILABLE.
            if (error == null) {
                error = parseHttpResponseError(statusCode);
                if (error == null) {
                    // return a default error
                    error = DataMessagingError.SERVER_ERROR.toString();
                }
            }

            requestFailed(userQualifiedAppName, error);
        }
    }

    /**
     * Handle unregistration of push messaging. The server will return expected response
     */
    public void unregister(UnregisterRequest req) throws Exception {
        String authToken = getAuthToken();
        long androidId = getAndroidId();

        String url = req.mUrl;
        String userQualifiedAppName = req.mSubscription;

        if (LogTag.sDebug) {
            log("unregister:");
            log("  url=" + url);
            log("  subscription=" + userQualifiedAppName);
        }

        if (TextUtils.isEmpty(url)) {
            Log.e("GTalkService", "unregister: invalid url " + url);

            requestFailed(userQualifiedAppName, DataMessagingError.BAD_REQUEST.toString());
            return;
        }

        HttpPost method = new HttpPost(url);
        method.addHeader(REQ_AUTH_HEADER, GOOGLE_LOGIN_HEADER + " auth=" + authToken);

        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        paramList.add(new BasicNameValuePair(PARAM_APPID, userQualifiedAppName));
        paramList.add(new BasicNameValuePair(PARAM_DEVICEID, Long.toString(androidId)));
        // delete=true marks the post as unregistration; no sender or permission is sent.
        paramList.add(new BasicNameValuePair(PARAM_DELETE, "true"));

        HttpEntity reqEntity = null;
        try {
            reqEntity = new UrlEncodedFormEntity(paramList);
        } catch (UnsupportedEncodingException e) {
            requestFailed(userQualifiedAppName, DataMessagingError.INVALID_PARAMETERS.toString());
            return;
        }

        method.setEntity(reqEntity);
        HttpResponse response = mHttpClient.execute(method);

        // Parse response for unregistration request result
        int statusCode = response.getStatusLine().getStatusCode();
        // Same status handling as register: 404 and 403 are rethrown for retry, and other codes
        // are judged from the body.
        if (statusCode != HttpStatus.SC_OK) {
            log("unregister: http error " + statusCode);
            if (statusCode == HttpStatus.SC_NOT_FOUND) {
                // Read out, so the pooled connection is given back.
                response.getEntity().consumeContent();
                throw new IOException();
            } else if (isAuthenticationError(statusCode)) {
                response.getEntity().consumeContent();
                throw new AuthenticationException();
            }
        }

        String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");

        // If there's an error message return from server, pass it to clients.
        // Otherwise, create error per parsed http status code.
        String error = parseServerError(responseStr);
        // A 200 whose body doesn't start with "Error=" leaves error null and counts as removed;
        // any other status gives SERVICE_NOT_AVAILABLE unless the body has "Error=".
        if (error == null) {
            error = parseHttpResponseError(statusCode);
        }

        if (error != null) {
            requestFailed(userQualifiedAppName, error);
        } else {
            registrationRemoved(userQualifiedAppName);
        }
    }

    /**
     * Only 403 triggers a token refresh; 401 goes through body parsing like any other error
     * status.
     */
    private boolean isAuthenticationError(int statusCode) {
        return statusCode == HttpStatus.SC_FORBIDDEN;
    }

    // Parse the error message returned by the server
    private String parseServerError(String response) {

        // The server returns errors in the format:
        //   Error=<error_string>
        String error = null;
        // "Error=X\n" gives "X"; a null body or one without the prefix gives null, so the caller
        // falls back to the status code.
        if (response != null && response.startsWith(ERROR_PREFIX)) {
            // got the Error message, strip last return carriage
            error = response.substring(ERROR_PREFIX.length());
            if (error.endsWith("\n")) {
                error = error.substring(0, error.length() - 1);
            }
        }
        return error;
    }

    // Return error per parsed http status code.
    // Return null if no such mapping exists.
    private String parseHttpResponseError(int statusCode) {
        String error;
        // Only 200 maps to null; every other code becomes SERVICE_NOT_AVAILABLE.
        switch (statusCode) {
            case HttpStatus.SC_OK:
                error = null;
                break;
            default:
                error = DataMessagingError.SERVICE_NOT_AVAILABLE.toString();
                break;
        }
        return error;
    }

    private void registrationSucceeded(String userQualifiedAppName, String token) {
        Intent intent = new Intent("android.intent.action.push_message_reg_result");
        // The category selects the app this result is for.
        intent.addCategory(userQualifiedAppName);
        intent.putExtra("android.intent.extra.push_message_reg_token", token);
        // Only receivers holding the app's receive permission get the token.
        mService.sendBroadcast(intent, getReceivePermission(userQualifiedAppName));
    }

    // The permission an app holds to receive its push messages
    private static String getReceivePermission(String userQualifiedAppName) {
        // For app "com.example.app" this gives "com.example.app.permission.receive_push_messages".
        return userQualifiedAppName + ".permission.receive_push_messages";
    }

    private void registrationRemoved(String userQualifiedAppName) {
        Intent intent = new Intent("android.intent.action.push_message_reg_result");
        // The category selects the app this result is for.
        intent.addCategory(userQualifiedAppName);
        intent.putExtra("android.intent.extra.push_message_removed_reg", true);
        // Unlike the token broadcast, this one names no receiver permission.
        mService.sendBroadcast(intent);
    }

    private void requestFailed(String userQualifiedAppName, String errorMessage) {
        // Sent with no receiver permission; the intent itself is built by DataMessagingService.
        mService.sendBroadcast(
                DataMessagingService.
                        createPushMessagingRegistrationErrorIntent(userQualifiedAppName,
                                errorMessage));
    }

    /**
     * Always logs, whatever LogTag.sDebug is; thread 12 yields "[PushMsgRegistrar.12] message",
     * which tells apart the worker threads.
     */
    private static void log(final String message) {
        StringBuilder buf = new StringBuilder();
        long tid = Thread.currentThread().getId();
        buf.append("[").append("PushMsgRegistrar.").append(tid).append("] ").append(message);

        Log.d("GTalkService", buf.toString());
    }

    /**
     * Inner class, so each request belongs to one registrar; mSubscription is the app package from
     * the PendingIntent.
     */
    public abstract class Request {
        String mUrl;
        String mSubscription;
        public Request(String url, String subscription) {
            mUrl = url;
            mSubscription = subscription;
        }
    }

    public class RegisterRequest extends Request {
        /**
         * Sent as the "sender" form parameter.
         */
        String mDeveloperId;
        String mPermission;
        /**
         * Extra form fields; may be null, and entries must be String to String.
         */
        Map mExtraParams;

        public RegisterRequest(String url, String subscription,
                String developerId, String permission, Map extraParams) {
            super(url, subscription);
            mDeveloperId = developerId;
            mPermission = permission;
            mExtraParams = extraParams;
        }
    }

    /**
     * Carries only the URL and subscription; unregister adds the delete flag itself.
     */
    public class UnregisterRequest extends Request {
        public UnregisterRequest(String url, String subscription) {
            super(url, subscription);
        }
    }

    /**
     * fetchAuthToken and refreshAuthToken read mInProgress under this object's monitor; every
     * callback clears it so a later fetch can start.
     */
    class AuthTokenCallback implements AuthTokenFetcher.Callback {
        boolean mInProgress;

        /**
         * The token is stored before the flag is cleared and the queue drained, so the drained
         * requests post with it; the drain runs on the thread that delivers this callback.
         */
        public void authTokenFetched(String email, String authToken) {
            if (LogTag.sDebug) log("authToken fetched, proceed...");
            setAuthToken(authToken);
            setInProgress(false);
            handlePendingRequests();
        }

        /**
         * Only clears the flag; queued requests stay until a later fetch or drain.
         */
        public void fetchAuthTokenLater(String email) {
            setInProgress(false);
        }

        /**
         * Also called directly by refreshAuthToken with null when there is no account.
         */
        public void authFailed(String email) {
            if (LogTag.sDebug) log("AuthTokenCallback: authFailed!");
            setInProgress(false);
            handleAuthFailed();
        }

        /**
         * Uses the same monitor as the check-and-set in fetchAuthToken and refreshAuthToken.
         */
        private void setInProgress(boolean inProgress) {
            synchronized(this) {
                mInProgress = inProgress;
            }
        }
    }
}
