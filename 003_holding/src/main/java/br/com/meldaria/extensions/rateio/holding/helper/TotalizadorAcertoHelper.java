/*
 * Totals the financial titles tied to one settlement number and turns those totals into ratios. A
 * title counts when a TGFFRE row of type 'P' for that settlement points to its NUFIN. The
 * constructor keeps the settlement number and opens a DWF facade and a FinanceiroInfo. totalizar
 * runs the query, resets the sums, adds up each title's amounts and the value from FinanceiroInfo,
 * then computes the ratios. The getters only reflect the last totalizar call: before it, every sum
 * and ratio is zero and the title collection is null.
 */
package br.com.meldaria.extensions.rateio.holding.helper;

import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.WrapperVO;
import br.com.meldaria.motazan.model.utils.NumberUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class TotalizadorAcertoHelper
{
	private EntityFacadeW dwf;
	private FinanceiroInfo info;

	/**
	 * Settlement number bound to the single '?' placeholder of the finder clause each time
	 * totalizar runs.
	 */
	private BigDecimal nuAcerto;

	private BigDecimal vlrDesdob = BigDecimal.ZERO;
	private BigDecimal vlrJuro = BigDecimal.ZERO;
	private BigDecimal vlrMulta = BigDecimal.ZERO;
	private BigDecimal vlrDesc = BigDecimal.ZERO;
	private BigDecimal vlrLiquido = BigDecimal.ZERO;
	private BigDecimal vlrBaixa = BigDecimal.ZERO;
	/**
	 * Sum of buscarVlrComJurOrig over every title; no ratio is derived from it.
	 */
	private BigDecimal vlrComJur = BigDecimal.ZERO;

	/**
	 * Ratios filled by totalizar: interest, fine and discount over vlrDesdob, and baixa over
	 * vlrLiquido.
	 */
	private BigDecimal percJuro = BigDecimal.ZERO;
	private BigDecimal percMulta = BigDecimal.ZERO;
	private BigDecimal percDesc = BigDecimal.ZERO;
	private BigDecimal percBaixa = BigDecimal.ZERO;

	/**
	 * Titles found by the last totalizar call; null until it runs.
	 */
	private Collection<WrapperVO> titulosAcertoColl;

	/**
	 * Construtor.
	 *
	 * @param nuAcerto
	 */
	public TotalizadorAcertoHelper(BigDecimal nuAcerto)
	{
		dwf = EntityFacadeW.newDWF();
		// Used once per title in totalizar to look up the value summed into vlrComJur.
		info = new FinanceiroInfo();

		this.nuAcerto = nuAcerto;
	}

	/**
	 * Totaliza os títulos do acerto.
	 *
	 * @throws Exception
	 */
	public void totalizar() throws Exception
	{
		// The clause filters the Financeiro entity, and this.NUFIN refers to the outer title row,
		// so a title is kept when some type 'P' TGFFRE row for this settlement names its NUFIN.
		StringBuilder whereTitulosAcerto = new StringBuilder();
		whereTitulosAcerto.append(" EXISTS ( ");
		whereTitulosAcerto.append(" 	SELECT 1  ");
		whereTitulosAcerto.append(" 	FROM TGFFRE  ");
		whereTitulosAcerto.append(" 	WHERE TIPACERTO = 'P'  ");
		whereTitulosAcerto.append(" 	AND NUACERTO = ?  ");
		whereTitulosAcerto.append(" 	AND NUFIN = this.NUFIN ");
		whereTitulosAcerto.append(" ) ");

		titulosAcertoColl = this.dwf.findByFinder("Financeiro", whereTitulosAcerto.toString(), this.nuAcerto);

		// Sums are reset before adding, so calling totalizar twice recomputes the totals instead
		// of doubling them.
		this.vlrDesdob = BigDecimal.ZERO;
		this.vlrJuro = BigDecimal.ZERO;
		this.vlrMulta = BigDecimal.ZERO;
		this.vlrDesc = BigDecimal.ZERO;
		this.vlrLiquido = BigDecimal.ZERO;
		this.vlrBaixa = BigDecimal.ZERO;
		this.vlrComJur = BigDecimal.ZERO;

		for (WrapperVO tituloAcertoVO : this.titulosAcertoColl)
		{
			this.vlrDesdob = this.vlrDesdob.add(tituloAcertoVO.asBigDecimalOrZero("VLRDESDOB"));
			this.vlrJuro = this.vlrJuro.add(tituloAcertoVO.asBigDecimalOrZero("VLRJURO"));
			this.vlrMulta = this.vlrMulta.add(tituloAcertoVO.asBigDecimalOrZero("VLRMULTA"));
			this.vlrDesc = this.vlrDesc.add(tituloAcertoVO.asBigDecimalOrZero("VLRDESC"));

			// Only the liquid value is taken as absolute, so signs cannot cancel out: liquid
			// values of -100 and 50 add to 150. vlrBaixa keeps its sign.
			this.vlrLiquido = this.vlrLiquido.add(tituloAcertoVO.asBigDecimalOrZero("VLRLIQUIDO").abs());
			this.vlrBaixa = this.vlrBaixa.add(tituloAcertoVO.asBigDecimalOrZero("VLRBAIXA"));

			// NUFIN is read with asBigDecimal rather than the OrZero form used above, and each
			// title costs one lookup through FinanceiroInfo.
			this.vlrComJur = this.vlrComJur.add(this.info.buscarVlrComJurOrig(tituloAcertoVO.asBigDecimal("NUFIN")));
		}

		// With no titles, or with titles whose VLRDESDOB values sum to zero, the divisor is zero,
		// and these ratios depend on how NumberUtil.divide treats a zero base.
		this.percJuro = NumberUtil.divide(this.vlrJuro, this.vlrDesdob);
		this.percMulta = NumberUtil.divide(this.vlrMulta, this.vlrDesdob);
		this.percDesc = NumberUtil.divide(this.vlrDesc, this.vlrDesdob);
		// The baixa ratio uses the absolute liquid total as its base, not vlrDesdob. For example,
		// baixa 75 over liquid 150 goes to NumberUtil.divide(75, 150).
		this.percBaixa = NumberUtil.divide(this.vlrBaixa, this.vlrLiquido);
	}

	/**
	 * @return the titulosAcertoColl
	 */
	public Collection<WrapperVO> getTitulosAcertoColl()
	{
		return this.titulosAcertoColl;
	}

	/**
	 * @return the vlrDesdob
	 */
	public BigDecimal getVlrDesdob()
	{
		return this.vlrDesdob;
	}

	/**
	 * @return the vlrJuro
	 */
	public BigDecimal getVlrJuro()
	{
		return this.vlrJuro;
	}

	/**
	 * @return the vlrMulta
	 */
	public BigDecimal getVlrMulta()
	{
		return this.vlrMulta;
	}

	/**
	 * @return the vlrDesc
	 */
	public BigDecimal getVlrDesc()
	{
		return this.vlrDesc;
	}

	/**
	 * @return the vlrLiquido
	 */
	public BigDecimal getVlrLiquido()
	{
		return this.vlrLiquido;
	}

	/**
	 * @return the vlrBaixa
	 */
	public BigDecimal getVlrBaixa()
	{
		return this.vlrBaixa;
	}

	/**
	 * @return the percJuro
	 */
	public BigDecimal getPercJuro()
	{
		return this.percJuro;
	}

	/**
	 * @return the percMulta
	 */
	public BigDecimal getPercMulta()
	{
		return this.percMulta;
	}

	/**
	 * @return the percDesc
	 */
	public BigDecimal getPercDesc()
	{
		return this.percDesc;
	}

	/**
	 * @return the percBaixa
	 */
	public BigDecimal getPercBaixa()
	{
		return this.percBaixa;
	}

	/**
	 * @return the vlrComJur
	 */
	public BigDecimal getVlrComJur()
	{
		return this.vlrComJur;
	}

}
