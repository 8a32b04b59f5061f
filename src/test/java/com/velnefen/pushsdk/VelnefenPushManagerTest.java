/*
 * Checks each VelnefenPushManager job end to end under Robolectric: requests go through
 * AndroidHost.call, which runs them on a background thread while the test thread runs PushService
 * and delivers its reply broadcasts. setUp gives each test a fresh manager singleton and declares
 * Messages as the app's message service, whose onMessage appends "code:content" to the shared
 * list. pushMessage has PushService push to app1 and delivers at once, so assertions right after
 * it see onMessage's effect and the returned id, -1 when the service held the message back.
 */
package com.velnefen.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.velnefen.pushsdk.util.Constants;
import com.velnefen.pushsdk.util.PushUtils;
import com.velnefen.pushservice.service.PushService;

import host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** Each job through VelnefenPushManager as an app calls it, with the push service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VelnefenPushManagerTest {
    /**
     * Static because AndroidHost builds a new Messages instance for each work item, so an instance
     * field would not survive to the assertion.
     */
    static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static class Messages extends VelnefenPushBaseIntentService {
        @Override
        protected void onMessage(Context context, int code, String content) {
            messages.add(code + ":" + content);
        }
    }

    private Application app;
    private VelnefenPushManager push;

    @Before
    public void setUp() throws Exception {
        messages.clear();
        app = AndroidHost.boot();
        AndroidHost.declareMessageService(app, Messages.class);
        push = VelnefenPushManager.getInstance(app);
    }

    private static <T> T call(Callable<T> call) throws Exception {
        return AndroidHost.call(call);
    }

    private long pushMessage(int code, String content) throws Exception {
        long id = PushService.push(app, app.getPackageName(), "app1", code, content);
        AndroidHost.deliver();
        return id;
    }

    /**
     * Runs the call off the main thread and asserts it fails with PushException, returning it for
     * code checks.
     */
    private static PushException refused(Callable<?> call) {
        return assertThrows(PushException.class, () -> call(call));
    }

    @Test
    public void registerGivesAnAppTheSameRegidAgain() throws Exception {
        // The regid is a name-based UUID of device id, package and app id, so app1 gets it again
        // with a user added and app2 gets another.
        String regid = call(() -> push.register("app1", "key1"));
        assertNotNull(regid);
        assertEquals(regid, call(() -> push.register("app1", "key1", "alice")));
        assertNotEquals(regid, call(() -> push.register("app2", "key2")));
        assertEquals("running", call(() -> push.getAppState("app1")));
    }

    @Test
    public void replyFromASenderWithoutThePushServicePermissionIsIgnored() throws Exception {
        // register waits on its own thread with nothing delivering; once its request is queued,
        // this app broadcasts a forged reply without PERMISSION_SEND and idles the main looper so
        // it arrives first.
        FutureTask<String> register = new FutureTask<>(() -> push.register("app1", "key1"));
        new Thread(register).start();
        while (null == shadowOf(app).peekNextStartedService()) {
            Thread.sleep(2);
        }
        shadowOf(app).denyPermissions(Constants.PERMISSION_SEND);
        app.sendBroadcast(new Intent(Constants.ACTION_RECEIVE_PUSH_COMMAND).addCategory(app.getPackageName())
                .putExtra(Constants.EXTRA_VALUE_COMMAND, Constants.EXTRA_VALUE_REGISTER)
                .putExtra(Constants.EXTRA_VALUE_RESULT, 0).putExtra(Constants.EXTRA_VALUE_REGID, "forged"));
        shadowOf(Looper.getMainLooper()).idle();
        // Granting back before call lets the real reply through when call's deliver loop runs the
        // queued request; register must return that regid, not the forged one.
        shadowOf(app).grantPermissions(Constants.PERMISSION_SEND);
        assertNotEquals("forged", call(register::get));
    }

    @Test
    public void unRegisterDropsOneAppOrAllOfThem() throws Exception {
        call(() -> push.register("app1", "key1"));
        call(() -> push.register("app2", "key2"));
        // unRegister(app1, key1) removes only keys ending in :app1, while unRegister() sends the
        // all-apps marker and clears every app's keys.
        assertTrue(call(() -> push.unRegister("app1", "key1")));
        assertEquals("unregistered", call(() -> push.getAppState("app1")));
        assertEquals("running", call(() -> push.getAppState("app2")));
        assertTrue(call(() -> push.unRegister()));
        assertEquals("unregistered", call(() -> push.getAppState("app2")));
    }

    @Test
    public void bindUserAndUnbindUserAreAnswered() throws Exception {
        assertTrue(call(() -> push.bindUser("alice")));
        assertTrue(call(() -> push.unbindUser()));
    }

    @Test
    public void subscribedTopicsAreQueriedAndUnsubscribed() throws Exception {
        call(() -> push.register("app1", "key1"));
        assertTrue(call(() -> push.subscribe("app1", "news")));
        assertTrue(call(() -> push.subscribe("app1", "sports")));
        // PushService sorts topics before joining, so the order is fixed whatever the subscription
        // order.
        assertEquals("news,sports", call(() -> push.querySubscribe("app1")));
        assertTrue(call(() -> push.unsubscribe("app1", "news")));
        assertEquals("sports", call(() -> push.querySubscribe("app1")));
    }

    @Test
    public void pauseHoldsMessagesUntilResume() throws Exception {
        call(() -> push.register("app1", "key1"));
        assertTrue(call(() -> push.pause("app1")));
        assertEquals("paused", call(() -> push.getAppState("app1")));
        // The held message is not broadcast and resume does not resend it; only the later push
        // gets an id.
        assertEquals(-1, pushMessage(1, "held"));
        assertTrue(call(() -> push.resume("app1")));
        assertEquals("running", call(() -> push.getAppState("app1")));
        assertTrue(pushMessage(1, "sent") > 0);
    }

    @Test
    public void getDeviceIdAnswersTheIdTheServiceKeeps() throws Exception {
        String id = call(() -> push.getDeviceId());
        assertNotNull(id);
        // PushService keeps its first random id in preferences, so a second request answers the
        // same one.
        assertEquals(id, call(() -> push.getDeviceId()));
    }

    @Test
    public void setTimePushKeepsMessagesOutsideTheWindow() throws Exception {
        call(() -> push.register("app1", "key1"));
        // At 23:40 this gives 1, a window 1:00 to 1:30 that cannot hold the current minute, so
        // "night" is held back.
        int later = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
        call(() -> { push.setTimePush(later, 0, later, 30); return null; });
        assertEquals(-1, pushMessage(1, "night"));
        call(() -> { push.setTimePush(0, 0, 23, 59); return null; });
        assertTrue(pushMessage(1, "day") > 0);
    }

    @Test
    public void pushedMessageReachesOnMessageAndIsAcknowledged() throws Exception {
        call(() -> push.register("app1", "key1"));
        long id = pushMessage(7, "hello");
        // One entry shows onMessage ran once during pushMessage's deliver; the id in the counted
        // set shows the app acknowledged it.
        assertEquals(Collections.singletonList("7:hello"), messages);
        assertTrue(PushService.recorded(app, app.getPackageName(), "counted").contains(String.valueOf(id)));
    }

    @Test
    public void clickNotificationReachesTheService() throws Exception {
        // A click needs no registration and gets no reply broadcast; the service only records the
        // id.
        call(() -> { push.clickNotification(42); return null; });
        assertTrue(PushService.recorded(app, app.getPackageName(), "clicked").contains("42"));
    }

    @Test
    public void getPushStatusReadsTheServiceState() throws Exception {
        call(() -> push.register("app1", "key1"));
        // Registering creates PushService, which marks itself started, so the status provider
        // reports connected.
        assertEquals(PushUtils.STATE_CONNECTED, PushUtils.getPushStatus(app));
    }

    @Test
    public void requestsAreRefusedOnTheMainThreadOrWithoutThePushService() throws Exception {
        // Called directly on the test thread, which is Robolectric's main looper thread, so the
        // main-thread check fires first.
        PushException mainThread = assertThrows(PushException.class, () -> push.register("app1", "key1"));
        assertEquals(PushException.CODE_MAIN_THREAD, mainThread.getCode());
        shadowOf(app.getPackageManager()).deletePackage(Constants.PUSH_PKG);
        assertEquals(PushException.CODE_SERVER_NOTEXIT, refused(() -> push.getDeviceId()).getCode());
    }

    @Test
    public void errorAnswerArrivesAsPushException() {
        // app9 was never registered, so PushService rejects the subscribe and its error text
        // arrives in the exception message.
        PushException e = refused(() -> push.subscribe("app9", "news"));
        assertEquals(PushException.CODE_ILLEGAL_ARGUMENT, e.getCode());
        assertTrue(e.getMessage().contains("app9 is not registered"));
    }

    @Test
    public void bindUserWithoutUidSendsNothing() {
        PushException e = assertThrows(PushException.class, () -> push.bindUser(""));
        assertEquals(PushException.CODE_NULL_POINTER, e.getCode());
        // No started service means the empty uid was rejected before any request intent went out.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void getInstanceFailsWithoutThePermissionInTheManifest() throws Exception {
        // A second boot clears the manager made in setUp, so getInstance runs its manifest check
        // again against the reinstalled package that requests no permissions.
        AndroidHost.boot();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        info.requestedPermissions = new String[0];
        shadowOf(app.getPackageManager()).installPackage(info);
        assertThrows(SecurityException.class, () -> VelnefenPushManager.getInstance(app));
    }

    @Test
    public void unansweredRequestTimesOut() throws Exception {
        PushException[] thrown = new PushException[1];
        // Nothing calls deliver here, so the request service never runs and no reply comes; join
        // waits out the SDK's timeout.
        Thread caller = new Thread(() -> {
            try {
                push.getAppState("app1");
            } catch (PushException e) {
                thrown[0] = e;
            }
        });
        caller.start();
        caller.join();
        assertEquals(PushException.CODE_TIME_OUT, thrown[0].getCode());
    }
}
