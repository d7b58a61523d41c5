/*
 * Settles the repasse titles that hang off an origin financial title once that origin is settled.
 * The origin is read through the NUFINORIG of the request row, and its TCHNUNOTA is handed back to
 * the caller through the nuNota wrapper. There are two paths. When the origin was settled into its
 * company's loss account, each child repasse is fully discounted and settled into the loss bank
 * account. When the origin belongs to a partial-settlement acerto, repasses are moved or split
 * between the settled origin and the acerto's pending origin, and matching Repasse rows are added.
 * The holiday data that PropagadorVencimentoHelper uses for due dates is loaded first and released
 * at the end.
 */
package br.com.meldaria.extensions.rateio.holding.helper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.Query;
import br.com.meldaria.motazan.model.dao.ResultSetByIndex;
import br.com.meldaria.motazan.model.dao.WrapperVO;
import br.com.meldaria.motazan.model.utils.NumberUtil;

import com.meldaria.util.FinalWrapper;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance works on one request row; processarBaixados is its only public entry point and
 * reads and writes the fields below.
 */
public class BaixarRepasseHelper {

	/**
	 * One facade serves every lookup, insert and removal in the class.
	 */
	private EntityFacadeW dwf = EntityFacadeW.newDWF();
	/**
	 * Output for the caller: receives the origin's TCHNUNOTA, or zero when that field is empty.
	 */
	private FinalWrapper<BigDecimal> nuNota;
	/**
	 * Request row whose NUFINORIG names the origin title; in the loss path it is removed and
	 * re-created as TchFilaBaixar.
	 */
	private WrapperVO baixarRepasseVO;

	public BaixarRepasseHelper(FinalWrapper<BigDecimal> nuNota, WrapperVO baixarRepasseVO) {
		this.nuNota = nuNota;
		this.baixarRepasseVO = baixarRepasseVO;
	}

	/**
	 * Each call takes a fresh value from sequence SEQ_TCHBPR, so every split gets its own acerto
	 * number shared by its two TchBaixaParcial rows.
	 */
	private BigDecimal gerarNroAcerto() throws Exception {
		StringBuilder sql = new StringBuilder();

		sql.append(" SELECT SEQ_TCHBPR.NEXTVAL ");
		sql.append(" FROM DUAL ");

		return (BigDecimal) Query.executeByColIndex(sql.toString()).getFirstValue(0);
	}

	public void processarBaixados() throws Exception {
		PropagadorVencimentoHelper dtVencHelper = new PropagadorVencimentoHelper();
		// Holidays must be loaded before any calcularVencimentoRepasses call below.
		dtVencHelper.inicializarFeriados();

		WrapperVO finOrigVO = dwf.findByPK("Financeiro", baixarRepasseVO.get("NUFINORIG"));
		// Set before the DHBAIXA check, so the caller receives the note number even when the
		// origin is still open and nothing else is done.
		nuNota.setWrapperReference(finOrigVO.asBigDecimalOrZero("TCHNUNOTA"));

		if (finOrigVO.get("DHBAIXA") != null) {
			DynamicVO empresaFinOrigVO = dwf.findByPK("EmpresaFinanceiro", finOrigVO.get("CODEMP"));
			// Both sides default to zero, so an origin without a bank account matches a company
			// with no loss account configured and takes this path.
			if (finOrigVO.asBigDecimalOrZero("CODCTABCOINT")
					.compareTo(empresaFinOrigVO.asBigDecimalOrZero("TCHCODCTABCOINTPERDA")) == 0) {
				dtVencHelper.calcularVencimentoRepasses(finOrigVO);

				Collection<WrapperVO> finRepasseColl = dwf.findByFinder("Financeiro", "TCHNUFINPAIREP=?",
						finOrigVO.get("NUFIN"));
				for (WrapperVO finRepasseVO : finRepasseColl) {
					// Interest and fine are cleared and the discount equals the whole unfolded
					// value, so the settlement carries no amount beyond the discount.
					finRepasseVO.set("VLRJURO", BigDecimal.ZERO);
					finRepasseVO.set("VLRMULTA", BigDecimal.ZERO);
					finRepasseVO.set("VLRDESC", finRepasseVO.get("VLRDESDOB"));
					finRepasseVO.set("PDD", finOrigVO.get("PDD"));
					finRepasseVO.persist();

					DynamicVO empresaFinanceiroVO = dwf.findByPK("EmpresaFinanceiro",
							finRepasseVO.get("CODEMP"));
					DynamicVO contaBancariaPerdaVO = empresaFinanceiroVO.asDymamicVO("TchContaBancariaPerda");
					// Reached after this repasse was already persisted with its discount, so the
					// error interrupts the loop partway.
					if (contaBancariaPerdaVO == null) {
						throw new MGEModelException(
								String.format("Empresa %s não possui conta de perda configurada.", finRepasseVO.get("CODEMP")));
					}

					BaixaHelper helper = new BaixaHelper(finRepasseVO.asBigDecimal("NUFIN"),
							AuthenticationInfo.getCurrent().getUserID(), TimeUtils.getNow());
					// The settlement data is built as of now, and its bank account is then
					// replaced with the company's loss account.
					DadosBaixa dadosBaixa = helper.montaDadosBaixa(TimeUtils.getNow(), false, false);
					dadosBaixa.setImprimeRecibo(false);
					dadosBaixa.setRegimeCaixa(false);
					dadosBaixa.getDadosBancarios().setCodConta(contaBancariaPerdaVO.asBigDecimal("CODCTABCOINT"));
					dadosBaixa.getDadosBancarios().setCodBanco(contaBancariaPerdaVO.asBigDecimal("CODBCO"));

					// The request row is removed before each settlement and re-created under
					// TchFilaBaixar after it, once per repasse.
					baixarRepasseVO.remove();

					helper.baixar(dadosBaixa);
					dwf.createEntity("TchFilaBaixar", baixarRepasseVO);
				}
			} else {

				/**
				 * Origem baixada com acerto de baixa parcial: liga os repasses à origem
				 * baixada, propaga mora e vencimento, divide os repasses pendentes e gera os
				 * registros em Repasse sem duplicar os existentes.
				 */

				StringBuilder sqlNuAcertoOrig = new StringBuilder();
				// Looks up the origin's partial acerto ('P'); more than one number is an error,
				// and none leaves this path with nothing to do.
				sqlNuAcertoOrig.append(" SELECT DISTINCT NUACERTO ");
				sqlNuAcertoOrig.append(" FROM TGFFRE ");
				sqlNuAcertoOrig.append(" WHERE NUFIN = ? ");
				sqlNuAcertoOrig.append(" AND TIPACERTO = 'P' ");
				sqlNuAcertoOrig.append(" AND NUACERTO IS NOT NULL ");
				ResultSetByIndex rsetNuAcertoOrig = Query.executeByColIndex(sqlNuAcertoOrig.toString(),
						finOrigVO.getProperty("NUFIN"));
				if (rsetNuAcertoOrig.getRows().size() > 1) {
					throw new MGEModelException(String.format("Existe mais de um nro. de acerto vinculado a esse título %s.",
							finOrigVO.getProperty("NUFIN")));
				} else if (rsetNuAcertoOrig.getRows().size() > 0) {
					BigDecimal nuAcertoOrig = (BigDecimal) rsetNuAcertoOrig.getFirstValue(0);

					// Valida o acerto de baixa da origem.
					AcertoBaixaInfo acertoInfo = AcertoBaixaInfo.load(nuAcertoOrig);
					acertoInfo.validar();

					// totalizar loads the acerto's titles and the values read later through
					// getVlrBaixa, getVlrLiquido and getTitulosAcertoColl.
					TotalizadorAcertoHelper totalAcertoOrig = new TotalizadorAcertoHelper(nuAcertoOrig);
					totalAcertoOrig.totalizar();

					WrapperVO finOrigPendenteVO = null;
					// At most one title of the acerto may still be open; that title becomes the
					// pending origin that receives the remainders.
					for (WrapperVO finOrigAcertoVO : totalAcertoOrig.getTitulosAcertoColl()) {
						if (finOrigAcertoVO.get("DHBAIXA") == null) {
							if (finOrigPendenteVO != null) {
								throw new MGEModelException(
										String.format("Existe mais de um título pendente no acerto do título %s.",
												finOrigVO.get("NUFIN")));
							} else {
								finOrigPendenteVO = finOrigAcertoVO;
							}
						}
					}

					// With every acerto title settled there is nothing to split: only mora and due
					// dates are propagated from the settled origin.
					if (finOrigPendenteVO == null) {
						PropagadorMoraHelper moraHelper = new PropagadorMoraHelper(finOrigVO);
						moraHelper.propagar();
						dtVencHelper.calcularVencimentoRepasses(finOrigVO);
					} else {

						// Movendo os repasses da origem pendente para a origem baixada.
						Collection<WrapperVO> moverRepasseColl = dwf.findByFinder("Financeiro", "TCHNUFINPAIREP=?",
								finOrigPendenteVO.get("NUFIN"));
						for (WrapperVO repasseVO : moverRepasseColl) {
							repasseVO.set("TCHNUFINPAIREP", finOrigVO.get("NUFIN"));
							repasseVO.persist();
						}

						PropagadorMoraHelper moraHelper = new PropagadorMoraHelper(finOrigVO);
						moraHelper.propagar();

						/**
						 * Tratando as baixas parciais. Cenários: - Existe acerto de repasse com 1 ou
						 * mais títulos repasses não baixados - Existe baixa parcial propagada nos
						 * repasses da origem (não deve ter acerto). Se existir acerto, localiza o
						 * título de repasse pendente e o liga à origem baixada.
						 */
						BigDecimal vlrBaixaAcertoOrig = totalAcertoOrig.getVlrBaixa();
						// The acerto's settled amount must be positive before it drives the split.
						if (BigDecimal.ZERO.compareTo(vlrBaixaAcertoOrig) >= 0) {
							throw new MGEModelException(
									"Baixa parcial de título origem de repasse não pode ser menor ou igual a zero.");
						}

						BigDecimal vlrLiquidoAcertoOrig = totalAcertoOrig.getVlrLiquido();
						BigDecimal vlrBaixaOrig = finOrigVO.asBigDecimalOrZero("VLRBAIXA");
						// Share of the acerto's net value that this origin settled, e.g. VLRBAIXA
						// 400 over net 1000 gives 0.4.
						BigDecimal percBaixaOrig = NumberUtil.divide(vlrBaixaOrig, vlrLiquidoAcertoOrig);

						// Collects the repasses of every title in the acerto, including those just
						// re-parented from the pending origin.
						Collection<WrapperVO> finRepasseColl = new ArrayList<>();
						for (WrapperVO tituloAcertoVO : totalAcertoOrig.getTitulosAcertoColl()) {
							finRepasseColl.addAll(dwf.findByFinder("Financeiro", "TCHNUFINPAIREP=?",
									tituloAcertoVO.get("NUFIN")));
						}
						StringBuilder sqlNuAcertoRepasse = new StringBuilder();
						sqlNuAcertoRepasse.append(" SELECT DISTINCT NUACERTO ");
						sqlNuAcertoRepasse.append(" FROM TCHBPR ");
						sqlNuAcertoRepasse.append(" WHERE NUFIN = ? ");
						ResultSetByIndex rsetAcertoRepasse = null;

						// Repasses found in TCHBPR are grouped by acerto number and totalled once
						// per number; the rest go to titulosRepasseBaixar for a direct split.
						Map<BigDecimal, TotalizadorBaixaHelper> acertosRepasse = new HashMap<BigDecimal, TotalizadorBaixaHelper>();
						List<WrapperVO> titulosRepasseBaixar = new ArrayList<>();
						for (WrapperVO finRepasseVO : finRepasseColl) {
							rsetAcertoRepasse = Query.executeByColIndex(sqlNuAcertoRepasse.toString(),
									finRepasseVO.get("NUFIN"));

							if (rsetAcertoRepasse.getRows().size() > 1) {
								throw new MGEModelException(
										String.format("Existe mais de um nro. de acerto vinculado a esse título %s.",
												finRepasseVO.get("NUFIN")));
							} else if (rsetAcertoRepasse.getRows().size() > 0) {
								BigDecimal nuAcertoRepasse = (BigDecimal) rsetAcertoRepasse.getFirstValue(0);

								if (!acertosRepasse.containsKey(nuAcertoRepasse)) {
									TotalizadorBaixaHelper totalAcertoRepasse = new TotalizadorBaixaHelper(
											nuAcertoRepasse);
									totalAcertoRepasse.totalizar();
									acertosRepasse.put(nuAcertoRepasse, totalAcertoRepasse);
								}

							} else {
								titulosRepasseBaixar.add(finRepasseVO);
							}
						}

						// A mix of both kinds is rejected, because only one of the two split paths
						// below may run.
						if (acertosRepasse.size() > 0 && titulosRepasseBaixar.size() > 0) {
							throw new MGEModelException("Baixa parcial na origem não propagada corretamente nos repasses.");
						}

						FinanceiroInfo info = new FinanceiroInfo();

						/*
						 * Atualiza todos os títulos repasses da origem ainda em aberto: divide o
						 * valor em um repasse ligado à origem baixada e um restante ligado à origem
						 * pendente, copiando o percentual e gerando o acerto parcial.
						 */
						if (titulosRepasseBaixar.size() > 0) {
							// Worked example: VLRLIQUIDO -250 gives abs 250; at 0.4 valorBaixar is
							// 100 and valorRestante 150. VLRDESDOB drops by 150 and a clone
							// carries the 150. Only the remainder is rounded, so any rounding
							// difference stays on the re-parented title.
							for (WrapperVO finRepasseVO : titulosRepasseBaixar) {
								BigDecimal valorBaixar = percBaixaOrig
										.multiply(finRepasseVO.asBigDecimalOrZero("VLRLIQUIDO").abs());
								BigDecimal valorRestante = NumberUtil.round(finRepasseVO.asBigDecimalOrZero("VLRLIQUIDO").abs()
										.subtract(valorBaixar));
								finRepasseVO.setProperty("TCHNUFINPAIREP", finOrigVO.get("NUFIN"));
								finRepasseVO.set("VLRDESDOB", finRepasseVO.asBigDecimalOrZero("VLRDESDOB").subtract(valorRestante));
								finRepasseVO.persist();

								// Clearing references and NUFIN makes createEntity insert a new
								// title; interest, fine and discount start at zero, so those
								// charges stay on the original.
								DynamicVO finRepasseRestanteVO = finRepasseVO.buildClone();
								finRepasseRestanteVO.clearReferences();
								finRepasseRestanteVO.setProperty("NUFIN", null);
								finRepasseRestanteVO.setProperty("VLRDESDOB", valorRestante);
								finRepasseRestanteVO.setProperty("VLRJURO", BigDecimal.ZERO);
								finRepasseRestanteVO.setProperty("VLRMULTA", BigDecimal.ZERO);
								finRepasseRestanteVO.setProperty("VLRDESC", BigDecimal.ZERO);
								finRepasseRestanteVO.setProperty("TCHNUFINPAIREP", finOrigPendenteVO.get("NUFIN"));
								dwf.createEntity("Financeiro", finRepasseRestanteVO);

								// Copies the first percentage row of the settled origin and this
								// repasse onto the pair of pending origin and new remainder title.
								DynamicVO percentualRepasseVO = info.buscarFirstPercentualRepasse(finOrigVO, finRepasseVO)
										.buildClone();
								percentualRepasseVO.setProperty("NUFINORIG", finOrigPendenteVO.getProperty("NUFIN"));
								percentualRepasseVO.setProperty("NUFINREP", finRepasseRestanteVO.getProperty("NUFIN"));
								dwf.createEntity("TchPercentualRepasse", percentualRepasseVO);

								// Gera uma baixa parcial para o repasse atual e também para o novo
								// repasse criado.
								BigDecimal nroAcerto = gerarNroAcerto();

								DynamicVO baixaParcialVO = dwf.newVO("TchBaixaParcial");
								baixaParcialVO.setProperty("NUACERTO", nroAcerto);
								baixaParcialVO.setProperty("NUFIN", finRepasseVO.get("NUFIN"));
								dwf.createEntity("TchBaixaParcial", baixaParcialVO);

								baixaParcialVO = dwf.newVO("TchBaixaParcial");
								baixaParcialVO.setProperty("NUACERTO", nroAcerto);
								baixaParcialVO.setProperty("NUFIN", finRepasseRestanteVO.getProperty("NUFIN"));
								dwf.createEntity("TchBaixaParcial", baixaParcialVO);
							}
						} else if (acertosRepasse.size() > 0) {
							// Each repasse acerto must hold exactly one open title; that title is
							// re-parented to the settled origin and split.
							for (Map.Entry<BigDecimal, TotalizadorBaixaHelper> acertoRepasseEntry : acertosRepasse.entrySet()) {
								BigDecimal nuAcertoRepasse = acertoRepasseEntry.getKey();
								TotalizadorBaixaHelper totalAcertoRepasse = acertoRepasseEntry.getValue();

								int qtdPendente = 0;
								WrapperVO finRepassePendenteVO = null;
								for (WrapperVO finRepasseVO : totalAcertoRepasse.getTitulosAcertoColl()) {
									if (finRepasseVO.get("DHBAIXA") == null) {
										qtdPendente++;
										finRepassePendenteVO = finRepasseVO;
									}
								}

								if (qtdPendente > 1) {
									throw new MGEModelException(String.format(
											"Título %s está vinculado a um acerto %s de baixa parcial, com mais de um título pendente.",
											finRepassePendenteVO.get("NUFIN"), nuAcertoRepasse));
								} else if (qtdPendente == 0) {
									throw new MGEModelException(
											String.format("O acerto %s não possui nenhum título pendente.", nuAcertoRepasse));
								}

								finRepassePendenteVO.set("TCHNUFINPAIREP", finOrigVO.getProperty("NUFIN"));
								finRepassePendenteVO.persist();

								BigDecimal vlrLiquidoRepasse = totalAcertoRepasse.getVlrLiquido();
								// The amount to settle comes from the acerto's total net value,
								// not the single title. E.g. net 500 at 0.4 gives 200; with a
								// pending VLRLIQUIDO of 300 the remainder is 100.
								BigDecimal valorBaixar = percBaixaOrig.multiply(vlrLiquidoRepasse);
								BigDecimal valorRestante = NumberUtil.round(finRepassePendenteVO.asBigDecimalOrZero("VLRLIQUIDO")
										.abs().subtract(valorBaixar));
								finRepassePendenteVO.set("VLRDESDOB",
										finRepassePendenteVO.asBigDecimalOrZero("VLRDESDOB").subtract(valorRestante));
								finRepassePendenteVO.persist();

								DynamicVO finRepasseRestanteVO = finRepassePendenteVO.buildClone();
								finRepasseRestanteVO.clearReferences();
								finRepasseRestanteVO.setProperty("NUFIN", null);
								finRepasseRestanteVO.setProperty("VLRDESDOB", valorRestante);
								finRepasseRestanteVO.setProperty("VLRJURO", BigDecimal.ZERO);
								finRepasseRestanteVO.setProperty("VLRMULTA", BigDecimal.ZERO);
								finRepasseRestanteVO.setProperty("VLRDESC", BigDecimal.ZERO);
								finRepasseRestanteVO.setProperty("TCHNUFINPAIREP", finOrigPendenteVO.get("NUFIN"));
								dwf.createEntity("Financeiro", finRepasseRestanteVO);

								DynamicVO percentualRepasseVO = info.buscarFirstPercentualRepasse(finOrigVO, finRepassePendenteVO)
										.buildClone();
								percentualRepasseVO.setProperty("NUFINORIG", finOrigPendenteVO.getProperty("NUFIN"));
								percentualRepasseVO.setProperty("NUFINREP", finRepasseRestanteVO.getProperty("NUFIN"));
								dwf.createEntity("TchPercentualRepasse", percentualRepasseVO);

								// The remainder joins the existing repasse acerto, so no new
								// sequence number is drawn here.
								DynamicVO baixaParcialVO = dwf.newVO("TchBaixaParcial");
								baixaParcialVO.setProperty("NUFIN", finRepasseRestanteVO.getProperty("NUFIN"));
								baixaParcialVO.setProperty("NUACERTO", nuAcertoRepasse);
								dwf.createEntity("TchBaixaParcial", baixaParcialVO);
							}
						}

						// Recomputes due dates from the pending origin, which now parents the
						// remainder titles.
						dtVencHelper.calcularVencimentoRepasses(finOrigPendenteVO);

						Set<BigDecimal> nuCriterioSet = new HashSet<>();
						BigDecimal percRateioMedio = BigDecimal.ZERO;
						int qtdTotalRateioMedia = 0;

						// Repasses under either origin receive Repasse rows for every criterion
						// already used by any of them.
						Collection<WrapperVO> finRepLigarFRPColl = dwf.findByFinder("Financeiro",
								"TCHNUFINPAIREP IN(?,?)", new Object[] { finOrigVO.get("NUFIN"), finOrigPendenteVO.get("NUFIN") });
						for (WrapperVO finRepasseVO : finRepLigarFRPColl) {
							// Existing Repasse rows are matched on this repasse's parent and on
							// its number as receivable or payable.
							String whereRepasse = "NUFINORIG=? AND (NUFINREC=? OR NUFINDESP=?)";
							Object[] paramsRepasse = new Object[] { finRepasseVO.get("TCHNUFINPAIREP"), finRepasseVO.get("NUFIN"),
									finRepasseVO.get("NUFIN") };
							Collection<WrapperVO> repasseColl = dwf.findByFinder("Repasse", whereRepasse, paramsRepasse);
							for (WrapperVO repasseVO : repasseColl) {
								nuCriterioSet.add(repasseVO.asBigDecimal("NUCND"));

								percRateioMedio = percRateioMedio.add(repasseVO.asBigDecimalOrZero("PERCRATEIO"));
								qtdTotalRateioMedia++;
							}
						}
						// Plain average of existing PERCRATEIO values, e.g. 30 and 50 give 40,
						// applied to every new row.
						percRateioMedio = NumberUtil.divide(percRateioMedio, BigDecimal.valueOf(qtdTotalRateioMedia));

						for (WrapperVO finRepasseVO : finRepLigarFRPColl) {
							for (BigDecimal nuCriterio : nuCriterioSet) {
								DynamicVO repasseVO = dwf.newVO("Repasse");
								repasseVO.setProperty("NUFINORIG", finRepasseVO.getProperty("TCHNUFINPAIREP"));
								// RECDESP 1 fills NUFINREC and -1 fills NUFINDESP; the other
								// column gets zero, which the lookup below matches on.
								repasseVO.setProperty("NUFINREC",
										finRepasseVO.asInt("RECDESP") == 1 ? finRepasseVO.getProperty("NUFIN") : BigDecimal.ZERO);
								repasseVO.setProperty("NUFINDESP", finRepasseVO.asInt("RECDESP") == -1
										? finRepasseVO.getProperty("NUFIN")
										: BigDecimal.ZERO);
								repasseVO.setProperty("NUCND", nuCriterio);
								repasseVO.setProperty("PERCRATEIO", percRateioMedio);
								repasseVO.setProperty("VALORRATEIO", finRepasseVO.asBigDecimalOrZero("VLRDESDOB"));

								Object[] pkRepasse = new Object[] { repasseVO.getProperty("NUFINORIG"),
										repasseVO.getProperty("NUFINREC"), repasseVO.getProperty("NUFINDESP"),
										repasseVO.getProperty("NUCND") };
								// A row is inserted only when no row has the same origin,
								// receivable, payable and criterion, so existing rows and reruns
								// are not duplicated.
								if(dwf.findByFinder("Repasse", "NUFINORIG=? AND NUFINREC=? AND NUFINDESP=? AND NUCND=?", pkRepasse).isEmpty()) {
									dwf.createEntity("Repasse", repasseVO);
								}
							}
						}

					}
				}
			}
		}

		// Pairs with inicializarFeriados at the start; it is reached only when no exception was
		// thrown above.
		dtVencHelper.releaseResources();
	}

}
