package br.com.meldaria.motazan.model.dao;

import java.sql.ResultSet;
import java.util.List;

/** Stand-in for the host: the rows of a query, read by column name. */
public class ResultSetVisitor extends ResultSetByIndex {

	public ResultSetVisitor(ResultSet rs) throws Exception {
		super(rs);
	}

	public <T> List<T> getList(String coluna) {
		return getList(colunas.indexOf(coluna));
	}
}
