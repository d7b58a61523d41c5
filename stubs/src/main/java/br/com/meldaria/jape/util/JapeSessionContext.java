/*
 * A stored null reads the same as absent.
 */
package br.com.meldaria.jape.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host: context properties of the current thread. */
public class JapeSessionContext {

	private static final ThreadLocal<Map<String, Object>> propriedades = ThreadLocal.withInitial(HashMap::new);

	public static Object getProperty(String nome, Object padrao) {
		Object valor = propriedades.get().get(nome);
		return valor != null ? valor : padrao;
	}

	public static void putProperty(String nome, Object valor) {
		propriedades.get().put(nome, valor);
	}

	public static void removeProperty(String nome) {
		propriedades.get().remove(nome);
	}
}
