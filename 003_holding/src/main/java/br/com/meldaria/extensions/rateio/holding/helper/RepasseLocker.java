/*
 * Holds one process-wide static ReentrantLock for repasse work. tryLock returns false instead of
 * waiting, and each successful lock or tryLock needs an unlock from the same thread. Unlocking
 * from a thread that does not hold the lock throws IllegalMonitorStateException.
 */
package br.com.meldaria.extensions.rateio.holding.helper;

import java.util.concurrent.locks.ReentrantLock;

public class RepasseLocker {
    private static final ReentrantLock locker = new ReentrantLock();

    public static boolean tryLock() {
        return locker.tryLock();
    }

    public static void lock() {
        locker.lock();
    }

    public static void unlock() {
        locker.unlock();
    }

}
