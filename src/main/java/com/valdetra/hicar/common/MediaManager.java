/*
 * Audio-focus listener whose focus callback ignores every change, paired with an inner broadcast
 * receiver that takes the key event from a media-button intent and, only on key release, calls
 * back into the MediaManager stored in its field.
 */
package com.valdetra.hicar.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.SparseArray;
import android.view.KeyEvent;

import kotlin.jvm.internal.Intrinsics;

public final class MediaManager implements AudioManager.OnAudioFocusChangeListener {

    public final SparseArray<Object> getSparseArray() {
        throw null;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    public final class MediaButtonReceiver extends BroadcastReceiver {
        /**
         * Has to be assigned before a key-up broadcast arrives, because onReceive uses it without
         * a null check.
         */
        public MediaManager mediaManager;

        @Override
        public void onReceive(Context context, Intent intent) {
            Intrinsics.checkNotNullParameter(intent, "intent");
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // react on key release only
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                mediaManager.getSparseArray();
                throw null;
            }
        }
    }
}
