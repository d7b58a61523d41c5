package br.com.meldaria.extensions.actionbutton;

/** Stand-in for the host: what the host hands an action button; keeps its return message. */
public class ContextoAcao {

	private String mensagemRetorno;

	public String getMensagemRetorno() {
		return mensagemRetorno;
	}

	public void setMensagemRetorno(String mensagemRetorno) {
		this.mensagemRetorno = mensagemRetorno;
	}
}
