/*
 * Spreads an origin title's interest, fine and discount onto its repasse titles, each scaled by
 * its PERCRATEIO share. If the origin has a partial-settlement acerto (TGFFRE, TIPACERTO 'P'), the
 * amounts come from that acerto's totals and the repasses are found through the acerto's titles.
 * Repasses without their own TCHBPR acerto are overwritten directly; for a repasse acerto, only
 * the gap between the target and what that acerto already totals goes onto its single pending
 * title. Without an origin acerto, the origin record's own fields are used. Repasse session
 * properties are set first and always rolled back in finally.
 */
package br.com.meldaria.extensions.rateio.holding.helper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.Query;
import br.com.meldaria.motazan.model.dao.ResultSetByIndex;
import br.com.meldaria.motazan.model.dao.WrapperVO;
import br.com.meldaria.motazan.model.utils.NumberUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropagadorMoraHelper {

	private EntityFacadeW dwf;
	private FinanceiroInfo info;
	private DynamicVO finOrigVO;

	public PropagadorMoraHelper(DynamicVO finOrigVO) {
		dwf = EntityFacadeW.newDWF();
		info = new FinanceiroInfo();
		this.finOrigVO = finOrigVO;
	}

	/**
	 * Turns PERCRATEIO into a fraction, e.g. 25 becomes 0.25; with no percentage row it returns
	 * zero, so that repasse's juro, multa and desc are all set to zero.
	 */
	private BigDecimal buscarPercentualRepasse(WrapperVO finRepasseVO) throws Exception {
		WrapperVO percentualRepasseVO = info.buscarFirstPercentualRepasse(finOrigVO, finRepasseVO);
		if (percentualRepasseVO != null) {
			return NumberUtil.divide(percentualRepasseVO.asBigDecimalOrZero("PERCRATEIO"), BigDecimal.valueOf(100));
		} else {
			return BigDecimal.ZERO;
		}
	}

	public void propagar() throws Exception {
		RepassePropertiesHelper properties = new RepassePropertiesHelper();

		try {
			properties.putPropertiesRepasse();

			StringBuilder sqlNuAcertoOrig = new StringBuilder();
			sqlNuAcertoOrig.append(" SELECT DISTINCT NUACERTO ");
			sqlNuAcertoOrig.append(" FROM TGFFRE ");
			sqlNuAcertoOrig.append(" WHERE NUFIN = ? ");
			sqlNuAcertoOrig.append(" AND TIPACERTO = 'P' ");
			sqlNuAcertoOrig.append(" AND NUACERTO IS NOT NULL ");
			ResultSetByIndex rsetNuAcertoOrig = Query.executeByColIndex(sqlNuAcertoOrig.toString(), finOrigVO.getProperty("NUFIN"));
			// An origin linked to more than one distinct acerto is rejected instead of picking
			// one.
			if (rsetNuAcertoOrig.getRows().size() > 1) {
				throw new MGEModelException(String.format("Existe mais de um nro. de acerto vinculado a esse t\u00edtulo %s.", finOrigVO.getProperty("NUFIN")));
			}

			if (rsetNuAcertoOrig.getRows().size() > 0) {
				BigDecimal nuAcertoOrig = (BigDecimal) rsetNuAcertoOrig.getFirstValue(0);

				TotalizadorAcertoHelper totalAcertoOrig = new TotalizadorAcertoHelper(nuAcertoOrig);
				totalAcertoOrig.totalizar();

				BigDecimal vlrBaixaOrig = totalAcertoOrig.getVlrBaixa();
				// The acerto's total baixa must be strictly positive; zero or negative stops the
				// propagation.
				if (BigDecimal.ZERO.compareTo(vlrBaixaOrig) >= 0) {
					throw new MGEModelException("Baixa parcial de t\u00edtulo origem de repasse n\u00e3o pode ser menor ou igual a zero.");
				}

				BigDecimal vlrJuroOrig = totalAcertoOrig.getVlrJuro();
				BigDecimal vlrMultaOrig = totalAcertoOrig.getVlrMulta();
				BigDecimal vlrDescOrig = totalAcertoOrig.getVlrDesc();
				// This commission total is added to each repasse's discount in the same proportion
				// as the discount.
				BigDecimal vlrComJurOrig = totalAcertoOrig.getVlrComJur();

				Collection<WrapperVO> finRepasseColl = new ArrayList<>();
				// Repasses are looked up for every title in the origin's acerto, not only for the
				// origin itself.
				for (WrapperVO tituloAcertoVO : totalAcertoOrig.getTitulosAcertoColl()) {
					finRepasseColl.addAll(dwf.findByFinder("Financeiro", "TCHNUFINPAIREP=?", tituloAcertoVO.get("NUFIN")));
				}

				StringBuilder sqlNuAcertoRepasse = new StringBuilder();
				sqlNuAcertoRepasse.append(" SELECT DISTINCT NUACERTO ");
				sqlNuAcertoRepasse.append(" FROM TCHBPR ");
				sqlNuAcertoRepasse.append(" WHERE NUFIN = ? ");

				ResultSetByIndex rsetAcertoRepasse = null;

				Map<BigDecimal, TotalizadorBaixaHelper> acertosRepasse = new HashMap<>();
				List<WrapperVO> titulosRepasseBaixar = new ArrayList<>();

				// Splits the repasses: one with exactly one TCHBPR acerto is grouped under that
				// acerto, one with none is updated directly, and one with several acertos stops
				// the run.
				for (WrapperVO finRepasseVO : finRepasseColl) {
					rsetAcertoRepasse = Query.executeByColIndex(sqlNuAcertoRepasse.toString(), finRepasseVO.get("NUFIN"));
					if (rsetAcertoRepasse.getRows().size() > 1) {
						throw new MGEModelException(String.format("Existe mais de um nro. de acerto vinculado a esse t\u00edtulo %s.", finRepasseVO.get("NUFIN")));
					}

					if (rsetAcertoRepasse.getRows().size() > 0) {
						BigDecimal nuAcertoRepasse = (BigDecimal) rsetAcertoRepasse.getFirstValue(0);

						// Several repasses can share one acerto; it is totalized once and then
						// reused.
						if (!acertosRepasse.containsKey(nuAcertoRepasse)) {
							TotalizadorBaixaHelper totalAcertoRepasse = new TotalizadorBaixaHelper(nuAcertoRepasse);
							totalAcertoRepasse.totalizar();
							acertosRepasse.put(nuAcertoRepasse, totalAcertoRepasse);
						}
					} else {
						titulosRepasseBaixar.add(finRepasseVO);
					}
				}

				// Propagar juros, multa e desconto dos títulos de repasse sem acerto de baixa
				for (WrapperVO finRepasseVO : titulosRepasseBaixar) {
					BigDecimal percRepasse = buscarPercentualRepasse(finRepasseVO);
					finRepasseVO.set("VLRJURO", NumberUtil.round(percRepasse.multiply(vlrJuroOrig)));
					finRepasseVO.set("VLRMULTA", NumberUtil.round(percRepasse.multiply(vlrMultaOrig)));
					// Discount = round(perc*descOrig + comJur*perc); e.g. perc 0.25, desc 8 and
					// comJur 4 give 3, and juro 40 gives 10.
					finRepasseVO.set("VLRDESC", NumberUtil.round(percRepasse.multiply(vlrDescOrig).add(vlrComJurOrig.multiply(percRepasse))));
					finRepasseVO.persist();
				}

				// Propagar juros, multa e desconto no título pendente de cada acerto de baixa parcial
				for (Map.Entry<BigDecimal, TotalizadorBaixaHelper> entry : acertosRepasse.entrySet()) {
					BigDecimal nuAcertoRepasse = entry.getKey();
					TotalizadorBaixaHelper totalAcertoRepasse = entry.getValue();

					// The acerto must contain exactly one title without DHBAIXA; that title
					// receives the adjustment.
					int qtdPendente = 0;
					WrapperVO finRepassePendenteVO = null;
					for (WrapperVO finRepasseVO : totalAcertoRepasse.getTitulosAcertoColl()) {
						if (finRepasseVO.get("DHBAIXA") == null) {
							qtdPendente++;
							finRepassePendenteVO = finRepasseVO;
						}
					}

					if (qtdPendente > 1) {
						throw new MGEModelException(String.format("T\u00edtulo %s est\u00e1 vinculado a um acerto %s de baixa parcial, com mais de um t\u00edtulo pendente.", finRepassePendenteVO.get("NUFIN"),
								nuAcertoRepasse));
					}

					if (qtdPendente == 0) {
						throw new MGEModelException(String.format("O acerto de baixa parcial %s n\u00e3o possui nenhum t\u00edtulo pendente.", nuAcertoRepasse));
					}

					BigDecimal percRepasse = buscarPercentualRepasse(finRepassePendenteVO);
					BigDecimal vlrJuroRep = NumberUtil.round(percRepasse.multiply(vlrJuroOrig));
					BigDecimal vlrMultaRep = NumberUtil.round(percRepasse.multiply(vlrMultaOrig));
					BigDecimal vlrDescRep = NumberUtil.round(percRepasse.multiply(vlrDescOrig).add(vlrComJurOrig.multiply(percRepasse)));

					// Only the gap is added: e.g. a target juro of 10 with 6 already in the acerto
					// and 1 on the pending title sets that title's juro to 1 + 4 = 5.
					BigDecimal vlrDifJuro = vlrJuroRep.subtract(totalAcertoRepasse.getVlrJuro());
					BigDecimal vlrDifMulta = vlrMultaRep.subtract(totalAcertoRepasse.getVlrMulta());
					BigDecimal vlrDifDesc = vlrDescRep.subtract(totalAcertoRepasse.getVlrDesc());

					BigDecimal vlrJuroRepasse = finRepassePendenteVO.asBigDecimalOrZero("VLRJURO").add(vlrDifJuro);
					BigDecimal vlrMultaRepasse = finRepassePendenteVO.asBigDecimalOrZero("VLRMULTA").add(vlrDifMulta);
					BigDecimal vlrDescRepasse = finRepassePendenteVO.asBigDecimalOrZero("VLRDESC").add(vlrDifDesc);

					finRepassePendenteVO.set("VLRJURO", NumberUtil.round(vlrJuroRepasse));
					finRepassePendenteVO.set("VLRMULTA", NumberUtil.round(vlrMultaRepasse));
					finRepassePendenteVO.set("VLRDESC", NumberUtil.round(vlrDescRepasse));
					finRepassePendenteVO.persist();
				}
			} else {
				// Without an origin acerto the amounts are read from the origin record, and the
				// commission comes from AD_TGFAPJUR.
				BigDecimal vlrJuro = finOrigVO.asBigDecimalOrZero("VLRJURO");
				BigDecimal vlrMulta = finOrigVO.asBigDecimalOrZero("VLRMULTA");
				BigDecimal vlrDesc = finOrigVO.asBigDecimalOrZero("VLRDESC");

				BigDecimal vlrComJurOrig = info.buscarVlrComJurOrig(finOrigVO.asBigDecimal("NUFIN"));

				// Only titles whose parent is the origin itself are updated in this branch.
				Collection<WrapperVO> finRepasseColl = dwf.findByFinder("Financeiro", "TCHNUFINPAIREP=?", finOrigVO.getProperty("NUFIN"));
				for (WrapperVO finRepasseVO : finRepasseColl) {
					BigDecimal percRepasse = buscarPercentualRepasse(finRepasseVO);

					finRepasseVO.set("VLRJURO", NumberUtil.round(percRepasse.multiply(vlrJuro)));
					finRepasseVO.set("VLRMULTA", NumberUtil.round(percRepasse.multiply(vlrMulta)));
					finRepasseVO.set("VLRDESC", NumberUtil.round(percRepasse.multiply(vlrDesc).add(vlrComJurOrig.multiply(percRepasse))));
					finRepasseVO.persist();
				}
			}

		} finally {
			// Runs even when a validation above throws, so the repasse properties do not stay set
			// after this call.
			properties.rollbackPropertiesRepasse();
		}
	}

}
