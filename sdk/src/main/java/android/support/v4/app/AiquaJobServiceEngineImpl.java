/*
 * Connects the platform job engine to JobIntentService's work loop on API 26 and later. onStartJob
 * stores the job parameters and starts the service's processor, dequeueWork takes work items from
 * those parameters, and each WorkItem completes itself against them. The params field is shared
 * with onStopJob, which clears it, so later dequeues return null and later completions are
 * skipped.
 */
package android.support.v4.app;

import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.annotation.RestrictTo;

import com.syleza.sdk.SdkUtils;

/**
 * JobIntentService's own engine for API 26+, except that completing a work item swallows the
 * SecurityException and IllegalArgumentException the platform throws for work it has already
 * dropped, so the service does not crash.
 */
@RequiresApi(Build.VERSION_CODES.O)
@RestrictTo({RestrictTo.Scope.LIBRARY})
public class AiquaJobServiceEngineImpl extends JobServiceEngine implements JobIntentService.CompatJobEngine {
    private final String logTag = "AiquaJobServiceEngineImpl";
    private final JobIntentService service;
    // Guards params for dequeueWork, complete and the clearing in onStopJob.
    private final Object lock = new Object();
    private JobParameters params;

    public AiquaJobServiceEngineImpl(JobIntentService service) {
        super(service);
        this.service = service;
    }

    @Override
    public IBinder compatGetBinder() {
        return getBinder();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        this.params = params;
        service.ensureProcessorRunningLocked(false);
        // Returning true tells the platform that the job keeps running after this call while the
        // processor drains the work.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The service's answer is passed on as the platform's reschedule flag.
        boolean result = service.doStopCurrentWork();
        synchronized (lock) {
            this.params = null;
        }
        return result;
    }

    @Override
    public JobIntentService.GenericWorkItem dequeueWork() {
        JobWorkItem work;
        synchronized (lock) {
            if (params == null) {
                return null;
            }
            work = params.dequeueWork();
        }
        if (work == null) {
            return null;
        }
        // Without the service's class loader, Parcelable extras of the app's own classes could not
        // be unpacked.
        work.getIntent().setExtrasClassLoader(service.getClassLoader());
        return new WorkItem(work);
    }

    private final class WorkItem implements JobIntentService.GenericWorkItem {
        private final JobWorkItem work;

        WorkItem(JobWorkItem work) {
            this.work = work;
        }

        @Override
        public Intent getIntent() {
            return work.getIntent();
        }

        @Override
        public void complete() {
            synchronized (lock) {
                // Once onStopJob has run, the parameters are gone and the item is left
                // uncompleted.
                if (params == null) {
                    return;
                }
                try {
                    params.completeWork(work);
                } catch (SecurityException | IllegalArgumentException e) {
                    SdkUtils.logException(e, logTag, "complete work exception");
                }
            }
        }
    }
}
