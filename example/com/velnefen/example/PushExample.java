/*
 * Walks one app through every VelnefenPushManager request in order, printing each call with its
 * answer or PushException, while PushService serves the requests under Robolectric. Each request
 * goes through show, which hands it to AndroidHost.call so it runs off the main thread while the
 * test thread runs the service and delivers its replies. Messages enter through pushMessage, which
 * has PushService push to the app id "demo" and delivers the broadcast at once. The order matters:
 * pause, the time window and the unregister calls each change whether later pushes and state
 * queries succeed.
 */
package com.velnefen.example;

import android.app.Application;
import android.content.Context;

import com.velnefen.pushsdk.PushException;
import com.velnefen.pushsdk.VelnefenPushBaseIntentService;
import com.velnefen.pushsdk.VelnefenPushManager;
import com.velnefen.pushsdk.util.PushUtils;
import com.velnefen.pushservice.service.PushService;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.concurrent.Callable;

/**
 * The README's example: an app that makes every VelnefenPushManager call, against the push service
 * stand-in in stubs/, with Robolectric as Android. Run it with: mvn -q test -Dtest=PushExample
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    /** The app's own message service: prints what each pushed message carries. */
    public static class ExampleMessageService extends VelnefenPushBaseIntentService {
        @Override
        protected void onMessage(Context context, int code, String content) {
            System.out.println("  onMessage(code=" + code + ", content=" + content + ")");
        }
    }

    @Test
    public void run() throws Exception {
        // boot clears the manager singleton, so the getInstance below builds a fresh one; the
        // message service must be declared before any push, or the receiver finds no service and
        // drops the message.
        Application app = AndroidHost.boot();
        AndroidHost.declareMessageService(app, ExampleMessageService.class);
        VelnefenPushManager push = VelnefenPushManager.getInstance(app);
        System.out.println("getInstance -> SDK version " + VelnefenPushManager.getSdkVersion());

        // Registering the same app id again gives the same regid, since PushService derives it
        // from device id, package and app id; the third argument also stores a user.
        show("register(demo, demo-key)", () -> push.register("demo", "demo-key"));
        show("register(demo, demo-key, alice)", () -> push.register("demo", "demo-key", "alice"));
        show("bindUser(bob)", () -> push.bindUser("bob"));
        show("unbindUser()", () -> push.unbindUser());
        // An empty uid is refused with a PushException before any request is sent, so this prints
        // the exception rather than an answer.
        show("bindUser(\"\")", () -> push.bindUser(""));
        show("subscribe(demo, news)", () -> push.subscribe("demo", "news"));
        show("subscribe(demo, sports)", () -> push.subscribe("demo", "sports"));
        show("querySubscribe(demo)", () -> push.querySubscribe("demo"));
        show("unsubscribe(demo, news)", () -> push.unsubscribe("demo", "news"));
        show("querySubscribe(demo)", () -> push.querySubscribe("demo"));
        // While paused, getAppState answers paused and the push below returns -1, because
        // PushService.push skips paused apps.
        show("pause(demo)", () -> push.pause("demo"));
        show("getAppState(demo)", () -> push.getAppState("demo"));
        System.out.println("service pushes a message -> id " + pushMessage(app, "while paused"));
        show("resume(demo)", () -> push.resume("demo"));
        show("getAppState(demo)", () -> push.getAppState("demo"));
        show("getDeviceId()", () -> push.getDeviceId());

        // Two hours ahead with wrap past midnight: at 22:15 this gives 0, and the window 0:00 to
        // 0:30 cannot hold the current minute, so the next push returns -1.
        int later = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
        show("setTimePush(" + later + ", 0, " + later + ", 30)", () -> {
            push.setTimePush(later, 0, later, 30);
            return "window set";
        });
        System.out.println("service pushes a message -> id " + pushMessage(app, "outside the window"));
        // 0:00 to 23:59 covers every minute of the day, so the following push is delivered and
        // gets an id.
        show("setTimePush(0, 0, 23, 59)", () -> {
            push.setTimePush(0, 0, 23, 59);
            return "window set";
        });
        long id = pushMessage(app, "hello from the push service");
        System.out.println("service pushed message id " + id + ", acknowledged by the app: "
                + PushService.recorded(app, app.getPackageName(), "counted"));
        show("clickNotification(" + id + ")", () -> {
            push.clickNotification(id);
            return "sent";
        });
        System.out.println("clicks the service recorded: " + PushService.recorded(app, app.getPackageName(), "clicked"));
        // Reads the status provider, which reports connected once an earlier request has created
        // PushService.
        System.out.println("PushUtils.getPushStatus -> " + PushUtils.getPushStatus(app));

        show("register(other, other-key)", () -> push.register("other", "other-key"));
        // Unregistering demo drops only its keys, so other stays running until the no-argument
        // unRegister clears every app of this package.
        show("unRegister(demo, demo-key)", () -> push.unRegister("demo", "demo-key"));
        show("getAppState(demo)", () -> push.getAppState("demo"));
        show("getAppState(other)", () -> push.getAppState("other"));
        show("unRegister()", () -> push.unRegister());
        show("getAppState(other)", () -> push.getAppState("other"));
    }

    /** The push service stand-in pushes a message to the app "demo"; -1 when it isn't delivered. */
    private static long pushMessage(Application app, String content) throws Exception {
        // deliver runs the broadcast through the receiver and the message service, so onMessage
        // has printed before the id returns.
        long id = PushService.push(app, app.getPackageName(), "demo", 1, content);
        AndroidHost.deliver();
        return id;
    }

    /**
     * Only PushException is caught and printed; any other exception ends the run as a failure.
     */
    private static void show(String call, Callable<?> request) throws Exception {
        try {
            System.out.println(call + " -> " + AndroidHost.call(request));
        } catch (PushException e) {
            System.out.println(call + " -> PushException " + e.getCode() + ": " + e.getMessage());
        }
    }
}
