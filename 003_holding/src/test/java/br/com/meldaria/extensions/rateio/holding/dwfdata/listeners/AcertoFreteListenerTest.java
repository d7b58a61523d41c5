/*
 * Expects the second P-type AcertoFrete row of acerto 1 to be refused while titles 1 and 4 both
 * have TCHFBA queue rows, whereas the first row and an N-type row of acerto 2 print their keys.
 */
package br.com.meldaria.extensions.rateio.holding.dwfdata.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.extensions.rateio.holding.Roteiro;

import org.junit.Test;

public class AcertoFreteListenerTest {

	@Test
	public void recusaAcertoDeBaixaParcialComMaisDeUmTituloNaFilaDeBaixa() throws Exception {
		Roteiro roteiro = new Roteiro("repasse.txt");
		// Queue rows for titles 1 and 4 are set up first, and this setup's output is discarded.
		roteiro.executar("sql INSERT INTO TCHFBA (NUFINORIG, DHPROCESS) VALUES (1, CURRENT_TIMESTAMP), (4, CURRENT_TIMESTAMP)",
				"insert Financeiro NUFIN=4 CODEMP=1 RECDESP=1 VLRDESDOB=10");
		assertEquals("1,1\nErro: Não é permitido mais de 1 título do acerto 1, na fila de processamento de baixa parcial.\n2,4\n",
				roteiro.executar("insert AcertoFrete NUACERTO=1 NUFIN=1 TIPACERTO=P", "insert AcertoFrete NUACERTO=1 NUFIN=4 TIPACERTO=P",
						"insert AcertoFrete NUACERTO=2 NUFIN=4 TIPACERTO=N"));
	}
}
