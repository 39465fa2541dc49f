package com.ixvavel.gapp.app;

import android.content.Context;

import com.ixvavel.gapp.concurrent.BackgroundExecutor;
import com.ixvavel.gapp.services.PlayerManager;

import java.util.concurrent.TimeUnit;

/**
 * The module's shared state: the application context (set by LaneActivity on start), whether a
 * reader screen is started/resumed, the audio player and the shared background executor.
 */
public class AppContainer {

    private static final AppContainer instance = new AppContainer();

    private Context context;
    private boolean started;
    private boolean resumed;
    private Services services;

    public static AppContainer getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isResumed() {
        return resumed;
    }

    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    public PlayerManager getPlayer() {
        return PlayerManager.getInstance(context);
    }

    public synchronized Services getServices() {
        if (services == null || services.getExecutor().isShutdown()) {
            services = new Services();
        }
        return services;
    }

    /** Background work shared by the module's screens. */
    public static class Services {
        private final BackgroundExecutor executor = new BackgroundExecutor(2, 2, 1L, TimeUnit.SECONDS);

        public BackgroundExecutor getExecutor() {
            return executor;
        }
    }
}
