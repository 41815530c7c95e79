/*
 * Runs the periodic update as a JobService. onStartJob starts an AsyncTask that calls
 * WeatherSyncer with action updateall off the main thread. It returns true so the job stays active
 * until onPostExecute calls jobFinished.
 */
package com.uw.dmiweather;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Bundle;

public class WeatherUpdateJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        new UpdateJobTask(params).execute();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to retry a job that is stopped early.
        return true;
    }

    private class UpdateJobTask extends AsyncTask<Void, Void, Boolean> {
        JobParameters jobParameters;

        UpdateJobTask (JobParameters jobParameters){
            this.jobParameters = jobParameters;
        }

        protected Boolean runUpdate(Void... args) {
            Bundle bundle = new Bundle();
            bundle.putString("action", "updateall");
            bundle.putInt("synctype", 1);
            WeatherSyncer syncer = new WeatherSyncer();

            return syncer.runSync(getApplicationContext(), bundle);
        }

        protected void finishJob(Boolean result) {
            // A failed sync (false) asks for a reschedule; success ends the job without one.
            jobFinished(jobParameters, !result);
        }

        protected Boolean doInBackground(Void... args) { return runUpdate(args); }
        protected void onPostExecute(Boolean result) { finishJob(result); }
    }

}
