/*
 * Shows a modal message with one OK button, styled with the platform Theme_Dialog through a
 * ContextThemeWrapper.
 */
package com.calletor.camera.jkpmirrorcamera.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

public class DialogUtil {

    public static void showMessage(Context context, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Dialog));

        // set dialog message
        alertDialogBuilder.setMessage(message);

        // With a null listener the button still closes the dialog, because AlertDialog dismisses
        // itself on any button press.
        alertDialogBuilder.setNeutralButton("OK", null);
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }
}
