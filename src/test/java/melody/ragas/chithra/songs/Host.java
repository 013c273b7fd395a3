package melody.ragas.chithra.songs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Acts as the system for the tests: runs the services the app starts, delivers local broadcasts
 * and records the ones the tests listen for.
 */
class Host extends BroadcastReceiver {
    final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();

    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    /**
     * LocalBroadcastManager outlives a test, so what registered in it unregisters after it.
     */
    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<Intent> received(String action) {
        idle();
        List<Intent> result = new ArrayList<Intent>();
        for (Intent intent : received) if (intent.getAction().equals(action)) result.add(intent);
        return result;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the next service the app started with the intent it was started with, as the host's
     * worker thread would, and delivers what it broadcast.
     */
    Intent runNextStartedService() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends IntentService> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        idle();
        return intent;
    }

    void runStartedServices() throws ClassNotFoundException {
        while (shadowOf(app).peekNextStartedService() != null) runNextStartedService();
    }

    /**
     * Waits for work on other threads, such as a FileDeleteTask, delivering main thread messages.
     */
    void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }
}
