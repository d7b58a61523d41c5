package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.ws.ServiceContext;

/** Stand-in for the host: prepares the commercial transaction of a service call. */
public class CACHelper {

	public static void setupTxProperties(ServiceContext ctx) {
		JapeSessionContext.putProperty("usuario_logado", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
	}
}
