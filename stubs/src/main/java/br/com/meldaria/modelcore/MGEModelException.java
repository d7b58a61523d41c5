package br.com.meldaria.modelcore;

/** Stand-in for the host: a refusal whose message is shown to the user. */
public class MGEModelException extends Exception {

	private static final long serialVersionUID = 1L;

	public MGEModelException(String mensagem) {
		super(mensagem);
	}

	public MGEModelException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
