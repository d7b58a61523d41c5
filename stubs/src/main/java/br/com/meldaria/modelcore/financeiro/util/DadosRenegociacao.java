package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host: what a renegotiation takes in: its original titles and the new ones. */
public class DadosRenegociacao {

	private BigDecimal nureneg;
	private boolean manterNossoNumero;
	private int descontoMultasJuros;
	private boolean renegContatoDif;
	private boolean atualizaMetas;
	private boolean copiarRateio;
	private final List<Financeiro> titOriginais = new ArrayList<>();
	private final List<DynamicVO> titParcelados = new ArrayList<>();

	/** Zero: a new number is taken. */
	public void setNureneg(BigDecimal nureneg) {
		this.nureneg = nureneg;
	}

	public BigDecimal getNureneg() {
		return nureneg;
	}

	public void setManterNossoNumero(boolean manterNossoNumero) {
		this.manterNossoNumero = manterNossoNumero;
	}

	public void setDescontoMultasJuros(int descontoMultasJuros) {
		this.descontoMultasJuros = descontoMultasJuros;
	}

	public void setRenegContatoDif(boolean renegContatoDif) {
		this.renegContatoDif = renegContatoDif;
	}

	public void setAtualizaMetas(boolean atualizaMetas) {
		this.atualizaMetas = atualizaMetas;
	}

	public void setCopiarRateio(boolean copiarRateio) {
		this.copiarRateio = copiarRateio;
	}

	public void addTitOriginal(Financeiro financeiro) {
		titOriginais.add(financeiro);
	}

	public List<Financeiro> getTitOriginais() {
		return titOriginais;
	}

	public void addTitParcelado(DynamicVO finVO) {
		titParcelados.add(finVO);
	}

	public List<DynamicVO> getTitParcelados() {
		return titParcelados;
	}

	/** An original title with the interest and fine it is renegotiated with. */
	public static class Financeiro {
		private final BigDecimal nufin;
		private final BigDecimal vlrJuro;
		private final BigDecimal vlrMulta;

		public Financeiro(BigDecimal nufin, BigDecimal vlrJuro, BigDecimal vlrMulta) {
			this.nufin = nufin;
			this.vlrJuro = vlrJuro;
			this.vlrMulta = vlrMulta;
		}

		public BigDecimal getNufin() {
			return nufin;
		}

		public BigDecimal getVlrJuro() {
			return vlrJuro;
		}

		public BigDecimal getVlrMulta() {
			return vlrMulta;
		}
	}
}
