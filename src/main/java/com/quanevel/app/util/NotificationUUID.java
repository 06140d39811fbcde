package com.quanevel.app.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new id for each posted notification, so that none replaces another.
 */
public class NotificationUUID {

    private static final AtomicInteger ultimo = new AtomicInteger((int) (System.currentTimeMillis() % 1000000000));

    public static int getID() {
        return ultimo.incrementAndGet();
    }
}
