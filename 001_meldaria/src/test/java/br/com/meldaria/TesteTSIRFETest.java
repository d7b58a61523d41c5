/*
 * Runs the action command for TesteTSIRFE through the runner against a new temporary database and
 * checks the printed output: the echoed command, then one numbered report field per line.
 */
package br.com.meldaria;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.stubs.Executor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class TesteTSIRFETest {

	@Test
	public void listaOsCamposDeRelatorioUmPorLinha() throws Exception {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		Executor executor = new Executor(Files.createTempDirectory("banco").resolve("host").toString(), new PrintStream(saida, true, "UTF-8"));
		executor.executar("action " + TesteTSIRFE.class.getName());
		// Nothing strips the runner's echo here, so the expected text starts with the "> action"
		// line.
		assertEquals("> action br.com.meldaria.TesteTSIRFE\n0 - NURFE\n1 - NOME\n2 - ARQUIVO\n", saida.toString(StandardCharsets.UTF_8));
	}
}
