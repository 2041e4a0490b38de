/*
 * Opens the system audio picker for a result; when no activity can handle the pick intent, it
 * offers to open a store page for a music app instead. Both entry points build the same
 * ACTION_PICK intent over external audio media, so the picked item comes back to the caller's
 * result handler under the given request code.
 */
package ru.bralelix.rtuclient.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.common.RtuLog;

/**
 * This class aims to invoke media selector to retrieve a music.
 * <br/> If no selector is available, the user is asked to install Google Music.
 */
public class MusicSelector {

    public static void startActivityForResult(Activity activity, int requestCode) {
        try {
            activity.startActivityForResult(getIntent(), requestCode);
        } catch (ActivityNotFoundException e) {
            // Reached only when no installed app handles the pick intent.
            showGoogleMusicInstallDialog(activity);
        }
    }

    public static void startActivityForResult(Fragment fragment, int requestCode) {
        try {
            fragment.startActivityForResult(getIntent(), requestCode);
        } catch (ActivityNotFoundException e) {
            // The dialog is built on the fragment's host activity, because a fragment is not a
            // Context.
            showGoogleMusicInstallDialog(fragment.getActivity());
        }
    }

    private static Intent getIntent() {
        // Picks from audio on shared external storage; the chosen item comes back as a content URI
        // in the result intent.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        return intent;
    }

    private static void showGoogleMusicInstallDialog(final Activity activity) {
        // OK opens the store page and then dismisses the dialog; Cancel only dismisses it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(R.string.google_music_install_request);
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                (dialog, id) -> {
                    openGooglePlayWithGoogleMusic(activity);
                    dialog.dismiss();
                });
        alertDialogBuilder
                .setNegativeButton(android.R.string.cancel,
                        (dialog, id) -> dialog.dismiss());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private static void openGooglePlayWithGoogleMusic(Activity activity) {
        RtuLog.d("startActivity(): musicSelector: intent with package com.google.android.music");
        // The market scheme resolves only when a store app is installed; otherwise the exception
        // is caught and logged, and nothing visible happens.
        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.google.android.music"));
        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            RtuLog.d("startActivity(): musicSelector: no app handles market links");
        }
    }
}
