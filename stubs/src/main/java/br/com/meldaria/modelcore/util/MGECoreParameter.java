package br.com.meldaria.modelcore.util;

import br.com.meldaria.motazan.model.dao.Query;
import br.com.meldaria.motazan.model.dao.ResultSetByIndex;

/** Stand-in for the host: a system parameter (TSIPAR), logical ones as Boolean, null when missing. */
public class MGECoreParameter {

	public static Object getParameter(String chave) throws Exception {
		ResultSetByIndex rs = Query.executeByColIndex("SELECT TEXTO, LOGICO FROM TSIPAR WHERE CHAVE = ?", chave);
		if (rs.getRows().isEmpty()) {
			return null;
		}
		Object logico = rs.getFirstValue(1);
		return logico != null ? (Object) "S".equals(logico) : rs.getFirstValue(0);
	}
}
