/*
 * Used as a scheduled job that restarts the app's network service. Each callback reads a
 * checkService flag, from the application object when it is a CSTBApplication or else from the
 * IS_CHECK_SERVICE preference, defaulting to true, and if set asks NetClient to start the service
 * with a tag naming the callback.
 */
package com.box.satrizon.netservice;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.device.NetClient;
import com.box.satrizon.widget.CSTBApplication;

@SuppressLint("NewApi")
public class JobPollingService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // Same lookup in all three callbacks: the in-memory flag wins, and the stored preference
        // is used only outside CSTBApplication.
        boolean checkService;
        Application application = getApplication();
        if (application instanceof CSTBApplication) {
            checkService = ((CSTBApplication) application).checkService;
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            checkService = pref.getBoolean("IS_CHECK_SERVICE", true);
        }

        if(checkService) {
            NetClient.startServiceFromPackage(getApplicationContext(), "jobOnStartJob", "");
        }

        // False tells JobScheduler the job's work is already finished, so nothing keeps running
        // for it.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        boolean checkService;
        Application application = getApplication();
        if (application instanceof CSTBApplication) {
            checkService = ((CSTBApplication) application).checkService;
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            checkService = pref.getBoolean("IS_CHECK_SERVICE", true);
        }

        if(checkService) {
            NetClient.startServiceFromPackage(getApplicationContext(), "jobOnStopJob", "");
        }

        // False asks JobScheduler not to reschedule this stopped job.
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        boolean checkService;
        Application application = getApplication();
        if (application instanceof CSTBApplication) {
            checkService = ((CSTBApplication) application).checkService;
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            checkService = pref.getBoolean("IS_CHECK_SERVICE", true);
        }

        if (checkService) {
            NetClient.startServiceFromPackage(getApplicationContext(), "jobOnTaskRemoved", "");
        }
    }
}
