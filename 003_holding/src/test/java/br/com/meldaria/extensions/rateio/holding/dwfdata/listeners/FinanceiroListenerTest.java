/*
 * Exercises Financeiro rules through runner commands on the repasse seed, then checks the printed
 * output and follow-up SQL. It covers refused deletes and edits of origin and repasse titles, and
 * repasse links stripped from plain inserts. It also covers discount links cleared on delete, the
 * pending-verification and renegotiation queues, and how due dates, interest and discount on
 * origin title 1 reach repasse titles 2 and 3.
 */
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
		// The two refused deletes leave the seed's three titles in place.
		assertEquals("3\n", roteiro.executar("sql SELECT COUNT(*) FROM TGFFIN"));
	}

	@Test
	public void insercaoComumNaoTrazLigacaoDeRepasseEEspelhaANota() throws Exception {
		Roteiro roteiro = new Roteiro("repasse.txt");
		roteiro.executar("insert Financeiro CODEMP=1 NUNOTA=1 RECDESP=1 VLRDESDOB=50 TCHNUFINPAIREP=1 TCHNUNOTAPAIREP=1");
		// NUFIN 4 is the title inserted above. TCHNUNOTA mirrors NUNOTA 1, while both repasse
		// links given on insert are expected null.
		assertEquals("1 | null | null\n", roteiro.executar("sql SELECT TCHNUNOTA, TCHNUFINPAIREP, TCHNUNOTAPAIREP FROM TGFFIN WHERE NUFIN = 4"));
	}

	@Test
	public void exclusaoDeTituloDesvinculaOsDescontosDaVisita() throws Exception {
		Roteiro roteiro = new Roteiro("repasse.txt");
		roteiro.executar("insert Financeiro CODEMP=1 RECDESP=-1 VLRDESDOB=10",
				"sql INSERT INTO TCHDRV (NUDRV, NUFINDESC, NUFINDESCREC) VALUES (1, 4, 4), (2, 3, 4)", "delete Financeiro 4");
		// Row 1 (4, 4) is expected to become (null, 4) and row 2 (3, 4) to become (3, null), and
		// both rows remain.
		assertEquals("1 | null | 4\n2 | 3 | null\n", roteiro.executar("sql SELECT NUDRV, NUFINDESC, NUFINDESCREC FROM TCHDRV ORDER BY NUDRV"));
	}

	@Test
	public void recusaBaixarOrigemComNotaPendenteDeVerificarRepasse() throws Exception {
		Roteiro roteiro = new Roteiro("repasse.txt");
		// Emptying TCHRPR and queuing nota 1 in TCHVRP set up the pending-verification case that
		// the payment update must hit.
		roteiro.executar("sql DELETE FROM TCHRPR", "sql INSERT INTO TCHVRP (NUVRP, NUNOTA, DHINCLUSAO) VALUES (1, 1, CURRENT_TIMESTAMP)");
		assertEquals("Erro: A nota 1 está pedente de verificar repasse.\n", roteiro.executar("update Financeiro 1 DHBAIXA=2026-01-20"));
	}

	@Test
	public void origemRenegociadaEntraNaFilaERecusaNovaRenegociacaoPendente() throws Exception {
		Roteiro roteiro = new Roteiro("repasse.txt");
		// Moving title 1 to RECDESP 0 with NURENEG 7 is expected to queue renegotiation 7 for nota
		// 1 in TCHFRN, with DHPROCESSADO still null.
		roteiro.executar("update Financeiro 1 RECDESP=0 NURENEG=7");
		assertEquals("7 | 1 | null\n", roteiro.executar("sql SELECT NURENEG, NUNOTA, DHPROCESSADO FROM TCHFRN"));
		roteiro.executar("sql INSERT INTO TGFREN (NURENEG, NURENEGORIG) VALUES (8, 7)");
		// Renegotiation 8 has origin 7, which is still pending. Inserting a title under NURENEG 8,
		// or under -8, is refused with the same message.
		assertEquals("Erro: Não é permitido renegociar, com renegociação origem 7, pendente de processamento de repasse.\n",
				roteiro.executar("insert Financeiro CODEMP=1 NUNOTA=1 RECDESP=0 NURENEG=8 VLRDESDOB=10"));
		assertEquals("Erro: Não é permitido renegociar, com renegociação origem 7, pendente de processamento de repasse.\n",
				roteiro.executar("insert Financeiro CODEMP=1 NUNOTA=1 RECDESP=0 NURENEG=-8 VLRDESDOB=10"));
	}

	@Test
	public void vencimentoDaOrigemLevaOsRepassesAoCorteENoProximoDiaUtilDaCidade() throws Exception {
		Roteiro roteiro = new Roteiro("repasse.txt");
		roteiro.executar("sql INSERT INTO TSIFER (DTFERIADO, CODCID) VALUES (DATE '2026-01-21', 3)", "update Financeiro 1 DTVENC=2026-01-15");
		// Both repasse titles are expected to get the same DTVENC and DTVENCINIC, and title 3's
		// date is expected one day after title 2's.
		assertEquals("2 | 2026-01-21 00:00:00.0 | 2026-01-21 00:00:00.0\n3 | 2026-01-22 00:00:00.0 | 2026-01-22 00:00:00.0\n",
				roteiro.executar("sql SELECT NUFIN, DTVENC, DTVENCINIC FROM TGFFIN WHERE NUFIN > 1 ORDER BY NUFIN"));
	}

	@Test
	public void jurosEDescontoDaOrigemVaoAosRepassesPeloPercentual() throws Exception {
		Roteiro roteiro = new Roteiro("repasse.txt");
		roteiro.executar("sql INSERT INTO AD_TGFAPJUR (NUFINORIG, VLRCOM) VALUES (1, 10)", "update Financeiro 1 VLRJURO=10 VLRDESC=5");
		// The expected values are 60 % and 40 % of 10 for VLRJURO (6 and 4), and of 15 for VLRDESC
		// (9 and 6).
		assertEquals("2 | 6.00 | 9.00\n3 | 4.00 | 6.00\n", roteiro.executar("sql SELECT NUFIN, VLRJURO, VLRDESC FROM TGFFIN WHERE NUFIN > 1 ORDER BY NUFIN"));
	}

	@Test
	public void recusaAlterarCamposControladosDoRepasse() throws Exception {
		String saida = new Roteiro("repasse.txt").executar("update Financeiro 2 VLRDESDOB=500");
		// Only the start of the message is checked, and the full output is passed as the assertion
		// message.
		assertTrue(saida, saida.startsWith("Erro: Os campos a seguir são controlados pelo processo de repasse holding e não podem ser alterados. Campos: Dt. Vencimento,"));
	}
}
