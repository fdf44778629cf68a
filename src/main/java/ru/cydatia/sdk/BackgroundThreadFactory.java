/*
 * Supplies executor threads by passing each newThread call to ConfigLoader.newThread.
 */
package ru.cydatia.sdk;

import java.util.concurrent.ThreadFactory;

public final class BackgroundThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        return ConfigLoader.newThread(r);
    }
}
