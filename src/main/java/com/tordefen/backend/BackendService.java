/*
 * Started service that, on its first start command, creates a scheduled pool running a task
 * immediately and then every 12 hours. Removing the app's task makes it stop itself, and
 * destruction stops BackendManager and then the pool.
 */
package com.tordefen.backend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.tordefen.backend.models.BackendManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BackendService extends Service {
    private ScheduledExecutorService scheduleTaskExecutor;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startId is 1 only for the first start since the service was created, so repeated starts
        // do not create extra pools.
        if(startId == 1) {
            scheduleTaskExecutor = Executors.newScheduledThreadPool(5);

            scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                }
            }, 0, 12, TimeUnit.HOURS);
        }

        // START_NOT_STICKY: after being killed the service is not recreated until it is started
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("BackendService1", "on task removed");
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.d("BackendService1", "on destroy");
        BackendManager.getInstance().stop();
        // shutdownNow interrupts a running task and drops all future scheduled runs.
        scheduleTaskExecutor.shutdownNow();
        super.onDestroy();
    }
}
