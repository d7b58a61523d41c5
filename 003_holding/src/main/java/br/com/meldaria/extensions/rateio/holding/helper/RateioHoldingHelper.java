package br.com.meldaria.extensions.rateio.holding.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.NativeQuery;
import br.com.meldaria.motazan.model.dao.ResultSetByIndex;
import br.com.meldaria.motazan.model.dao.WrapperVO;
import br.com.meldaria.motazan.model.utils.NumberUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decides whether a nota enters the holding repasse, and generates its repasse: for each item of
 * the criterion NUCND, a repasse nota billed from the origin nota for the item's partner, and for
 * each receivable title of the origin a payable repasse title of PERCRATEIO % of it.
 */
public class RateioHoldingHelper {

	private static final BigDecimal CEM = BigDecimal.valueOf(100);

	private EntityFacade dwf;
	private JdbcWrapper jdbc;
	private BigDecimal nuNotaOrigem;
	private BigDecimal nuCnd;
	private BigDecimal ordem;
	private boolean calcImpRetidos;
	private DynamicVO criterioVO;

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

	/**
	 * True when the nota is no repasse nota itself and a criterion of its CODEMP and CODTIPOPER
	 * applies; the one of lowest ORDEM then gives NUCND, ORDEM and calcImpRetidos.
	 */
	public boolean entraNoRepasse() throws Exception {
		DynamicVO notaVO = (DynamicVO) dwf.findEntityByPrimaryKey("CabecalhoNota", nuNotaOrigem).getValueObject();
		if (notaVO.getProperty("TCHNUNOTAPAIREP") != null) {
			return false;
		}

		NativeQuery query = new NativeQuery(jdbc);
		query.setSql(" SELECT NUCND, ORDEM, CALCULARIMPOSTO FROM TCHCRH WHERE CODEMP = :CODEMP AND CODTIPOPER = :CODTIPOPER ORDER BY ORDEM ");
		query.setArgument("CODEMP", notaVO.getProperty("CODEMP"));
		query.setArgument("CODTIPOPER", notaVO.getProperty("CODTIPOPER"));
		ResultSetByIndex criterios = query.execute();
		query.releaseResources();

		if (criterios.getRows().isEmpty()) {
			return false;
		}
		nuCnd = (BigDecimal) criterios.getFirstValue(0);
		ordem = (BigDecimal) criterios.getFirstValue(1);
		calcImpRetidos = "S".equals(criterios.getFirstValue(2));
		return true;
	}

	/**
	 * The shares the generation writes, item by item of the criterion: each receivable title of
	 * the origin nota at PERCRATEIO % (less VLRIRF and VLRISS when calcImpRetidos). Writes nothing.
	 */
	public List<Parcela> calcularParcelas() throws Exception {
		Collection<?> criterioColl = dwf.findByDynamicFinder(new FinderWrapper("CriterioRateioHolding", "this.NUCND = ?", nuCnd));
		if (criterioColl.isEmpty()) {
			throw new MGEModelException(String.format("Critério de rateio holding %s não encontrado.", nuCnd));
		}
		criterioVO = (DynamicVO) criterioColl.iterator().next();

		FinderWrapper finderItens = new FinderWrapper("ItemCriterioRateioHolding", "this.NUCND = ?", nuCnd);
		finderItens.setOrderBy("CODPARC");
		Collection<?> itemColl = dwf.findByDynamicFinder(finderItens);
		if (itemColl.isEmpty()) {
			throw new MGEModelException(String.format("Critério de rateio holding %s não possui itens.", nuCnd));
		}

		FinderWrapper finderTitulos = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.RECDESP = 1", nuNotaOrigem);
		finderTitulos.setOrderBy("NUFIN");
		Collection<?> tituloColl = dwf.findByDynamicFinder(finderTitulos);

		List<Parcela> parcelas = new ArrayList<>();
		for (Object item : itemColl) {
			for (Object titulo : tituloColl) {
				DynamicVO finOrigVO = (DynamicVO) titulo;
				BigDecimal vlrBase = finOrigVO.asBigDecimalOrZero("VLRDESDOB");
				if (calcImpRetidos) {
					vlrBase = vlrBase.subtract(finOrigVO.asBigDecimalOrZero("VLRIRF")).subtract(finOrigVO.asBigDecimalOrZero("VLRISS"));
				}
				BigDecimal percRateio = ((DynamicVO) item).asBigDecimalOrZero("PERCRATEIO");
				parcelas.add(new Parcela((DynamicVO) item, finOrigVO, NumberUtil.round(NumberUtil.divide(vlrBase.multiply(percRateio), CEM))));
			}
		}
		return parcelas;
	}

	/**
	 * Generates the repasse of the origin nota with the repasse session properties on, then moves
	 * the repasse titles' due dates and spreads the origin titles' mora onto them.
	 */
	public void gerarRateioNotaSintetico() throws Exception {
		RepassePropertiesHelper properties = new RepassePropertiesHelper();
		try {
			properties.putPropertiesRepasse();

			DynamicVO notaOrigVO = (DynamicVO) dwf.findEntityByPrimaryKey("CabecalhoNota", nuNotaOrigem).getValueObject();
			Set<DynamicVO> titulosOrig = new LinkedHashSet<>();
			DynamicVO itemAtual = null;
			BigDecimal nuNotaRep = null;

			for (Parcela parcela : calcularParcelas()) {
				if (parcela.itemVO != itemAtual) {
					itemAtual = parcela.itemVO;
					nuNotaRep = faturarNotaRepasse(notaOrigVO, itemAtual);
				}
				criarTituloRepasse(parcela, nuNotaRep);
				titulosOrig.add(parcela.finOrigVO);
			}

			PropagadorVencimentoHelper dtVencHelper = new PropagadorVencimentoHelper();
			dtVencHelper.inicializarFeriados();
			for (DynamicVO finOrigVO : titulosOrig) {
				dtVencHelper.calcularVencimentoRepasses(finOrigVO);
				new PropagadorMoraHelper(finOrigVO).propagar();
			}
			dtVencHelper.releaseResources();
		} finally {
			properties.rollbackPropertiesRepasse();
		}
	}

	/**
	 * Bills the origin nota, each item at PERCRATEIO % of its quantity, into the repasse nota of
	 * the criterion item's partner.
	 */
	private BigDecimal faturarNotaRepasse(DynamicVO notaOrigVO, DynamicVO itemCriterioVO) throws Exception {
		Map<BigDecimal, BigDecimal> itensFat = new HashMap<>();
		for (Object itemNota : dwf.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", nuNotaOrigem))) {
			DynamicVO itemNotaVO = (DynamicVO) itemNota;
			itensFat.put(itemNotaVO.asBigDecimal("SEQUENCIA"),
					NumberUtil.divide(itemNotaVO.asBigDecimalOrZero("QTDNEG").multiply(itemCriterioVO.asBigDecimalOrZero("PERCRATEIO")), CEM));
		}

		FaturamentoHolding faturamento = new FaturamentoHolding();
		faturamento.setDtFaturamento(notaOrigVO.asTimestamp("DTFATUR"));
		faturamento.setDtEntradaSaida(notaOrigVO.asTimestamp("DTENTSAI"));
		faturamento.setDtNeg(notaOrigVO.asTimestamp("DTNEG"));
		BigDecimal nuNotaRep = faturamento.faturar(nuNotaOrigem, itensFat, criterioVO.asBigDecimal("CODTIPOPERDEST"), criterioVO.asString("SERIE"));

		WrapperVO notaRepVO = EntityFacadeW.newDWF().findByPK("CabecalhoNota", nuNotaRep);
		notaRepVO.set("TCHNUNOTAPAIREP", nuNotaOrigem);
		notaRepVO.set("CODPARC", itemCriterioVO.getProperty("CODPARC"));
		notaRepVO.persist();
		return nuNotaRep;
	}

	/** The payable repasse title of one share, with its TchPercentualRepasse and Repasse rows. */
	private void criarTituloRepasse(Parcela parcela, BigDecimal nuNotaRep) throws Exception {
		EntityFacadeW dwfW = EntityFacadeW.newDWF();
		BigDecimal percRateio = parcela.itemVO.asBigDecimal("PERCRATEIO");

		DynamicVO finRepVO = dwfW.newVO("Financeiro");
		finRepVO.setProperty("CODEMP", parcela.finOrigVO.getProperty("CODEMP"));
		finRepVO.setProperty("NUNOTA", nuNotaRep);
		finRepVO.setProperty("CODPARC", parcela.itemVO.getProperty("CODPARC"));
		finRepVO.setProperty("RECDESP", BigDecimal.valueOf(-1));
		finRepVO.setProperty("DTVENC", parcela.finOrigVO.getProperty("DTVENC"));
		finRepVO.setProperty("DTVENCINIC", parcela.finOrigVO.getProperty("DTVENCINIC"));
		finRepVO.setProperty("VLRDESDOB", parcela.valor);
		finRepVO.setProperty("VLRJURO", BigDecimal.ZERO);
		finRepVO.setProperty("VLRMULTA", BigDecimal.ZERO);
		finRepVO.setProperty("VLRDESC", BigDecimal.ZERO);
		finRepVO.setProperty("TCHNUFINPAIREP", parcela.finOrigVO.getProperty("NUFIN"));
		finRepVO.setProperty("TCHNUNOTAPAIREP", nuNotaOrigem);
		dwfW.createEntity("Financeiro", finRepVO);

		DynamicVO percentualRepasseVO = dwfW.newVO("TchPercentualRepasse");
		percentualRepasseVO.setProperty("NUFINORIG", parcela.finOrigVO.getProperty("NUFIN"));
		percentualRepasseVO.setProperty("NUFINREP", finRepVO.getProperty("NUFIN"));
		percentualRepasseVO.setProperty("PERCRATEIO", percRateio);
		dwfW.createEntity("TchPercentualRepasse", percentualRepasseVO);

		DynamicVO repasseVO = dwfW.newVO("Repasse");
		repasseVO.setProperty("NUFINORIG", parcela.finOrigVO.getProperty("NUFIN"));
		repasseVO.setProperty("NUFINREC", BigDecimal.ZERO);
		repasseVO.setProperty("NUFINDESP", finRepVO.getProperty("NUFIN"));
		repasseVO.setProperty("NUCND", nuCnd);
		repasseVO.setProperty("PERCRATEIO", percRateio);
		repasseVO.setProperty("VALORRATEIO", parcela.valor);
		repasseVO.setProperty("NUNOTA", nuNotaOrigem);
		dwfW.createEntity("Repasse", repasseVO);
	}

	/** One share of the repasse: an origin title passed on to a criterion item's partner. */
	public static class Parcela {
		public final DynamicVO itemVO;
		public final DynamicVO finOrigVO;
		public final BigDecimal valor;

		public Parcela(DynamicVO itemVO, DynamicVO finOrigVO, BigDecimal valor) {
			this.itemVO = itemVO;
			this.finOrigVO = finOrigVO;
			this.valor = valor;
		}
	}
}
