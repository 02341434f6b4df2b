// Stand-in for Google Play services' com.google.android.gms.gcm.GcmTaskService (play-services-gcm is not
// served; there is no scheduler here). Started with an intent carrying EXTRA_TAG and EXTRA_EXTRAS, it runs
// onRunTask with them on a worker thread, as the scheduler would, keeps the result (getLastResult) and
// stops itself.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public static final String EXTRA_TAG = "tag";
    public static final String EXTRA_EXTRAS = "extras";

    private volatile Integer lastResult;

    public abstract int onRunTask(TaskParams taskParams);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || intent.getStringExtra(EXTRA_TAG) == null) {
            throw new IllegalArgumentException("A task needs a tag (EXTRA_TAG)");
        }
        final TaskParams params = new TaskParams(intent.getStringExtra(EXTRA_TAG), intent.getBundleExtra(EXTRA_EXTRAS));
        new Thread(new Runnable() {
            @Override
            public void run() {
                lastResult = onRunTask(params);
                stopSelf(startId);
            }
        }, "GcmTaskService").start();
        return START_NOT_STICKY;
    }

    /** The result of the last task run, or null while none has finished. */
    public Integer getLastResult() {
        return lastResult;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
