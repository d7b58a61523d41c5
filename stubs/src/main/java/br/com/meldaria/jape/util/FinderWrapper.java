package br.com.meldaria.jape.util;

/**
 * Stand-in for the host: a finder over an entity. The where clause is run as written, with the
 * entity's table aliased "this" and the values bound as parameters. Max results -1: no limit.
 */
public class FinderWrapper {

	private final String entidade;
	private final String where;
	private final Object[] params;
	private String orderBy;
	private int maxResults = -1;

	public FinderWrapper(String entidade, String where, Object... params) {
		this.entidade = entidade;
		this.where = where;
		this.params = params;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public String getEntidade() {
		return entidade;
	}

	public String getSql(String tabela) {
		return "SELECT this.* FROM " + tabela + " this WHERE " + where + (orderBy != null ? " ORDER BY " + orderBy : "");
	}

	public Object[] getParams() {
		return params;
	}

	public int getMaxResults() {
		return maxResults;
	}
}
