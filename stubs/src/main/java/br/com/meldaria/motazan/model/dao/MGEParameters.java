/*
 * A missing row or a null TEXTO both throw.
 */
package br.com.meldaria.motazan.model.dao;

import br.com.meldaria.modelcore.MGEModelException;

/** Stand-in for the host: the system parameters (table TSIPAR). */
public class MGEParameters {

	public static String requiredAsString(String modulo, String chave) throws Exception {
		String valor = (String) Query.execute("SELECT TEXTO FROM TSIPAR WHERE CHAVE = ?", new Object[] { chave }).getFirstValue(0);
		if (valor == null) {
			throw new MGEModelException(String.format("Parâmetro obrigatório %s (%s) não informado.", chave, modulo));
		}
		return valor;
	}
}
