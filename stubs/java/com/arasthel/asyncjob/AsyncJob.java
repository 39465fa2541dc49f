package com.arasthel.asyncjob;

// Stand-in for AsyncJob (com.arasthel:asyncjob-library, not served by any registry), written from the
// project's calls: a job runs its action on a background thread (or on the executor it was given),
// then hands the result to its result action on the main thread.

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class AsyncJob<JobResult> {

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private AsyncAction<JobResult> actionInBackground;
    private AsyncResultAction<JobResult> actionOnResult;
    private ExecutorService executorService;
    private Thread thread;
    private Future<?> future;

    /** Runs the job on a new background thread. */
    public static void doInBackground(final OnBackgroundJob onBackgroundJob) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onBackgroundJob.doOnBackground();
            }
        }).start();
    }

    public void start() {
        final AsyncAction<JobResult> action = actionInBackground;
        final AsyncResultAction<JobResult> onResult = actionOnResult;
        Runnable job = new Runnable() {
            @Override
            public void run() {
                final JobResult result = action != null ? action.doAsync() : null;
                if (onResult != null && !Thread.currentThread().isInterrupted()) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onResult.onResult(result);
                        }
                    });
                }
            }
        };
        if (executorService != null) {
            future = executorService.submit(job);
        } else {
            thread = new Thread(job);
            thread.start();
        }
    }

    public void cancel() {
        if (future != null) {
            future.cancel(true);
            future = null;
        }
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    public void setActionInBackground(AsyncAction<JobResult> actionInBackground) {
        this.actionInBackground = actionInBackground;
    }

    public void setActionOnResult(AsyncResultAction<JobResult> actionOnResult) {
        this.actionOnResult = actionOnResult;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public interface AsyncAction<ActionResult> {
        ActionResult doAsync();
    }

    public interface AsyncResultAction<ActionResult> {
        void onResult(ActionResult result);
    }

    public interface OnBackgroundJob {
        void doOnBackground();
    }

    public static class AsyncJobBuilder<JobResult> {

        private AsyncAction<JobResult> actionInBackground;
        private AsyncResultAction<JobResult> actionOnResult;
        private ExecutorService executorService;

        public AsyncJobBuilder<JobResult> doInBackground(AsyncAction<JobResult> actionInBackground) {
            this.actionInBackground = actionInBackground;
            return this;
        }

        public AsyncJobBuilder<JobResult> doWhenFinished(AsyncResultAction<JobResult> actionOnResult) {
            this.actionOnResult = actionOnResult;
            return this;
        }

        public AsyncJobBuilder<JobResult> withExecutor(ExecutorService executorService) {
            this.executorService = executorService;
            return this;
        }

        public AsyncJob<JobResult> create() {
            AsyncJob<JobResult> job = new AsyncJob<JobResult>();
            job.setActionInBackground(actionInBackground);
            job.setActionOnResult(actionOnResult);
            job.setExecutorService(executorService);
            return job;
        }
    }
}
