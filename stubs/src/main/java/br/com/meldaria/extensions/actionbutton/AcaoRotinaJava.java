package br.com.meldaria.extensions.actionbutton;

/** Stand-in for the host: an action button's code. */
public interface AcaoRotinaJava {

	void doAction(ContextoAcao contexto) throws Exception;
}
