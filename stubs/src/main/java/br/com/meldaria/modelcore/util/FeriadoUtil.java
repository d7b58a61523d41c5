package br.com.meldaria.modelcore.util;

import br.com.meldaria.motazan.model.dao.Query;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/** Stand-in for the host: holidays (table TSIFER: a date, and a city or none for a national one). */
public class FeriadoUtil {

	private static Set<String> feriados;

	public static synchronized void inicializaFeriados() throws Exception {
		Set<String> carregados = new HashSet<>();
		for (Object[] linha : Query.executeByColIndex("SELECT DTFERIADO, NVL(CODCID, 0) FROM TSIFER").getRows()) {
			carregados.add(chave(((Timestamp) linha[0]).toLocalDateTime().toLocalDate(), (BigDecimal) linha[1]));
		}
		feriados = carregados;
	}

	public static synchronized void releaseResources() {
		feriados = null;
	}

	/** Moves the calendar to the first day on or after it that is no weekend nor holiday of the city or nation. */
	public static void getProximoDiaUtil(Calendar cal, BigDecimal codCid) throws Exception {
		if (feriados == null) {
			inicializaFeriados();
		}
		while (true) {
			LocalDate dia = LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
			int diaSemana = cal.get(Calendar.DAY_OF_WEEK);
			if (diaSemana != Calendar.SATURDAY && diaSemana != Calendar.SUNDAY && !feriados.contains(chave(dia, BigDecimal.ZERO))
					&& (codCid == null || !feriados.contains(chave(dia, codCid)))) {
				return;
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	private static String chave(LocalDate dia, BigDecimal codCid) {
		return dia + "/" + codCid.stripTrailingZeros().toPlainString();
	}
}
