package com.ixvavel.gapp.m;

/**
 * Told the progress of a running job.
 */
public interface ProgressCallback<T> {
    void onProgress(T progress);
}
