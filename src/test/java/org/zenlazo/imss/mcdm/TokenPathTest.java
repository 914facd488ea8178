/*
 * Robolectric tests of the path that takes the FCM token from the page bridge,
 * MyFirebaseMessagingService and TokenSenderWorker to a BackendServer on a free local port. Before
 * each test the TokenManager and TopicManager singletons are cleared and UrlUtils.urlListUrl is
 * pointed at that server, so every URL the app looks up leads there; the server is stopped after.
 * Sends are asynchronous, so tests poll with await until TokenManager's stored server user id or
 * the server's records show the outcome, then read the records kept by token_saved_id.
 */
package org.zenlazo.imss.mcdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import backend.BackendServer;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TokenPathTest {

    private BackendServer server;
    private TokenManager tokenManager;

    @Before
    public void startServer() throws Exception {
        resetSingletons();
        // Port 0 lets the system pick a free port; baseUrl reads back the port actually bound.
        server = new BackendServer(0);
        // The static is not restored after a test; each @Before sets it again, which workerRules
        // relies on after pointing it elsewhere.
        UrlUtils.urlListUrl = server.baseUrl() + "/urls";
        tokenManager = TokenManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // The app's singletons outlive a test under Robolectric, with the last test's preferences
    static void resetSingletons() throws Exception {
        for (Class<?> singleton : new Class<?>[] {TokenManager.class, TopicManager.class}) {
            // Nulls the private static field named instance by reflection, so the next getInstance
            // builds a fresh object; renaming that field in either class makes this throw
            // NoSuchFieldException.
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times 50 ms, about 10 seconds, then asserts once more so a timeout
        // fails the test instead of passing unnoticed.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private String token() {
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    private JSONObject savedRecord() {
        // Looks up the record under the id TokenManager stored from the server's answer.
        return server.records.get(tokenManager.getTokenSavedId());
    }

    private WebAppInterface saveTokenFor(String userId) throws InterruptedException {
        WebAppInterface bridge = MainActivityTest.bridge(MainActivityTest.startApp());
        bridge.saveFcmTokenToServer(userId, "no");
        // The save is taken as done once TokenManager holds this user id as the server user.
        await(() -> userId.equals(tokenManager.getServerUserId()));
        return bridge;
    }

    @Test
    public void saveFcmTokenToServerSavesTheTokenOnceForAUser() throws Exception {
        WebAppInterface bridge = saveTokenFor("user-1");

        assertEquals("Saving FCM Token", ShadowToast.getTextOfLatestToast());
        assertTrue(TopicManager.getInstance(RuntimeEnvironment.getApplication()).isTopicSubscribed("mcdm"));
        assertEquals(token(), savedRecord().getString("token"));
        assertEquals("user-1", savedRecord().getString("user_id"));
        assertEquals("mcdm", savedRecord().getString("client_id"));

        bridge.saveFcmTokenToServer("user-1", "no");
        // A second "no" for the same user must show no toast and send nothing: still one toast and
        // one record.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, server.records.size());

        // "yes" sends it again, to the same record
        JSONObject record = savedRecord();
        bridge.saveFcmTokenToServer("user-1", "yes");
        // The server puts a newly parsed JSONObject under the id on each save, so a changed
        // reference, not changed content, shows the second send arrived.
        await(() -> savedRecord() != record);
        // Still one record: the request carried the stored token_saved_id, which the server reuses
        // instead of making a new one.
        assertEquals(1, server.records.size());
    }

    @Test
    public void updateUserIdToFcmTokenMovesTheRecordToTheNewUser() throws Exception {
        WebAppInterface bridge = saveTokenFor("user-1");

        bridge.updateUserIdToFcmToken("user-2");

        assertEquals("Updating User Id To FCM Token", ShadowToast.getTextOfLatestToast());
        // The new user id is stored only after the server answers, so this waits for it before
        // reading the record.
        await(() -> "user-2".equals(tokenManager.getServerUserId()));
        assertEquals("user-2", savedRecord().getString("user_id"));
        // The update changes user_id on the existing record; no second record appears.
        assertEquals(1, server.records.size());
    }

    @Test
    public void newTokenIsSentForTheSameRecord() throws Exception {
        saveTokenFor("user-1");
        String tokenSavedId = tokenManager.getTokenSavedId();

        // create() runs the service's onCreate; onNewToken is then called directly, as FCM would
        // on a refresh.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("refreshed-token");

        // optString keeps the poll from throwing while the record has no token field.
        await(() -> "refreshed-token".equals(server.records.get(tokenSavedId).optString("token")));
        assertEquals("user-1", server.records.get(tokenSavedId).getString("user_id"));
        assertEquals(1, server.records.size());
    }

    private Worker.Result doWork(String workType, String token, String userId) {
        Data inputData = new Data.Builder()
                .putString("work_type", workType)
                .putString("fcm_token", token)
                .putString("user_id", userId)
                .build();
        // Runs the worker on the test thread with no WorkManager; assertEquals on a Result falls
        // back to identity, which holds because retry(), failure() and success() each return one
        // shared constant.
        return new TokenSenderWorker(RuntimeEnvironment.getApplication(), new WorkerParameters(inputData)).doWork();
    }

    @Test
    public void workerRules() throws Exception {
        // A missing token ends in failure, not a retry.
        assertEquals(Worker.Result.failure(), doWork("sendTokenToServer", null, "user-1"));
        // An unknown work_type is retried rather than failed.
        assertEquals(Worker.Result.retry(), doWork("unknown", "token", "user-1"));

        // With no token_saved_id yet, nothing is sent to update
        assertEquals(Worker.Result.retry(), doWork("updateUserId", "token", "user-1"));
        // The worker found no stored id and sent nothing, so the server holds no record.
        assertEquals(0, server.records.size());

        // A token_saved_id the server doesn't know: not 2xx
        tokenManager.saveTokenSavedId("404");
        // The server answers 404 for an id it does not know, and the worker retries.
        assertEquals(Worker.Result.retry(), doWork("updateUserId", "token", "user-3"));

        // A URL list without the key
        HttpServer emptyList = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        emptyList.createContext("/urls", exchange -> {
            // The length 2 is the byte count of the body "{}".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        emptyList.start();
        UrlUtils.urlListUrl = "http://localhost:" + emptyList.getAddress().getPort() + "/urls";
        assertEquals(Worker.Result.retry(), doWork("sendTokenToServer", "token", "user-1"));

        // A server that doesn't answer
        emptyList.stop(0);
        // With the list server stopped, the connection fails with an IOException, which UrlUtils
        // passes to onFailure; the worker retries.
        assertEquals(Worker.Result.retry(), doWork("sendTokenToServer", "token", "user-1"));
    }
}
