/*
 * attach must come before onExitRequested, since that call writes to the attached activity.
 */
package com.calletor.camera.jkpmirrorcamera.controller;

import com.calletor.camera.jkpmirrorcamera.activity.MainActivity;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it shows no ads. Back leaves the app
 * only when onExitRequested allows it, so that call always allows it.
 */
public class AdController {
    MainActivity activity;

    public void attach(MainActivity activity) {
        this.activity = activity;
    }

    public void init() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void showInterstitialOnTimer() {
    }

    public void onExitRequested() {
        activity.exitAllowed = true;
    }
}
