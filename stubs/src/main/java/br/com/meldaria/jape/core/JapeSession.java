/*
 * open and close only create and flag a handle; the timeout, priority, row limit and listener
 * settings are stored but never read, and execWithTX runs whether or not the handle is open.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.stubs.Banco;

import java.sql.Connection;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host: session properties of the current thread, and transactions over the
 * thread's connection. A transaction opened inside another one is a savepoint of it.
 */
public class JapeSession {

	public static final int LOW_PRIORITY = 1;

	private static final ThreadLocal<Map<String, Object>> propriedades = ThreadLocal.withInitial(HashMap::new);

	public static SessionHandle open() {
		return new SessionHandle();
	}

	public static void close(SessionHandle hnd) {
		if (hnd != null) {
			hnd.aberta = false;
		}
	}

	public static Object getProperty(String nome, Object padrao) {
		Object valor = propriedades.get().get(nome);
		return valor != null ? valor : padrao;
	}

	public static boolean getPropertyAsBoolean(String nome, boolean padrao) {
		return (Boolean) getProperty(nome, padrao);
	}

	public static void putProperty(String nome, Object valor) {
		propriedades.get().put(nome, valor);
	}

	public interface TXBlock {
		void doWithTx() throws Exception;
	}

	public static class SessionHandle {
		private boolean aberta = true;
		private boolean canTimeout = true;
		private int priorityLevel;
		private int findersMaxRows;
		private boolean ignoraFinderListeners;

		public void setCanTimeout(boolean canTimeout) {
			this.canTimeout = canTimeout;
		}

		public void setPriorityLevel(int priorityLevel) {
			this.priorityLevel = priorityLevel;
		}

		public void setFindersMaxRows(int findersMaxRows) {
			this.findersMaxRows = findersMaxRows;
		}

		public void ignoreAllFinderListeners() {
			this.ignoraFinderListeners = true;
		}

		/** Runs the block in one transaction, rolled back when the block throws. */
		public void execWithTX(TXBlock bloco) throws Exception {
			Connection c = Banco.conexao();
			if (c.getAutoCommit()) {
				c.setAutoCommit(false);
				try {
					bloco.doWithTx();
					c.commit();
				} catch (Throwable t) {
					c.rollback();
					throw t;
				} finally {
					c.setAutoCommit(true);
				}
			} else {
				Savepoint sp = c.setSavepoint();
				try {
					bloco.doWithTx();
				} catch (Throwable t) {
					c.rollback(sp);
					throw t;
				}
			}
		}
	}
}
