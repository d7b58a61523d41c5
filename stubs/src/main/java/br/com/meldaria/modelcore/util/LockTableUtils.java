package br.com.meldaria.modelcore.util;

import br.com.meldaria.motazan.model.dao.Query;

/** Stand-in for the host: row locks for the current transaction. */
public class LockTableUtils {

	public static void lockNotaBD(java.math.BigDecimal nuNota) throws Exception {
		Query.execute("SELECT NUNOTA FROM TGFCAB WHERE NUNOTA = ? FOR UPDATE", new Object[] { nuNota });
	}
}
