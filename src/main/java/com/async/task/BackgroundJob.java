/*
 * Runs a supplied task on AsyncTask's thread pool and passes its result to an optional callback in
 * onPostExecute. A job is filled either through its setters or through BackgroundJobBuilder, which
 * wraps one job and returns it from build. setTask must come before start, because the background
 * step calls the stored task.
 */
package com.async.task;

import android.os.AsyncTask;

/**
 * Runs one task off the main thread and hands its result to a callback on the main thread.
 */
public class BackgroundJob<T> {

    public interface BackgroundTask<T> {
        T doInBackground();
    }

    public interface ResultCallback<T> {
        void onResult(T result);
    }

    private BackgroundTask<T> task;
    private ResultCallback<T> callback;

    public void setTask(BackgroundTask<T> task) {
        this.task = task;
    }

    public void setCallback(ResultCallback<T> callback) {
        this.callback = callback;
    }

    public void start() {
        // Each start makes a new AsyncTask, so the same job can be started again.
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets several jobs run in parallel rather
        // than one after another.
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                return task.doInBackground();
            }

            @Override
            protected void onPostExecute(T result) {
                // Without a callback the result is dropped.
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static class BackgroundJobBuilder<T> {
        /**
         * The builder holds a single job, so every build returns that same instance, and setters
         * called after build still change it.
         */
        private final BackgroundJob<T> job = new BackgroundJob<T>();

        public BackgroundJobBuilder<T> setTask(BackgroundTask<T> task) {
            job.setTask(task);
            return this;
        }

        public BackgroundJobBuilder<T> setCallback(ResultCallback<T> callback) {
            job.setCallback(callback);
            return this;
        }

        public BackgroundJob<T> build() {
            return job;
        }
    }
}
