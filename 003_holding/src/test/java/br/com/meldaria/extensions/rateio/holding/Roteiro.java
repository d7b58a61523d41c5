package br.com.meldaria.extensions.rateio.holding;

import br.com.meldaria.stubs.Executor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Runs runner commands on a new database, as executar.sh does, and gives back what they print. */
public class Roteiro {

	private final ByteArrayOutputStream saida = new ByteArrayOutputStream();
	private final Executor executor;

	public Roteiro(String... sementes) throws Exception {
		executor = new Executor(Files.createTempDirectory("banco").resolve("host").toString(), new PrintStream(saida, true, "UTF-8"));
		for (String semente : sementes) {
			executor.executar(new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/" + semente), StandardCharsets.UTF_8)));
		}
	}

	/** What the commands print, less the runner's echo of each command. */
	public String executar(String... linhas) {
		saida.reset();
		for (String linha : linhas) {
			executor.executar(linha);
		}
		return saida.toString(StandardCharsets.UTF_8).replaceAll("(?m)^> .*\n", "");
	}
}
