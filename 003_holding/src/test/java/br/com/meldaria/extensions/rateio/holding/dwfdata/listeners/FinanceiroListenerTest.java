package br.com.meldaria.extensions.rateio.holding.dwfdata.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.extensions.rateio.holding.Roteiro;

import org.junit.Test;

public class FinanceiroListenerTest {

	@Test
	public void recusaExcluirTituloDeRepasseEOrigemComRepasses() throws Exception {
		Roteiro roteiro = new Roteiro("repasse.txt");
		assertTrue(roteiro.executar("delete Financeiro 2").contains("Erro: Não é permitido excluir título de repasse 2."));
		assertTrue(roteiro.executar("delete Financeiro 1").contains("Erro: Não é possível excluir título origem de repasse"));
		assertEquals("> sql SELECT COUNT(*) FROM TGFFIN\n3\n", roteiro.executar("sql SELECT COUNT(*) FROM TGFFIN"));
	}
}
