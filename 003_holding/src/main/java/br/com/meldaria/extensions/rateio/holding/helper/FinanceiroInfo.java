/*
 * Helpers for financial title records. getVlrLiquido computes a title's net value from its own
 * fields. The classification methods tell whether a title is a repasse (both parent-repasse fields
 * set) or the origin of one, and the origin checks look for a TCHRPR row. The percentage methods
 * look up TchPercentualRepasse rows for an origin/repasse pair, and buscarVlrComJurOrig sums
 * VLRCOM from AD_TGFAPJUR. Entity lookups go through the EntityFacadeW built in the constructor;
 * raw SQL goes through Query.
 */
package br.com.meldaria.extensions.rateio.holding.helper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.Query;
import br.com.meldaria.motazan.model.dao.ResultSetByIndex;
import br.com.meldaria.motazan.model.dao.WrapperVO;

import java.math.BigDecimal;
import java.util.Collection;

public class FinanceiroInfo {

	private EntityFacadeW dwf;

	public FinanceiroInfo() {
		dwf = EntityFacadeW.newDWF();
	}

	/**
	 * Net value = VLRDESDOB, plus VLRJURO only when TIPJURO is "1", plus VLRMULTA only when
	 * TIPMULTA is "1", minus VLRDESC; missing amounts count as zero. E.g. 100 with juro 5 (TIPJURO
	 * "1"), multa 2 (TIPMULTA "0") and desc 3 gives 102.
	 */
	public BigDecimal getVlrLiquido(DynamicVO finVO) throws Exception {
		BigDecimal vlrDesdob = finVO.asBigDecimalOrZero("VLRDESDOB");
		BigDecimal vlrJuro = finVO.asBigDecimalOrZero("VLRJURO");
		BigDecimal vlrMulta = finVO.asBigDecimalOrZero("VLRMULTA");
		BigDecimal vlrDesc = finVO.asBigDecimalOrZero("VLRDESC");

		BigDecimal vlrLiquido = vlrDesdob;
		if ("1".equals(finVO.asString("TIPJURO"))) {
			vlrLiquido = vlrLiquido.add(vlrJuro);
		}

		if ("1".equals(finVO.asString("TIPMULTA"))) {
			vlrLiquido = vlrLiquido.add(vlrMulta);
		}

		vlrLiquido = vlrLiquido.subtract(vlrDesc);

		return vlrLiquido;
	}

	/**
	 * True only for RECDESP 0 with a positive TCHNUNOTA and a nonzero NURENEG, when neither
	 * parent-repasse field is set and TCHRPR has a row for that TCHNUNOTA; every other case
	 * returns false without querying.
	 */
	public boolean ehOrigemRenegociada(DynamicVO finVO) throws Exception {
		if (finVO.asInt("RECDESP") == 0 && finVO.asInt("TCHNUNOTA") > 0 && finVO.asInt("NURENEG") != 0) {			
			if (finVO.getProperty("TCHNUFINPAIREP") == null && finVO.getProperty("TCHNUNOTAPAIREP") == null) {
				StringBuilder sqlEhOrigRepasse = new StringBuilder();
				sqlEhOrigRepasse.append(" SELECT 1 ");
				sqlEhOrigRepasse.append(" FROM TCHRPR ");
				sqlEhOrigRepasse.append(" WHERE NUNOTA = ? ");
				ResultSetByIndex rset = Query.executeByColIndex(sqlEhOrigRepasse.toString(), finVO.getProperty("TCHNUNOTA"));
				return rset.getRows().size() > 0;
			}
		}

		return false;
	}

	/**
	 * Same test as ehOrigemRenegociada but for RECDESP 1, and without the NURENEG condition.
	 */
	public boolean ehOrigemRepasse(DynamicVO finVO) throws Exception {
		if (finVO.asInt("RECDESP") == 1 && finVO.asInt("TCHNUNOTA") > 0) {			
			if (finVO.getProperty("TCHNUFINPAIREP") == null && finVO.getProperty("TCHNUNOTAPAIREP") == null) {
				StringBuilder sqlEhOrigRepasse = new StringBuilder();
				sqlEhOrigRepasse.append(" SELECT 1 ");
				sqlEhOrigRepasse.append(" FROM TCHRPR ");
				sqlEhOrigRepasse.append(" WHERE NUNOTA = ? ");
				ResultSetByIndex rset = Query.executeByColIndex(sqlEhOrigRepasse.toString(), finVO.getProperty("TCHNUNOTA"));
				return rset.getRows().size() > 0;
			}
		}

		return false;
	}

	/**
	 * Loads the title by primary key and applies the DynamicVO check.
	 */
	public boolean ehRepasse(BigDecimal nuFin) throws Exception {
		return ehRepasse(dwf.findByPK("Financeiro", nuFin));
	}

	/**
	 * A title is a repasse only when both parent fields are set; one set field alone returns
	 * false.
	 */
	public boolean ehRepasse(DynamicVO finVO) throws Exception {
		return (finVO.getProperty("TCHNUFINPAIREP") != null && finVO.getProperty("TCHNUNOTAPAIREP") != null);
	}

	public Collection<WrapperVO> buscarPercentualRepasse(DynamicVO finOrigVO, DynamicVO finRepasseVO) throws Exception {
		return buscarPercentualRepasse(finOrigVO.asBigDecimal("NUFIN"), finRepasseVO.asBigDecimal("NUFIN"));
	}

	/**
	 * Finder on the origin and repasse NUFIN pair; the result can be empty.
	 */
	public Collection<WrapperVO> buscarPercentualRepasse(BigDecimal nuFinOrig, BigDecimal nuFinRepasse) throws Exception {
		Object[] params = { nuFinOrig, nuFinRepasse };
		return dwf.findByFinder("TchPercentualRepasse", "NUFINORIG=? AND NUFINREP=?", params);
	}
	
	public WrapperVO buscarFirstPercentualRepasse(DynamicVO finOrigVO, DynamicVO finRepasseVO) throws Exception {
		return buscarFirstPercentualRepasse(finOrigVO.asBigDecimal("NUFIN"), finRepasseVO.asBigDecimal("NUFIN"));
	}
	
	/**
	 * Returns the first row in the collection's iteration order, or null when no percentage row
	 * exists.
	 */
	public WrapperVO buscarFirstPercentualRepasse(BigDecimal nuFinOrig, BigDecimal nuFinRepasse) throws Exception {
		Collection<WrapperVO> percentualColl = buscarPercentualRepasse(nuFinOrig, nuFinRepasse);
		
		if (percentualColl.size() > 0) {
			return percentualColl.iterator().next();
		}

		return null;
	}

	/**
	 * The outer NVL makes the sum zero when the origin has no AD_TGFAPJUR rows, so the cast never
	 * sees a null from an empty match.
	 */
	public BigDecimal buscarVlrComJurOrig(BigDecimal nuFinOrig) throws Exception {
		StringBuilder sqlVlrComOrig = new StringBuilder();
		sqlVlrComOrig.append(" SELECT NVL(SUM(NVL(VLRCOM,0)),0) ");
		sqlVlrComOrig.append(" FROM AD_TGFAPJUR ");
		sqlVlrComOrig.append(" WHERE NUFINORIG = ? ");
		return (BigDecimal) Query.executeByColIndex(sqlVlrComOrig.toString(), nuFinOrig).getFirstValue(0);
	}
	
}
