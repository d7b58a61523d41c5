/*
 * Each :NAME becomes a bound ?, and unset names bind null; the query runs on the wrapper's
 * connection, which is swapped in and then restored.
 */
package br.com.meldaria.motazan.model.dao;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.stubs.Banco;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for the host: SQL with named arguments (:NAME) on a JDBC session. */
public class NativeQuery {

	private static final Pattern ARGUMENTO = Pattern.compile(":(\\w+)");

	private JdbcWrapper jdbc;
	private String sql;
	private final Map<String, Object> argumentos = new HashMap<>();

	public NativeQuery(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public void setJdbc(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setArgument(String nome, Object valor) {
		argumentos.put(nome, valor);
	}

	public ResultSetByIndex execute() throws Exception {
		List<Object> params = new ArrayList<>();
		Matcher m = ARGUMENTO.matcher(sql);
		while (m.find()) {
			params.add(argumentos.get(m.group(1)));
		}
		Connection atual = Banco.trocar(jdbc.getConnection());
		try (PreparedStatement ps = Banco.preparar(m.replaceAll("?"), params.toArray()); ResultSet rs = ps.executeQuery()) {
			return new ResultSetByIndex(rs);
		} finally {
			Banco.trocar(atual);
		}
	}

	public void releaseResources() {
		argumentos.clear();
		sql = null;
	}
}
