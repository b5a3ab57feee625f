/*
 * Singleton that plays prompt sounds: each beep method plays a bundled clip and pulses the device
 * beeper one, two or three times. The work runs on a private HandlerThread. init must be called
 * once with a Context before any beep method, because it creates the players, starts the thread
 * and builds the handler. beep, doubleBeep and tribleBeep each clear queued tasks first, so a new
 * request replaces a pending one instead of queuing behind it.
 */
package com.landicorp.android.unionpay.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;

import com.landicorp.android.eptapi.device.Beeper;
import com.landicorp.android.unionpay.R;

public class BeepSound {
    private static MediaPlayer beep;
    private static MediaPlayer longBeep;
    private static MediaPlayer doubleBeep;
    private static MediaPlayer tribleBeep;
    private static boolean isLongBeeping = false;
    private HandlerThread workThread;
    private Handler handler;

    private static BeepSound instance = new BeepSound();

    public static BeepSound getInstance() {
        return instance;
    }

    private BeepSound() {
        // The thread is only created here; init starts it, and a second init call would make
        // Thread.start throw IllegalThreadStateException.
        workThread = new HandlerThread("DeviceHelper", 1);
    }

    public void init(Context context) {
        beep = MediaPlayer.create(context, R.raw.beep);
        doubleBeep = MediaPlayer.create(context, R.raw.beep_d);
        tribleBeep = MediaPlayer.create(context, R.raw.beep_t);
        workThread.start();
        handler = new Handler(workThread.getLooper());
    }

    /**
     * play the beep
     */
    public void playerBeep() {
        // Plays the clip directly on the calling thread, skipping both the handler and the
        // hardware beeper.
        beep.start();
    }

    /**
     * play the beep sound
     */
    public void beep() {
        // Dropping pending runnables means a burst of calls yields only the latest beep; a
        // runnable that is already running is not interrupted.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                beep.start();
                Beeper.startBeep(200);
            }
        });
    }

    public void stopLongBeep() {
    }

    public void doubleBeep() {
        handler.removeCallbacksAndMessages(null);
        // Runs 100 ms after posting. The task sleeps 200 ms after each of its two beeper pulses,
        // so the worker stays busy for about 400 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBeep.start();

                Beeper.startBeep(200);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Beeper.startBeep(200);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }, 100);

    }

    public void tribleBeep() {
        handler.removeCallbacksAndMessages(null);
        // Three pulses, each followed by a 200 ms sleep, keep the worker busy for about 600 ms; a
        // request posted meanwhile waits until it ends.
        handler.post(new Runnable() {
            @Override
            public void run() {
                tribleBeep.start();

                Beeper.startBeep(200);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Beeper.startBeep(200);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Beeper.startBeep(200);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }
        });

    }
}
