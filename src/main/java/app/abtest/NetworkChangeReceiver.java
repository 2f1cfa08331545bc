/*
 * Turns connectivity broadcasts into delayed variant checks on the manager's worker. The first
 * broadcast after registration is skipped. After that, each broadcast with a usable network queues
 * a check, up to three times, and the count resets only after 24 hours.
 */
package app.abtest;

import static app.abtest.AbTestUtils.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public int retryCount = 0;
    public long windowStartTime = 0;
    public boolean ignoreFirstEvent = true;

    public NetworkChangeReceiver() {
        windowStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ignoreFirstEvent) {
            ignoreFirstEvent = false;
            return;
        }
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            try {
                if (AbTestUtils.isNetworkAvailable(context)) {
                    final int RETRY_MAX_COUNT = 3;
                    //最多尝试连续三次
                    if (retryCount < RETRY_MAX_COUNT) {
                        ABTestManager manager = ABTestManager.getInstance(context);
                        // The hasMessages test keeps repeated broadcasts from stacking checks; the
                        // 1 s delay gives the network time to settle.
                        if (null != manager && !manager.handler.hasMessages(ABTestManager.EVENT_WHAT_CHECK_EMPTY)) {
                            manager.handler.sendEmptyMessageDelayed(ABTestManager.EVENT_WHAT_CHECK_EMPTY, 1000);
                        }
                        retryCount++;
                    } else {
                        long now = SystemClock.elapsedRealtime();
                        // After three checks, a broadcast more than 86,400,000 ms (24 h) past the
                        // window start only resets the count and window. It queues no check
                        // itself; the next broadcast does.
                        if (Math.abs(windowStartTime - now) > 24 * 60 * 60 * 1000) {
                            retryCount = 0;
                            windowStartTime = SystemClock.elapsedRealtime();
                        }
                    }
                }
            } catch (Exception e) {
                log.e(Log.getStackTraceString(e));
            }
        }
    }
}
