package br.com.meldaria.jape.dao;

import java.sql.Connection;

/** Stand-in for the host: a session on the thread's connection; closing it leaves the connection open. */
public class JdbcWrapper {

	private Connection conexao;

	public JdbcWrapper(Connection conexao) {
		this.conexao = conexao;
	}

	public Connection getConnection() {
		if (conexao == null) {
			throw new IllegalStateException("Sessão JDBC fechada.");
		}
		return conexao;
	}

	public static void closeSession(JdbcWrapper jdbc) {
		if (jdbc != null) {
			jdbc.conexao = null;
		}
	}
}
