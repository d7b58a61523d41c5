/*
 * Calls the rateio service through a Roteiro script over the rateio.txt data, then checks its XML
 * answers and the rows left behind. Simulating writes nothing, generating makes the repasse notas
 * once, and cancelling removes them unless a repasse title has DHBAIXA set. One test holds
 * RepasseLocker on another thread to check that generation is refused while the jobs run.
 */
package br.com.meldaria.extensions.rateio.holding.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.extensions.rateio.holding.Roteiro;
import br.com.meldaria.extensions.rateio.holding.helper.RepasseLocker;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class RateioHoldingSPBeanTest {

	private static final String SERVICO = "service " + RateioHoldingSPBean.class.getName() + " ";
	private static final String NOTA = " <requestBody><NUNOTA>1</NUNOTA></requestBody>";

	@Test
	public void simulaAsParcelasSemGravarNada() throws Exception {
		Roteiro roteiro = new Roteiro("rateio.txt");
		// Each original title is split by share: title 1 gives 60% = 600.00 to CODPARC 20 and 40%
		// = 400.00 to CODPARC 30, and title 2 gives 300.00 and 200.00, so the titles hold 1000.00
		// and 500.00.
		assertEquals("<responseBody><parcelas><parcela CODPARC=\"20\" NUFINORIG=\"1\" PERCRATEIO=\"60\" VALOR=\"600.00\" />"
				+ "<parcela CODPARC=\"20\" NUFINORIG=\"2\" PERCRATEIO=\"60\" VALOR=\"300.00\" /><parcela CODPARC=\"30\" NUFINORIG=\"1\" PERCRATEIO=\"40\" VALOR=\"400.00\" />"
				+ "<parcela CODPARC=\"30\" NUFINORIG=\"2\" PERCRATEIO=\"40\" VALOR=\"200.00\" /></parcelas></responseBody>\n",
				roteiro.executar(SERVICO + "simulaRateioSintetico" + NOTA));
		// Still 2 TGFFIN titles, 1 TGFCAB nota and no TCHRPR rows after the simulation.
		assertEquals("2 | 1 | 0\n", roteiro.executar("sql SELECT (SELECT COUNT(*) FROM TGFFIN), COUNT(*), (SELECT COUNT(*) FROM TCHRPR) FROM TGFCAB"));
	}

	@Test
	public void geraORepasseUmaVezSo() throws Exception {
		Roteiro roteiro = new Roteiro("rateio.txt");
		roteiro.executar("update CabecalhoNota 1 STATUSNOTA=L", "job " + EchVerificarRepassesJobSession.class.getName());
		assertEquals("<responseBody><notas><nota>2</nota><nota>3</nota></notas></responseBody>\n", roteiro.executar(SERVICO + "gerarRateioSintetico" + NOTA));
		roteiro.executar("job " + EchGerarRepassesJobSession.class.getName());
		// Four TCHRPR rows, NUFINDESP 3 to 6, carry the same values the simulation gave.
		assertEquals("3 | 600.00\n4 | 300.00\n5 | 400.00\n6 | 200.00\n", roteiro.executar("sql SELECT NUFINDESP, VALORRATEIO FROM TCHRPR ORDER BY 1"));
		// Both new notas and their four titles point back to nota 1 through TCHNUNOTAPAIREP, and
		// TCHLOG stays empty.
		assertEquals("2 | 4 | 0\n", roteiro.executar("sql SELECT (SELECT COUNT(*) FROM TGFCAB WHERE TCHNUNOTAPAIREP = 1),"
				+ " (SELECT COUNT(*) FROM TGFFIN WHERE TCHNUNOTAPAIREP = 1), COUNT(*) FROM TCHLOG"));
		assertEquals("Erro: A nota 1 já possui repasse gerado.\n", roteiro.executar(SERVICO + "gerarRateioSintetico" + NOTA));
	}

	@Test
	public void recusaGerarEnquantoOsJobsRodam() throws Exception {
		Roteiro roteiro = new Roteiro("rateio.txt");
		CountDownLatch travado = new CountDownLatch(1);
		CountDownLatch fim = new CountDownLatch(1);
		Thread job = new Thread(() -> {
			RepasseLocker.lock();
			travado.countDown();
			try {
				fim.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				RepasseLocker.unlock();
			}
		});
		job.start();
		// Waiting on travado makes sure the lock is held before the service is called.
		travado.await();
		try {
			assertEquals("Erro: Os jobs de repasse estão em execução. Tente novamente após o término.\n", roteiro.executar(SERVICO + "gerarRateioSintetico" + NOTA));
		} finally {
			fim.countDown();
			job.join();
		}
	}

	@Test
	public void cancelaORepasseExcluindoOuCancelandoAsNotasEVoltaAFilaDeVerificacao() throws Exception {
		Roteiro roteiro = new Roteiro("rateio.txt");
		roteiro.executar(SERVICO + "gerarRateioSintetico" + NOTA, "sql UPDATE TGFCAB SET CHAVENFE = '123' WHERE NUNOTA = 3");
		assertEquals("<responseBody><mensagem>Repasse da nota 1 cancelado.</mensagem></responseBody>\n", roteiro.executar(SERVICO + "cancelarRepasse" + NOTA));
		// Expected: only nota 1 left in TGFCAB, nota 3 (the one given a CHAVENFE) listed in
		// TGFCAN, the two original titles left, no TCHRPR rows, and nota 1 back in TCHVRP.
		assertEquals("1 | 2 | 0 | 3 | 1\n", roteiro.executar("sql SELECT (SELECT COUNT(*) FROM TGFCAB), (SELECT COUNT(*) FROM TGFFIN),"
				+ " (SELECT COUNT(*) FROM TCHRPR), (SELECT LISTAGG(NUNOTA) FROM TGFCAN), LISTAGG(NUNOTA) FROM TCHVRP"));
	}

	@Test
	public void recusaCancelarComTituloDeRepasseBaixadoSemMudarNada() throws Exception {
		Roteiro roteiro = new Roteiro("rateio.txt");
		// Sets DHBAIXA on repasse title 5, so the cancellation finds it among the baixados.
		roteiro.executar(SERVICO + "gerarRateioSintetico" + NOTA, "sql UPDATE TGFFIN SET DHBAIXA = DATE '2026-01-20' WHERE NUFIN = 5");
		assertEquals("Erro: Não é possível cancelar o repasse da nota 1. Títulos de repasse baixados: [5].\n", roteiro.executar(SERVICO + "cancelarRepasse" + NOTA));
		// Counts unchanged from generation: 3 notas, 6 titles, 4 TCHRPR rows.
		assertEquals("3 | 6 | 4\n", roteiro.executar("sql SELECT (SELECT COUNT(*) FROM TGFCAB), (SELECT COUNT(*) FROM TGFFIN), COUNT(*) FROM TCHRPR"));
	}

	@Test
	public void disparaOsJobsQueGeramORepasseDaNotaConfirmada() throws Exception {
		Roteiro roteiro = new Roteiro("rateio.txt");
		roteiro.executar("update CabecalhoNota 1 STATUSNOTA=L");
		// Both jobs run from this one call: the queue is emptied and nota 1 gets its four TCHRPR
		// rows.
		assertEquals("<responseBody><mensagem>Jobs de repasse executados.</mensagem></responseBody>\n", roteiro.executar(SERVICO + "dispararJobs <requestBody/>"));
		assertEquals("0 | 4\n", roteiro.executar("sql SELECT (SELECT COUNT(*) FROM TCHVRP), COUNT(*) FROM TCHRPR WHERE NUNOTA = 1"));
	}
}
