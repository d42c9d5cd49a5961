/*
 * Gates API-serving threads with static shared state: each thread calls enterBarrier before
 * serving a call and leaveBarrier afterwards. putBarrierOn blocks new entrants and then polls once
 * a second until no thread is still serving, giving the caller exclusive time, for example to
 * reload configuration. removeBarrier clears the flag and wakes the blocked threads, which then
 * register as serving and proceed.
 */
package com.garlevel.mcap.core.external.apiengine.concrete;

import com.garlevel.mcap.core.external.logging.concrete.LogMe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class APIThreadBarrier {

	/**
	 * Lock and monitor for the barrier flag; the thread collections are synchronized separately,
	 * so their size checks outside this lock may see a slightly stale count.
	 */
	private static Object waitObject = new Object();
	private static boolean isBarrierOn = false;
	private static Collection<Thread> threadsWaitingOnBarrier = Collections
			.synchronizedCollection(new ArrayList<Thread>());
	private static Collection<Thread> threadsServingApiCall = Collections
			.synchronizedCollection(new ArrayList<Thread>());


	public static void enterBarrier() throws Exception {
		// The flag is read, waited on and the thread counted under the lock that putBarrierOn and
		// removeBarrier take to change it, so no thread slips past the barrier or misses its removal.
		synchronized (waitObject) {
			if (isBarrierOn) {
				LogMe.logMe(LogMe.LOG_LEVEL_INFO, "going to wait on the barrier..");
				threadsWaitingOnBarrier.add(Thread.currentThread());
				LogMe.logMe(LogMe.LOG_LEVEL_INFO, "total threads on barrier while going to wait .. " + threadsWaitingOnBarrier);
				while (isBarrierOn) {
					waitObject.wait();
				}
				threadsWaitingOnBarrier.remove(Thread.currentThread());
				LogMe.logMe(LogMe.LOG_LEVEL_INFO, "total threads on barrier while going out of wait state .. " + threadsWaitingOnBarrier);
			}
			// Every entering thread is recorded, including ones that never waited, so putBarrierOn
			// can tell when in-flight calls have drained.
			threadsServingApiCall.add(Thread.currentThread());
		}
		LogMe.logMe(LogMe.LOG_LEVEL_INFO, "total threads serving api call currently .. " + threadsServingApiCall);
	}

	/**
	 * Removes one occurrence of the current thread; a thread that entered twice must leave twice
	 * before it stops counting as serving.
	 */
	public static void leaveBarrier() throws Exception {
		threadsServingApiCall.remove(Thread.currentThread());
	}

	public static void putBarrierOn() throws Exception {
		synchronized (waitObject) {
			isBarrierOn = true;
		}
		// Ends only when every serving thread, including the caller if it entered the barrier
		// itself, has called leaveBarrier.
		while (threadsServingApiCall.size() > 0) {
			LogMe.logMe(LogMe.LOG_LEVEL_INFO, "total threads on barrier currently .. " + threadsWaitingOnBarrier);
			LogMe.logMe(LogMe.LOG_LEVEL_INFO, "total threads serving api call currently .. " + threadsServingApiCall);
			Thread.sleep(1000L);
		}
		LogMe.logMe(LogMe.LOG_LEVEL_INFO, "barrier put in successfully");
	}

	/**
	 * Keeps notifying once a second until every waiting thread has removed itself from the list.
	 */
	public static void removeBarrier() throws Exception {
		synchronized (waitObject) {
			isBarrierOn = false;
		}
		// Blocked threads remove themselves only after reacquiring the lock and seeing the flag
		// cleared, so the list empties gradually.
		while (threadsWaitingOnBarrier.size() > 0) {
			synchronized (waitObject) {
				waitObject.notifyAll();
			}
			LogMe.logMe(LogMe.LOG_LEVEL_INFO, "total threads on barrier currently .. " + threadsWaitingOnBarrier);
			LogMe.logMe(LogMe.LOG_LEVEL_INFO, "total threads serving api call currently .. " + threadsServingApiCall);
			Thread.sleep(1000L);
		}
		LogMe.logMe(LogMe.LOG_LEVEL_INFO, "barrier successfully removed");
	}

}
