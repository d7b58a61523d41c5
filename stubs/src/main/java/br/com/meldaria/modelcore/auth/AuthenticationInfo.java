package br.com.meldaria.modelcore.auth;

import java.math.BigDecimal;

/** Stand-in for the host: the user of the current thread. */
public class AuthenticationInfo {

	private static final ThreadLocal<AuthenticationInfo> atual = new ThreadLocal<>();

	private final String name;
	private final BigDecimal userID;
	private final BigDecimal codGrupo;
	private final Integer sessao;

	public AuthenticationInfo(String name, BigDecimal userID, BigDecimal codGrupo, Integer sessao) {
		this.name = name;
		this.userID = userID;
		this.codGrupo = codGrupo;
		this.sessao = sessao;
	}

	public BigDecimal getUserID() {
		return userID;
	}

	public void makeCurrent() {
		atual.set(this);
	}

	public static AuthenticationInfo getCurrent() {
		return atual.get();
	}

	public static void unregistry() {
		atual.remove();
	}
}
