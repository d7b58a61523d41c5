package com.meldaria.util;

/** Stand-in for the host: reads the messages of an exception and its causes. */
public class ExceptionNavigator {

	/** The message of the deepest cause that has one. */
	public static String getLastNotEmptyMessage(Throwable e) {
		String mensagem = null;
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t.getMessage() != null && !t.getMessage().trim().isEmpty()) {
				mensagem = t.getMessage();
			}
		}
		return mensagem != null ? mensagem : e.toString();
	}
}
