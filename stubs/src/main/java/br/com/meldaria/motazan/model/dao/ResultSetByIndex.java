/*
 * All rows are copied when the object is built, with values converted by Banco.valor, so the
 * ResultSet may be closed afterwards.
 */
package br.com.meldaria.motazan.model.dao;

import br.com.meldaria.stubs.Banco;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host: the rows of a query, read by column index (0 first). */
public class ResultSetByIndex {

	protected final List<String> colunas = new ArrayList<>();
	private final List<Object[]> linhas = new ArrayList<>();

	public ResultSetByIndex(ResultSet rs) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			colunas.add(md.getColumnLabel(i));
		}
		while (rs.next()) {
			Object[] linha = new Object[colunas.size()];
			for (int i = 0; i < linha.length; i++) {
				linha[i] = Banco.valor(rs, i + 1);
			}
			linhas.add(linha);
		}
	}

	public List<Object[]> getRows() {
		return linhas;
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getList(int coluna) {
		List<T> valores = new ArrayList<>();
		for (Object[] linha : linhas) {
			valores.add((T) linha[coluna]);
		}
		return valores;
	}

	public Object getFirstValue(int coluna) {
		return linhas.isEmpty() ? null : linhas.get(0)[coluna];
	}
}
