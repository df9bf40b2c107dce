/*
 * Runnable that opens HomeActivity from the given AddPlaylistActivity and then finishes it; it
 * backs the Go To Home button.
 */
package dev.velsalio.lumawiptv.activities;

import android.content.Intent;

class GoHomeRunnable implements Runnable {
    final AddPlaylistActivity activity;

    GoHomeRunnable(AddPlaylistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.startActivity(new Intent(this.activity, HomeActivity.class));
        this.activity.finish();
    }
}
