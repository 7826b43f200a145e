/*
 * A Handler that reposts itself as a Runnable every interval milliseconds while running. Each run
 * calls onTick and sends message 0, but both hooks have empty bodies in this class.
 */
package app.media2;

import android.os.Handler;
import android.os.Message;

public class RepeatTimer extends Handler implements Runnable {
    public long interval = 500L;
    public boolean running = false;

    public void onTick() {
    }

    @Override
    public void handleMessage(Message message) {
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        // Calling stop first removes any pending post, so repeated calls to start never schedule
        // two chains at once.
        stop();
        running = true;
        postDelayed(this, interval);
    }

    public void stop() {
        running = false;
        removeCallbacks(this);
    }

    @Override
    public void run() {
        onTick();
        sendEmptyMessage(0);
        // This is checked after onTick, so calling stop inside onTick ends the chain.
        if (running) {
            postDelayed(this, interval);
        }
    }

    public RepeatTimer(long interval) {
        this.interval = interval;
    }

    public RepeatTimer() {
    }
}
