package br.com.meldaria.extensions.rateio.holding.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;

/**
 * Decides whether a nota enters the holding repasse and generates its repasse.
 */
public class RateioHoldingHelper {

	private EntityFacade dwf;
	private JdbcWrapper jdbc;
	private BigDecimal nuNotaOrigem;
	private BigDecimal nuCnd;
	private BigDecimal ordem;
	private boolean calcImpRetidos;

	public RateioHoldingHelper(EntityFacade dwf) {
		this.dwf = dwf;
	}

	public void setNuNotaOrigem(BigDecimal nuNotaOrigem) {
		this.nuNotaOrigem = nuNotaOrigem;
	}

	public BigDecimal getNuCnd() {
		return nuCnd;
	}

	public void setNuCnd(BigDecimal nuCnd) {
		this.nuCnd = nuCnd;
	}

	public BigDecimal getOrdem() {
		return ordem;
	}

	public void setOrdem(BigDecimal ordem) {
		this.ordem = ordem;
	}

	public boolean isCalcImpRetidos() {
		return calcImpRetidos;
	}

	public void setCalcImpRetidos(boolean calcImpRetidos) {
		this.calcImpRetidos = calcImpRetidos;
	}

	public void setJdbcWrapper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public boolean entraNoRepasse() throws Exception {
		throw new UnsupportedOperationException("RateioHoldingHelper.entraNoRepasse");
	}

	public void gerarRateioNotaSintetico() throws Exception {
		throw new UnsupportedOperationException("RateioHoldingHelper.gerarRateioNotaSintetico");
	}
}
