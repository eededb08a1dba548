/*
 * Wraps a partial wake lock so the CPU can be held either until unLock or for a fixed time, with a
 * main-looper handler posting the timed release. init must run before lock because it creates the
 * wake lock; a lock call made earlier fails inside the try and is only printed.
 */
package com.dorrobex.amapreportlocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

public class WakerLock {
    static final String TAG = "Interval_Any";

    private Handler mHandler = null;
    private PowerManager.WakeLock mWakeLock;
    private Runnable mReleaser = new Release();

    public WakerLock() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void init(Context context) {
        PowerManager pMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // The lock is not reference counted, so one release frees it however many times it was
        // acquired.
        mWakeLock.setReferenceCounted(false);
    }

    // 是否正在持有锁
    public boolean isLocking() {
        return mWakeLock == null ? false : mWakeLock.isHeld();
    }

    // CPU加锁，调用unLock接口时解锁
    public void lock() {
        try {
            // Cancels any pending timed release so that an untimed hold is not cut short.
            mHandler.removeCallbacks(mReleaser);
            mWakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // CPU加锁，指定时长后自动解锁
    public void lock(long delayMillis) {
        lock();
        // Each call restarts the timer: lock(500) at 0 ms and again at 300 ms releases at 800 ms.
        mHandler.postDelayed(mReleaser, delayMillis);
    }

    // CPU解锁
    public void unLock() {
        mHandler.removeCallbacks(mReleaser);
        // The held check keeps release from running on an unheld or uninitialised lock.
        if (isLocking()) {
            try {
                mWakeLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void finalize() {
        unLock();
    }

    /**
     * class: Release description: 延时解锁任务
     */
    class Release implements Runnable {
        public Release() {
        }

        @Override
        public void run() {
            unLock();
        }
    }
}
