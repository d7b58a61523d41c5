package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.MGEModelException;

import com.meldaria.util.ExceptionNavigator;

import javax.ejb.SessionContext;

/** Stand-in for the host: how a service bean refuses a call. */
public class SPBeanUtils {

	/** Marks the bean's transaction for rollback and throws the cause's message. */
	public static void throwExceptionRollingBack(Throwable causa, SessionContext ctx) throws MGEModelException {
		if (ctx != null) {
			ctx.setRollbackOnly();
		}
		throw new MGEModelException(ExceptionNavigator.getLastNotEmptyMessage(causa), causa);
	}
}
