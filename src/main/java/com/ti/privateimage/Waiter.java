/*
 * Background idle timer: about once a second it compares the time since the last touch() with
 * period. Once that is exceeded, it asks the application to finish all activities, and it repeats
 * this each second until touched again. The loop ends only after stopit(), which is checked after
 * each sleep.
 */
package com.ti.privateimage;

import android.util.Log;

public class Waiter extends Thread
{
	private volatile long lastUsed;
	private volatile long period;

	private volatile boolean stop;
    private MyApplication mApplication = null;
	private static final String TAG = Waiter.class.getName();
    public Waiter(long period,MyApplication application)
    {
        this.period = period;
        this.stop = false;
        this.mApplication = application;

    }

    @Override
    public void run()
    {
    	Log.d(TAG,"Waiter Started.....");
		touch();
        while (true)
        {
            // Idle time is measured before the one-second sleep, so a check can lag by a second;
            // with period 60000 and a last touch 61 s earlier, it finishes the activities.
            long idle = System.currentTimeMillis() - lastUsed;
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
            	// An interrupt only cuts the sleep short; the loop goes on.
            	Log.d(TAG,"Waiter interrupted!");
            }
            
            if (idle > this.period)
            {
            	Log.d(TAG,"Waiter Idle called.....");
                mApplication.finishAllActivity();
            } // if idle

            if (stop)
            {
                break;
            }
        }
        
        Log.d(TAG,"Finishing Waiter thread");
    }

    public synchronized void touch()
    {
        lastUsed = System.currentTimeMillis();
    }

    synchronized public void forceInterrupt()
    {
        this.interrupt();
    }

    synchronized public void stopit()
    {
        this.stop = true;
    }

	synchronized public void setPeriod(long time) {
		this.period = time;		
	}

    
}
