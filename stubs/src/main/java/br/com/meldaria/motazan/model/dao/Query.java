package br.com.meldaria.motazan.model.dao;

import br.com.meldaria.stubs.Banco;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Stand-in for the host: SQL on the current connection, with its values bound as parameters. */
public class Query {

	public static ResultSetVisitor execute(String sql, Object[] params) throws Exception {
		try (PreparedStatement ps = Banco.preparar(sql, params); ResultSet rs = ps.executeQuery()) {
			return new ResultSetVisitor(rs);
		}
	}

	public static ResultSetByIndex executeByColIndex(String sql, Object... params) throws Exception {
		return execute(sql, params);
	}

	/** The first column of the first row, null when there is no row. */
	public static BigDecimal findBigDecimal(String sql, Object... params) throws Exception {
		return (BigDecimal) execute(sql, params).getFirstValue(0);
	}
}
