/*
 * Runs the generation job (EchGerarRepassesJobSession) through the runner on seeded databases and
 * checks its effects with SQL. It covers repasse notas and payable titles split by criterion
 * percentage, and queue rows marked processed. It also covers failures logged to TCHLOG while
 * later queue rows still run, origin payments on the loss account settling repasse titles by
 * discount, and origin renegotiation carried into the repasse titles.
 */
package br.com.meldaria.extensions.rateio.holding.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.extensions.rateio.holding.Roteiro;

import org.junit.Test;

public class EchGerarRepassesJobTest {

	/**
	 * The runner command that runs the generation job; some tests send it more than once.
	 */
	private static final String JOB = "job " + EchGerarRepassesJobSession.class.getName();

	@Test
	public void geraAsNotasEOsTitulosDeRepassePeloCriterio() throws Exception {
		Roteiro roteiro = new Roteiro("rateio.txt");
		// Confirmation, then the verification job, then the generation job, in this order.
		roteiro.executar("update CabecalhoNota 1 STATUSNOTA=L", "job " + EchVerificarRepassesJobSession.class.getName(), JOB);
		// Repasse notas 2 and 3, for partners 20 and 30, hold 900 and 600: 60 % and 40 % of a 1500
		// total.
		assertEquals("2 | 20 | 900.00 | 1\n3 | 30 | 600.00 | 1\n",
				roteiro.executar("sql SELECT NUNOTA, CODPARC, VLRNOTA, TCHNUNOTAPAIREP FROM TGFCAB WHERE NUNOTA > 1 ORDER BY NUNOTA"));
		// The NUFIN order follows calcularParcelas: all of partner 20's titles, then all of
		// partner 30's. Origin values 1000 and 500 give 600 and 300 at 60 %, and 400 and 200 at 40
		// %. Each title is payable (-1), and its TCHPRP and TCHRPR rows hold the same percentage
		// and value.
		assertEquals("3 | 2 | 20 | -1 | 600.00 | 2026-02-11 00:00:00.0 | 1 | 60 | 600.00\n4 | 2 | 20 | -1 | 300.00 | 2026-03-23 00:00:00.0 | 2 | 60 | 300.00\n"
				+ "5 | 3 | 30 | -1 | 400.00 | 2026-02-11 00:00:00.0 | 1 | 40 | 400.00\n6 | 3 | 30 | -1 | 200.00 | 2026-03-23 00:00:00.0 | 2 | 40 | 200.00\n",
				roteiro.executar("sql SELECT F.NUFIN, F.NUNOTA, F.CODPARC, F.RECDESP, F.VLRDESDOB, F.DTVENC, F.TCHNUFINPAIREP, P.PERCRATEIO, R.VALORRATEIO"
						+ " FROM TGFFIN F JOIN TCHPRP P ON P.NUFINREP = F.NUFIN JOIN TCHRPR R ON R.NUFINDESP = F.NUFIN AND R.NUNOTA = 1 ORDER BY F.NUFIN"));
		assertEquals("true\n", roteiro.executar("sql SELECT DHPROCESS IS NOT NULL FROM TCHGRP"));

		// A later change to the origin's due date is expected to move repasse titles 3 and 5,
		// whose origin is title 1, to a new date.
		roteiro.executar("update Financeiro 1 DTVENC=2026-02-15");
		assertEquals("3 | 2026-02-23 00:00:00.0\n5 | 2026-02-23 00:00:00.0\n", roteiro.executar("sql SELECT NUFIN, DTVENC FROM TGFFIN WHERE TCHNUFINPAIREP = 1 ORDER BY NUFIN"));
	}

	@Test
	public void criterioInexistenteFicaNoLogEAFilaSegue() throws Exception {
		Roteiro roteiro = new Roteiro("rateio.txt");
		// Two queue rows for nota 1. The first names criterion 99, so calcularParcelas throws its
		// "não encontrado" message. The second uses criterion 1.
		roteiro.executar("sql INSERT INTO TCHGRP (NUGRP, NUNOTA, DHINCLUSAO, NUCND, ORDEM, CALCULARIMPOSTO) VALUES"
				+ " (1, 1, TIMESTAMP '2026-01-02 10:00:00', 99, 1, 'S'), (2, 1, TIMESTAMP '2026-01-02 11:00:00', 1, 1, 'S')", JOB);
		assertEquals("1 | Critério de rateio holding 99 não encontrado.\n", roteiro.executar("sql SELECT NUNOTA, MENSAGEM FROM TCHLOG"));
		// The failed row stays open (DHPROCESS null), while the later row is processed.
		assertEquals("1 | false\n2 | true\n", roteiro.executar("sql SELECT NUGRP, DHPROCESS IS NOT NULL FROM TCHGRP ORDER BY NUGRP"));
		// Two criterion items times two origin titles give four repasse titles, all from queue row
		// 2.
		assertEquals("4\n", roteiro.executar("sql SELECT COUNT(*) FROM TGFFIN WHERE TCHNUFINPAIREP IS NOT NULL"));
	}

	@Test
	public void baixaDaOrigemNaContaDePerdaBaixaOsRepassesPorDesconto() throws Exception {
		Roteiro roteiro = new Roteiro("repasse.txt");
		// Company 1 gets loss account 9, whose bank is 999, and title 1 is paid on that account
		// before the job runs.
		roteiro.executar("sql INSERT INTO TSICTA (CODCTABCOINT, CODBCO) VALUES (9, 999)", "sql UPDATE TGFEMP SET TCHCODCTABCOINTPERDA = 9",
				"update Financeiro 1 DHBAIXA=2026-01-20 CODCTABCOINT=9", JOB);
		// Repasse titles 2 and 3 are expected to be paid on account 9 with VLRDESC 600 and 400,
		// and the TCHFBA queue to end empty.
		assertEquals("2 | true | 600 | 9 | 999\n3 | true | 400 | 9 | 999\n",
				roteiro.executar("sql SELECT NUFIN, DHBAIXA IS NOT NULL, VLRDESC, CODCTABCOINT, CODBCO FROM TGFFIN WHERE NUFIN > 1 ORDER BY NUFIN"));
		assertEquals("0\n", roteiro.executar("sql SELECT COUNT(*) FROM TCHFBA"));
	}

	@Test
	public void empresaSemContaDePerdaFicaNoLogSemMudarNada() throws Exception {
		Roteiro roteiro = new Roteiro("repasse.txt");
		roteiro.executar("update Financeiro 1 DHBAIXA=2026-01-20", JOB);
		// With no loss account, the job logs the company. No repasse title is paid, and the TCHFBA
		// row stays queued.
		assertEquals("1 | Empresa 1 não possui conta de perda configurada.\n", roteiro.executar("sql SELECT NUNOTA, MENSAGEM FROM TCHLOG"));
		assertEquals("0 | 1\n", roteiro.executar("sql SELECT (SELECT COUNT(*) FROM TGFFIN WHERE DHBAIXA IS NOT NULL AND NUFIN > 1), COUNT(*) FROM TCHFBA"));
	}

	@Test
	public void repasseSoSeBaixaDepoisQueOJobProcessaABaixaDaOrigem() throws Exception {
		Roteiro roteiro = new Roteiro("repasse.txt");
		roteiro.executar("update Financeiro 1 DHBAIXA=2026-01-20 CODCTABCOINT=5");
		// Paying repasse title 2 is refused while the origin's partial payment is still queued.
		assertTrue(roteiro.executar("update Financeiro 2 DHBAIXA=2026-01-20").contains("pendente de processamento da baixa parcial"));
		// The first line is the job command's own output; after the job runs, the same update
		// prints ok.
		assertEquals("0 0/10 * * * ?\nok\n", roteiro.executar(JOB, "update Financeiro 2 DHBAIXA=2026-01-20"));
	}

	@Test
	public void renegociacaoDaOrigemRenegociaOsRepassesNasProporcoesDosNovosTitulos() throws Exception {
		Roteiro roteiro = new Roteiro("repasse.txt");
		// Origin title 1 is renegotiated as 7 into new receivable titles 4 (600) and 5 (400), and
		// repasse nota 3 is set back to status A.
		roteiro.executar("update Financeiro 1 RECDESP=0 NURENEG=7",
				"insert Financeiro CODEMP=1 NUNOTA=1 CODPARC=10 RECDESP=1 NURENEG=7 DTVENC=2026-02-05 VLRDESDOB=600",
				"insert Financeiro CODEMP=1 NUNOTA=1 CODPARC=10 RECDESP=1 NURENEG=7 DTVENC=2026-03-25 VLRDESDOB=400",
				"sql UPDATE TGFCAB SET STATUSNOTA = 'A' WHERE NUNOTA = 3", JOB);
		// The job logs the unconfirmed repasse nota and leaves the TCHFRN row unprocessed, shown
		// as null.
		assertEquals("A nota de repasse 3 não está confirmada. É obrigatório confirmar. | null\n",
				roteiro.executar("sql SELECT MENSAGEM, DHPROCESSADO FROM TCHLOG, TCHFRN"));

		roteiro.executar("sql UPDATE TGFCAB SET STATUSNOTA = 'L' WHERE NUNOTA = 3", JOB);
		assertEquals("true\n", roteiro.executar("sql SELECT DHPROCESSADO IS NOT NULL FROM TCHFRN"));
		// The old repasse titles 2 and 3 become RECDESP 0. New title 4 gives 360 and 240, and
		// title 5 gives 240 and 160, at 60 % and 40 % on notas 2 and 3.
		assertEquals("2 | 0\n3 | 0\n4 | 2 | 360.00 | 60.0000 | 360.00\n4 | 3 | 240.00 | 40.0000 | 240.00\n5 | 2 | 240.00 | 60.0000 | 240.00\n5 | 3 | 160.00 | 40.0000 | 160.00\n",
				roteiro.executar("sql SELECT NUFIN, RECDESP FROM TGFFIN WHERE NUFIN IN (2, 3) ORDER BY NUFIN",
						"sql SELECT F.TCHNUFINPAIREP, F.NUNOTA, F.VLRDESDOB, P.PERCRATEIO, R.VALORRATEIO FROM TGFFIN F"
								+ " JOIN TCHPRP P ON P.NUFINREP = F.NUFIN JOIN TCHRPR R ON R.NUFINDESP = F.NUFIN WHERE F.NUFIN > 5 ORDER BY 1, 2"));
	}
}
