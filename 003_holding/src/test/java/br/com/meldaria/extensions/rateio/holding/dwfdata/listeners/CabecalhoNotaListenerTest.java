/*
 * Checks CabecalhoNota rules on the repasse seed. Deleting an origin nota or a repasse nota is
 * refused, and a plain insert does not keep a repasse link.
 */
package br.com.meldaria.extensions.rateio.holding.dwfdata.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.extensions.rateio.holding.Roteiro;

import org.junit.Test;

public class CabecalhoNotaListenerTest {

	@Test
	public void recusaExcluirNotaOrigemComRepasseENotaDeRepasseForaDoCancelamento() throws Exception {
		Roteiro roteiro = new Roteiro("repasse.txt");
		assertEquals("Erro: Não é permitido excluir/cancelar nota origem de repasse, sem antes excluir/cancelar as notas de repasse.\n"
				+ "Erro: Não é permitido excluir/cancelar nota de repasse 2.\n", roteiro.executar("delete CabecalhoNota 1", "delete CabecalhoNota 2"));
	}

	@Test
	public void insercaoComumNaoTrazLigacaoDeRepasseEConfirmacaoDeRepasseNaoEntraNaFila() throws Exception {
		Roteiro roteiro = new Roteiro("repasse.txt");
		// The insert passes TCHNUNOTAPAIREP=1 and becomes nota 4. Nota 2 is then taken through A
		// and L, and nota 4 is confirmed.
		roteiro.executar("insert CabecalhoNota CODEMP=1 STATUSNOTA=A TCHNUNOTAPAIREP=1", "update CabecalhoNota 2 STATUSNOTA=A",
				"update CabecalhoNota 2 STATUSNOTA=L", "update CabecalhoNota 4 STATUSNOTA=L");
		// The link given on insert is expected to be dropped, so it prints as null.
		assertEquals("null\n", roteiro.executar("sql SELECT TCHNUNOTAPAIREP FROM TGFCAB WHERE NUNOTA = 4"));
		// Only nota 4's confirmation is expected in TCHVRP; nota 2's confirmation adds no row.
		assertEquals("4\n", roteiro.executar("sql SELECT NUNOTA FROM TCHVRP"));
	}
}
