/*
 * Locks are taken in the order given, and close releases them in reverse.
 */
package com.meldaria.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/** Stand-in for the host: named locks of this process, held until close. */
public class MutualExclusion {

	private static final Map<String, ReentrantLock> travas = new ConcurrentHashMap<>();

	public static Handle registryAndWait(String... nomes) {
		Handle hnd = new Handle();
		for (String nome : nomes) {
			ReentrantLock trava = travas.computeIfAbsent(nome, k -> new ReentrantLock());
			trava.lock();
			hnd.travas.add(0, trava);
		}
		return hnd;
	}

	public static void close(Handle hnd) {
		if (hnd != null) {
			hnd.travas.forEach(ReentrantLock::unlock);
			hnd.travas.clear();
		}
	}

	public static class Handle {
		private final List<ReentrantLock> travas = new ArrayList<>();
	}
}
