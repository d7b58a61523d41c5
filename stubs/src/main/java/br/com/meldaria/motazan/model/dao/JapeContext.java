package br.com.meldaria.motazan.model.dao;

import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

/** Stand-in for the host: puts the user into the context of the data layer. */
public class JapeContext {

	public static void setup(AuthenticationInfo authInfo) {
		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
	}
}
