/*
 * Drives Android's side under Robolectric for the example and tests. boot resets the manager
 * singleton by reflection and installs the push package, permission and status provider;
 * declareMessageService registers the app's message service for the push-message action. call runs
 * an SDK request on an "app" thread while the caller loops on deliver, which runs started
 * PushService intents, idles the main looper for broadcasts, and invokes onHandleWork on each work
 * item the recording JobScheduler shadow kept, until a pass finds nothing. Started services not
 * aimed at the push component are taken and discarded.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.velnefen.pushsdk.VelnefenPushManager;
import com.velnefen.pushsdk.util.Constants;
import com.velnefen.pushsdk.util.PushSystemUtils;
import com.velnefen.pushservice.provider.PushStatusProvider;
import com.velnefen.pushservice.service.PushService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Plays Android's part under Robolectric, for the example and the tests. Robolectric only records
 * the services an app starts and the work it gives JobScheduler: this runs them, with the push
 * service stand-in (stubs/com/velnefen/pushservice) installed as its own app, and delivers the
 * broadcasts they send.
 */
public final class AndroidHost {

    private AndroidHost() {
    }

    /**
     * A new app process (no push manager yet) on a device where the push service app is installed
     * and its status provider is there.
     */
    public static Application boot() throws ReflectiveOperationException {
        Field instance = VelnefenPushManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pushApp = new PackageInfo();
        pushApp.packageName = Constants.PUSH_PKG;
        shadowOf(app.getPackageManager()).installPackage(pushApp);
        // The push service app holds the permission its replies need; here it runs in the app's process.
        shadowOf(app).grantPermissions(Constants.PERMISSION_SEND);
        Robolectric.setupContentProvider(PushStatusProvider.class, PushStatusProvider.AUTHORITY);
        return app;
    }

    /** Declares the app's own message service, as its manifest would. */
    public static void declareMessageService(Application app, Class<? extends JobIntentService> service) {
        ComponentName component = new ComponentName(app, service);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(component);
        packageManager.addIntentFilterForService(component, new IntentFilter(Constants.ACTION_RECEIVE_PUSH_MESSAGE));
    }

    /**
     * Runs an SDK call on a background thread, as an app must, while this thread runs what it sets
     * going; then returns its result or throws what it threw.
     */
    public static <T> T call(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "app").start();
        while (!task.isDone()) {
            deliver();
            Thread.sleep(2);
        }
        deliver();
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Runs every started service and enqueued work, and delivers broadcasts, until none is left. */
    public static void deliver() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); busy = true) {
                if (PushSystemUtils.getPushComp().equals(intent.getComponent())) {
                    Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1).destroy();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Map.Entry<ComponentName, Intent> work : WorkRecordingJobScheduler.take()) {
                busy = true;
                Class<? extends Service> type = Class.forName(work.getKey().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = Robolectric.buildService(type).create();
                Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                onHandleWork.invoke(service.get(), work.getValue());
                service.destroy();
            }
        }
    }

    /** Robolectric's JobScheduler, which also keeps the work that it otherwise drops. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkRecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /** Each: the job's service and the work intent. */
        private static final List<Map.Entry<ComponentName, Intent>> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            synchronized (work) {
                work.add(new AbstractMap.SimpleEntry<>(job.getService(), item.getIntent()));
            }
            return super.enqueue(job, item);
        }

        static List<Map.Entry<ComponentName, Intent>> take() {
            synchronized (work) {
                List<Map.Entry<ComponentName, Intent>> taken = new ArrayList<>(work);
                work.clear();
                return taken;
            }
        }

        @Resetter
        public static void reset() {
            take();
        }
    }
}
