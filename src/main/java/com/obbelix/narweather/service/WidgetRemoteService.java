/*
 * Keeps WidgetUpdateService2 going: every start command starts and binds it, and when the binding
 * drops, the connection starts and binds it again. START_STICKY asks the system to recreate this
 * service after it is killed, and its own binder answers getProcessName with a fixed name.
 */
package com.obbelix.narweather.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * The partner of WidgetUpdateService2 in the remote process. Each keeps the other bound, and
 * starts and binds it again when the connection drops.
 */
public class WidgetRemoteService extends Service {
    private RemoteServiceInter remoteServiceInter;
    private MyServiceConnection mConnection;

    @Override
    public void onCreate() {
        super.onCreate();
        remoteServiceInter = new RemoteServiceInter();
        if (mConnection == null) {
            mConnection = new MyServiceConnection();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return remoteServiceInter;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startService(new Intent(this, WidgetUpdateService2.class));
        // BIND_IMPORTANT lets the partner share this client's foreground importance.
        bindService(new Intent(this, WidgetUpdateService2.class), mConnection, Context.BIND_IMPORTANT);
        return START_STICKY;
    }

    /**
     * The binder returned from onBind, built on the Stub of the AIDL interface IMyAidlInterface.
     */
    class RemoteServiceInter extends IMyAidlInterface.Stub {
        @Override
        public String getProcessName() throws RemoteException {
            return "RemoteProcess";
        }
    }

    private class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("WidgetRemoteService", "onServiceConnected: " + name);
        }

        /**
         * Called when the partner's process is gone; starting and binding it again brings it back.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            startService(new Intent(WidgetRemoteService.this, WidgetUpdateService2.class));
            bindService(new Intent(WidgetRemoteService.this, WidgetUpdateService2.class), mConnection, Context.BIND_IMPORTANT);
        }
    }
}
