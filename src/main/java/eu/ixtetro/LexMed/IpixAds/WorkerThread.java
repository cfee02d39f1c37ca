/*
 * Repeatedly posts a Message whose arg1 is the action code to a Handler, sleeping timeout seconds
 * between posts, until interrupted. The last post time for each thread name is kept in a static
 * table shared by all instances. A replacement thread with the same name therefore waits out the
 * rest of the interval instead of posting at once.
 */
package eu.ixtetro.LexMed.IpixAds;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import eu.ixtetro.LexMed.AppTools.DebugTools;

import java.util.Calendar;
import java.util.Hashtable;

public class WorkerThread extends Thread {
    private String name;
    private int timeout;
    private int action;
    private Handler handler;
    private Context context;
    /**
     * Maps thread name to the last post time in epoch milliseconds; accessed only through the
     * synchronized static helpers.
     */
    static Hashtable runTime = new Hashtable();

    public WorkerThread(String threadName, Context context, int timeoutSec, int nAction, Handler uiHandler) {
        super(threadName);
        name = threadName;
        timeout = timeoutSec;
        action = nAction;
        handler = uiHandler;
        this.context = context;
    }

    private static synchronized void SetRunTime(String name, long time) {
        runTime.put(name, time);
    }

    private static synchronized long GetRunTime(String name) {
        return runTime.containsKey(name) ? ((Long)runTime.get(name)).longValue() : 0;
    }

    public void run() {
        DebugTools.debugLog(context, "OAM", name + " thread started...");

        try {
            boolean bContinue = true;
            long last = 0;
            // Skipped on the very first run; a recreated thread waits out the rest of the interval
            long now = Calendar.getInstance().getTimeInMillis();
            // With a 30 s timeout and the last post 10 s ago, diff is 10000, so the thread sleeps
            // 20000 ms; with no entry the result is 0 and the first message goes out immediately.
            if( (last = GetRunTime(name)) != 0 ) {
                long diff = now - last;

                if( diff < timeout*1000) {
                    Thread.sleep(Math.max(timeout*1000 - diff, 0));
                }
                SetRunTime(name, now);
            }

            while (bContinue) {
                SetRunTime(name, Calendar.getInstance().getTimeInMillis());

                Message msg = new Message();
                msg.arg1=action;
                handler.sendMessage(msg);

                // An interrupt that arrives during sleep throws InterruptedException instead,
                // which the outer catch turns into a normal exit.
                if (isInterrupted()) {
                    bContinue = false;
                } else {
                    Thread.sleep(timeout*1000);
                }
            }
        } catch (InterruptedException e) {
        }

        DebugTools.debugLog(context, "OAM", name + " thread stopped.");
    }

}
