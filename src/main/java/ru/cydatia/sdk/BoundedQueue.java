/*
 * Keeps at most 512 items in arrival order; when full, add drops the oldest item to make room, and
 * drainAll removes and returns everything queued.
 */
package ru.cydatia.sdk;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

class BoundedQueue<T> {
    private final LinkedBlockingQueue<T> queue;
    private final int capacity = 512;

    public BoundedQueue() {
        this.queue = new LinkedBlockingQueue<>(capacity);
    }

    public void add(T event) {
        // Holding the queue's lock makes the failed offer, the removal and the retry one step, so
        // a concurrent add cannot take the freed slot first.
        synchronized (queue) {
            if (!queue.offer(event)) {
                queue.remove();
                queue.offer(event);
            }
        }
    }

    public ArrayList<T> drainAll() {
        ArrayList<T> items = new ArrayList<>();
        synchronized (queue) {
            queue.drainTo(items);
        }

        return items;
    }
}
