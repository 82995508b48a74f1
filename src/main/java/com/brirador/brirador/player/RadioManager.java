/*
 * Gives the app one shared handle that binds to RadioService and forwards playback calls to it.
 * The bound service is kept in a static field that onServiceConnected sets. The forwarding methods
 * dereference that field, so bind must have completed a connection before they are called.
 */
package com.brirador.brirador.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.greenrobot.eventbus.EventBus;

public class RadioManager {
    private static RadioService service;
    private static RadioManager instance;
    private Context context;
    private boolean serviceBound;

    private RadioManager(Context context) {
        this.context = context;
        this.serviceBound = false;
    }

    /**
     * Only the first call's context is kept; contexts passed on later calls are ignored.
     */
    public static RadioManager with(Context context) {
        if (instance == null)
            instance = new RadioManager(context);
        return instance;
    }

    public static RadioService getService() {
        return service;
    }

    public void playOrPause(String streamUrl) {
        service.playOrPause(streamUrl);
    }

    public boolean isPlaying() {
        return service.isPlaying();
    }

    public void bind() {
        Intent intent = new Intent(context, RadioService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // bindService connects asynchronously, so on the first bind service is still null and
        // nothing is posted. On later binds, the service from an earlier connection posts its
        // current status.
        if(service != null) {
            EventBus.getDefault().post(service.getStatus());
        }
    }

    public void stop() {
        service.stopSelf();
    }

    public long getDuration() {
        return service.getDuration();
    }

    public long getCurrentPosition() {
        return service.getCurrentPosition();
    }

    public int getProgress() {
        return service.getProgress();
    }

    public void setProgress(int progress) {
        service.setProgress(progress);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((RadioService.LocalBinder) binder).getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the static service field keeps its last reference.
            serviceBound = false;
        }
    };

    public void unbind() {
        context.unbindService(serviceConnection);
    }
}
