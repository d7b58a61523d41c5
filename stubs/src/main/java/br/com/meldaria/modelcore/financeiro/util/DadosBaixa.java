package br.com.meldaria.modelcore.financeiro.util;

import java.math.BigDecimal;

/** Stand-in for the host: how a title is to be settled. */
public class DadosBaixa {

	private final DadosBancarios dadosBancarios = new DadosBancarios();
	private boolean imprimeRecibo;
	private boolean regimeCaixa;

	public DadosBancarios getDadosBancarios() {
		return dadosBancarios;
	}

	public void setImprimeRecibo(boolean imprimeRecibo) {
		this.imprimeRecibo = imprimeRecibo;
	}

	public void setRegimeCaixa(boolean regimeCaixa) {
		this.regimeCaixa = regimeCaixa;
	}

	/** The bank account the baixa goes to. */
	public static class DadosBancarios {
		private BigDecimal codConta;
		private BigDecimal codBanco;

		public BigDecimal getCodConta() {
			return codConta;
		}

		public void setCodConta(BigDecimal codConta) {
			this.codConta = codConta;
		}

		public BigDecimal getCodBanco() {
			return codBanco;
		}

		public void setCodBanco(BigDecimal codBanco) {
			this.codBanco = codBanco;
		}
	}
}
