/*
 * Hands queued objects to an executor one per tick, in push order, on a java.util.Timer thread.
 * The first push starts the timer, and the first tick comes after one full interval. Each tick
 * runs the head item and only then removes it. A tick that finds the queue empty cancels the
 * timer, and the next push starts a new one.
 */
package ru.bralelix.rtuclient.core.misc;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ru.bralelix.rtuclient.common.RtuLog;

public class TickQueue {
    public interface TickQueueExecutor {
        void tickExecute(Object object);
    }

    private final ArrayList<Object> objectsQueue = new ArrayList<>();
    private final long interval;
    private final TickQueueExecutor executor;
    /**
     * True while no timer is running; push reads it under the lock to decide whether to start one.
     */
    private Boolean isStopped = true;
    private Timer timer;

    public TickQueue(TickQueueExecutor executor, long interval) {
        this.executor = executor;
        this.interval = interval;
    }

    @Override
    public void finalize() {
        if (timer != null) {
            timer.cancel();
        }
    }

    public synchronized void push(Object object) {
        objectsQueue.add(object);
        if (isStopped) {
            startTimer();
        }
    }

    private void startTimer() {
        isStopped = false;
        try {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   performTick();
                               }
                           },
                    interval, interval);
        } catch (Exception e) {
            RtuLog.e("TickQueue", "Can not schedule TickQueue timer" + e);
        }
    }

    private void stopTimer() {
        timer.cancel();
        isStopped = true;
    }

    private void performTick() {
        Object object;
        synchronized (this) {
            if (objectsQueue.isEmpty()) {
                stopTimer();
                return;
            }
            object = objectsQueue.get(0);
        }
        // Runs outside the lock so push can add items while the executor works; the item stays at
        // the head until this call returns.
        executor.tickExecute(object);
        synchronized (this) {
            objectsQueue.remove(0);
        }
    }
}
