/*
 * Drives the verification job through a Roteiro script over the rateio.txt data, and checks which
 * notas leave the TCHVRP queue and which become TCHGRP requests.
 */
package br.com.meldaria.extensions.rateio.holding.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.extensions.rateio.holding.Roteiro;

import org.junit.Test;

public class EchVerificarRepassesJobTest {

	private static final String JOB = "job " + EchVerificarRepassesJobSession.class.getName();

	@Test
	public void notaConfirmadaViraPedidoDeGeracaoComOCriterio() throws Exception {
		Roteiro roteiro = new Roteiro("rateio.txt");
		// Confirming nota 1 is expected to answer ok and leave it queued in TCHVRP.
		assertEquals("ok\n1\n", roteiro.executar("update CabecalhoNota 1 STATUSNOTA=L", "sql SELECT NUNOTA FROM TCHVRP"));
		roteiro.executar(JOB);
		// One request for nota 1, with CALCULARIMPOSTO S and DHPROCESS still null.
		assertEquals("1 | 1 | 1 | S | null\n", roteiro.executar("sql SELECT NUNOTA, NUCND, ORDEM, CALCULARIMPOSTO, DHPROCESS FROM TCHGRP"));
		assertEquals("0\n", roteiro.executar("sql SELECT COUNT(*) FROM TCHVRP"));
	}

	@Test
	public void notaSemTituloSaiDaFilaENotaSemRateioFica() throws Exception {
		Roteiro roteiro = new Roteiro("rateio.txt");
		roteiro.executar("sql INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, STATUSNOTA) VALUES (5, 1, 100, 'A')", "sql DELETE FROM TGFRAT",
				"update CabecalhoNota 1 STATUSNOTA=L", "update CabecalhoNota 5 STATUSNOTA=L", JOB);
		// Nota 5 is expected to leave the queue, while nota 1, whose TGFRAT rows were deleted,
		// stays; neither gets a request.
		assertEquals("1\n", roteiro.executar("sql SELECT NUNOTA FROM TCHVRP"));
		assertEquals("0\n", roteiro.executar("sql SELECT COUNT(*) FROM TCHGRP"));
	}
}
