package br.com.meldaria.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

/**
 * Stand-in for the host: the database under its data layer, an H2 file in Oracle mode, with one
 * connection per thread. The schema (host-schema.sql, then each part's META-INF/schema.sql) is
 * made on first use of a database.
 */
public class Banco {

	private static String url;
	private static final ThreadLocal<Connection> conexao = new ThreadLocal<>();

	/** Points the data layer at the H2 file database at this path (the setting host.banco). */
	public static synchronized void usar(String caminho) throws Exception {
		Connection atual = conexao.get();
		if (atual != null) {
			atual.close();
			conexao.remove();
		}
		url = "jdbc:h2:" + Paths.get(caminho).toAbsolutePath() + ";MODE=Oracle";
		try (Connection c = novaConexao(); ResultSet rs = c.getMetaData().getTables(null, "PUBLIC", "TGFFIN", null)) {
			if (!rs.next()) {
				executarScript(c, Banco.class.getClassLoader().getResource("host-schema.sql"));
				for (URL script : Collections.list(Banco.class.getClassLoader().getResources("META-INF/schema.sql"))) {
					executarScript(c, script);
				}
			}
		}
	}

	private static void executarScript(Connection c, URL script) throws Exception {
		String texto;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(script.openStream(), StandardCharsets.UTF_8))) {
			texto = in.lines().filter(l -> !l.trim().startsWith("--")).collect(Collectors.joining("\n"));
		}
		try (Statement st = c.createStatement()) {
			for (String sql : texto.split(";\\s*(\\n|$)")) {
				if (!sql.trim().isEmpty()) {
					st.execute(sql);
				}
			}
		}
	}

	public static Connection novaConexao() throws Exception {
		if (url == null) {
			usar(System.getProperty("host.banco", "banco/host"));
		}
		return DriverManager.getConnection(url);
	}

	/** The connection of this thread: autocommit outside a transaction of JapeSession. */
	public static Connection conexao() throws Exception {
		Connection c = conexao.get();
		if (c == null) {
			c = novaConexao();
			conexao.set(c);
		}
		return c;
	}

	/** Makes another connection this thread's, and gives back the one it had. */
	public static Connection trocar(Connection nova) {
		Connection atual = conexao.get();
		conexao.set(nova);
		return atual;
	}

	public static PreparedStatement preparar(String sql, Object... params) throws Exception {
		PreparedStatement ps = conexao().prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			Object v = params[i];
			if (v instanceof char[]) {
				v = new String((char[]) v);
			} else if (v instanceof Date && !(v instanceof Timestamp)) {
				v = new Timestamp(((Date) v).getTime());
			}
			ps.setObject(i + 1, v);
		}
		return ps;
	}

	/** A column's value as the data layer hands it on: numbers as BigDecimal, dates as Timestamp. */
	public static Object valor(ResultSet rs, int coluna) throws Exception {
		Object v = rs.getObject(coluna);
		if (v instanceof Number && !(v instanceof BigDecimal)) {
			return new BigDecimal(v.toString());
		} else if (v instanceof Date && !(v instanceof Timestamp)) {
			return new Timestamp(((Date) v).getTime());
		} else if (v instanceof Clob) {
			return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
		}
		return v;
	}
}
