/*
 * Mirrors a completed renegotiation of origin titles onto their repasse titles. It validates
 * through RenegociacaoInfo and propagates mora on the old origin titles. It then groups the old
 * titles' repasse children by TCHNUNOTA. For each note, the platform RenegociacaoHelper replaces
 * those children with clones sized in proportion to the new origin titles. TchPercentualRepasse
 * and Repasse rows are then written and the parent links restored. Last, mora and due dates are
 * propagated from the new origin titles, with PropagadorVencimentoHelper handling the dates.
 */
package br.com.meldaria.extensions.rateio.holding.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.WrapperVO;
import br.com.meldaria.motazan.model.utils.NumberUtil;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RenegociarRepassesHelper {
    private EntityFacadeW dwf;
    private WrapperVO renegociarRepasseVO;

    public RenegociarRepassesHelper(WrapperVO renegociarRepasseVO) {
        this.dwf = EntityFacadeW.newDWF();
        this.renegociarRepasseVO = renegociarRepasseVO;
    }

    public void renegociarRepasses() throws Exception {
        // Validation throws before any record is written.
        RenegociacaoInfo renegInfo = RenegociacaoInfo.load(renegociarRepasseVO.asBigDecimal("NURENEG"));
        renegInfo.validar();

        FinanceiroInfo info = new FinanceiroInfo();
        Collection<WrapperVO> finRenegOrigColl = dwf.findByFinder("Financeiro", "RECDESP = 0 AND ABS(NURENEG)=ABS(?)", renegociarRepasseVO.get("NURENEG"));
        // Only new titles with RECDESP exactly 1 are taken here.
        Collection<WrapperVO> finNovoOrigColl  = dwf.findByFinder("Financeiro", "RECDESP = 1 AND ABS(NURENEG)=ABS(?)", renegociarRepasseVO.get("NURENEG"));

        // This total is the denominator for every new title's share (percFinNovoOrig below).
        BigDecimal vlrTotalRenegOrig = BigDecimal.ZERO;

        // For example, old titles of 600 and 400 give a total of 1000.
        for (WrapperVO finRenegOrigVO : finRenegOrigColl) {
            vlrTotalRenegOrig = vlrTotalRenegOrig.add(finRenegOrigVO.asBigDecimalOrZero("VLRDESDOB"));

            // Runs for each old origin title before their repasse children are read in the next
            // loop.
            PropagadorMoraHelper moraHelper = new PropagadorMoraHelper(finRenegOrigVO);
            moraHelper.propagar();
        }

        Map<BigDecimal, Collection<WrapperVO>> finRepRenegByNuNota = new HashMap<>();

        for (WrapperVO finRenegOrigVO : finRenegOrigColl) {
            // No DHBAIXA filter, so settled children are included as well.
            Collection<WrapperVO> finRenegRepColl = dwf.findByFinder("Financeiro", "TCHNUFINPAIREP=?", finRenegOrigVO.get("NUFIN"));

            for (WrapperVO finRenegRepVO : finRenegRepColl) {
                // Each note gets its own HashSet, created with the first child found for it. Every
                // group therefore holds at least one title.
                Collection<WrapperVO> finRenegRepByNotaColl = finRepRenegByNuNota.get(finRenegRepVO.get("TCHNUNOTA"));

                if (finRenegRepByNotaColl == null) {
                    finRenegRepByNotaColl = new HashSet<>();
                    finRenegRepByNotaColl.add(finRenegRepVO);
                    finRepRenegByNuNota.put(finRenegRepVO.asBigDecimal("TCHNUNOTA"), finRenegRepByNotaColl);
                } else {
                    finRenegRepByNotaColl.add(finRenegRepVO);
                }
            }
        }

        for (Map.Entry<BigDecimal, Collection<WrapperVO>> entry : finRepRenegByNuNota.entrySet()) {
            BigDecimal nuNotaRep = entry.getKey();
            Collection<WrapperVO> finRepRenegByNotaColl = entry.getValue();

            WrapperVO notaRepVO = dwf.findByPK("CabecalhoNota", nuNotaRep);

            // A note whose STATUSNOTA is not "L" aborts the whole method at that point.
            if (!"L".equals(notaRepVO.get("STATUSNOTA"))) {
                throw new MGEModelException(String.format("A nota de repasse %s não está confirmada. É obrigatório confirmar.", nuNotaRep));
            }

            BigDecimal vlrTotalRenegRep = BigDecimal.ZERO;
            BigDecimal vlrTotalJuroRenegRep = BigDecimal.ZERO;
            BigDecimal vlrTotalMultaRenegRep = BigDecimal.ZERO;
            BigDecimal vlrTotalDescRenegRep = BigDecimal.ZERO;

            // Per-note totals of value, interest, fine and discount. Each new clone receives its
            // share of these.
            for (WrapperVO finRenegRepVO : finRepRenegByNotaColl) {
                vlrTotalRenegRep = vlrTotalRenegRep.add(finRenegRepVO.asBigDecimalOrZero("VLRDESDOB"));
                vlrTotalJuroRenegRep  = vlrTotalJuroRenegRep.add(finRenegRepVO.asBigDecimalOrZero("VLRJURO"));
                vlrTotalMultaRenegRep = vlrTotalMultaRenegRep.add(finRenegRepVO.asBigDecimalOrZero("VLRMULTA"));
                vlrTotalDescRenegRep  = vlrTotalDescRenegRep.add(finRenegRepVO.asBigDecimalOrZero("VLRDESC"));
            }

            Collection<PersistentLocalEntity> parcelaOrigColl = new ArrayList<>();

            DadosRenegociacao dadosReneg = new DadosRenegociacao();

            // Settings passed to the platform renegotiation: no mora discount, no kept nosso
            // número and no rateio copy.
            dadosReneg.setNureneg(BigDecimal.ZERO);
            dadosReneg.setManterNossoNumero(false);
            dadosReneg.setDescontoMultasJuros(0);
            dadosReneg.setRenegContatoDif(true);
            dadosReneg.setAtualizaMetas(false);
            dadosReneg.setCopiarRateio(false);

            for (WrapperVO finRepRenegVO : finRepRenegByNotaColl) {
                BigDecimal nufin = finRepRenegVO.asBigDecimal("NUFIN");
                BigDecimal vlrJuro = finRepRenegVO.asBigDecimalOrZero("VLRJURO");
                BigDecimal vlrMulta = finRepRenegVO.asBigDecimalOrZero("VLRMULTA");

                // Each child is registered as an original title carrying its own interest and
                // fine. It is also added to parcelaOrigColl, the list the renegotiation replaces.
                dadosReneg.addTitOriginal(new DadosRenegociacao.Financeiro(nufin, vlrJuro, vlrMulta));

                parcelaOrigColl.add(finRepRenegVO);
            }

            Map<DynamicVO, DynamicVO> finNovoOrigByFinNovoRep = new HashMap<>();

            for (WrapperVO finNovoOrigVO : finNovoOrigColl) {
                // Clona o objeto, para não modificar o da coleção modificada pela renegociação
                DynamicVO finNovoRepVO = finRepRenegByNotaColl.iterator().next().buildClone();

                // Zera a chave primária do clone
                finNovoRepVO.setPrimaryKey(null);
                // NUFIN is cleared too, so the clone carries no existing title number before
                // renegociar.
                finNovoRepVO.setProperty("NUFIN", null);
                
                // Remove as referências herdadas do título clonado
                finNovoRepVO.clearReferences();

                // Share of this new origin title in the old total. With new titles of 250 and 750
                // against 1000, the shares are 0.25 and 0.75. A repasse total of 200 then gives 50
                // and 150. Each share is rounded on its own, so the parts can differ from the
                // total by a cent.
                BigDecimal percFinNovoOrig = NumberUtil.divide(finNovoOrigVO.asBigDecimalOrZero("VLRDESDOB"), vlrTotalRenegOrig);

                finNovoRepVO.setProperty("VLRDESDOB", NumberUtil.round(vlrTotalRenegRep.multiply(percFinNovoOrig)));
                finNovoRepVO.setProperty("VLRJURO",   NumberUtil.round(vlrTotalJuroRenegRep.multiply(percFinNovoOrig)));
                finNovoRepVO.setProperty("VLRMULTA",  NumberUtil.round(vlrTotalMultaRenegRep.multiply(percFinNovoOrig)));
                finNovoRepVO.setProperty("VLRDESC",   NumberUtil.round(vlrTotalDescRenegRep.multiply(percFinNovoOrig)));
                // Parent links are cleared here and set again after renegociar, once the clone has
                // a NUFIN.
                finNovoRepVO.setProperty("TCHNUFINPAIREP", null);
                finNovoRepVO.setProperty("TCHNUNOTAPAIREP", null);

                dadosReneg.addTitParcelado(finNovoRepVO);

                // Keyed by the clone object itself. The NUFIN read from it after renegociar is
                // whatever the renegotiation left on it.
                finNovoOrigByFinNovoRep.put(finNovoRepVO, finNovoOrigVO);
            }

            try {
                // The flag is set only around renegociar and is set back to FALSE afterwards, even
                // on failure.
                JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.TRUE);
                RenegociacaoHelper.setupContext(ServiceContext.getCurrent());
                RenegociacaoHelper negHelper = new RenegociacaoHelper();
                negHelper.setCodigoUsuario(AuthenticationInfo.getCurrent().getUserID());
                negHelper.setDadosRenegociacao(dadosReneg);
                negHelper.renegociar(parcelaOrigColl);
            } finally {
                JapeSession.putProperty("mov.financeiro.renegociacao", Boolean.FALSE);
            }

            BigDecimal percRateioMedioNota = BigDecimal.ZERO;
            Set<BigDecimal> nuCriterioSet = new HashSet<>();

            // Averages PERCRATEIO from the first percentual row of each child, counting a missing
            // row as 0. For example, 40, 60 and one missing give 100 / 3 ≈ 33.33. The same loop
            // collects the NUCND criteria from the Repasse rows between each child and its origin.
            for (WrapperVO finRepRenegVO : finRepRenegByNotaColl) {
                BigDecimal percRateio = BigDecimal.ZERO;
                BigDecimal nuFinOrig  = finRepRenegVO.asBigDecimal("TCHNUFINPAIREP");
                BigDecimal nuFinRep   = finRepRenegVO.asBigDecimal("NUFIN");

                WrapperVO percentualVO = info.buscarFirstPercentualRepasse(nuFinOrig, nuFinRep);

                if (percentualVO != null) {
                    percRateio = percentualVO.asBigDecimalOrZero("PERCRATEIO");
                }

                percRateioMedioNota = percRateioMedioNota.add(percRateio);

                String whereRepasse = "NUFINORIG=? AND (NUFINREC=? OR NUFINDESP=?)";
                Object[] paramsRepasse = new Object[]{nuFinOrig, nuFinRep, nuFinRep};

                Collection<WrapperVO> repasseColl = dwf.findByFinder("Repasse", whereRepasse, paramsRepasse);

                for (WrapperVO repasseVO : repasseColl) {
                    nuCriterioSet.add(repasseVO.asBigDecimal("NUCND"));
                }
            }

            // The divisor is the group size, which is at least 1.
            percRateioMedioNota = NumberUtil.divide(percRateioMedioNota, BigDecimal.valueOf(finRepRenegByNotaColl.size()));

            EntityFacade entityFacade = dwf.getDWF();

            for (Map.Entry<DynamicVO, DynamicVO> origRepEntry : finNovoOrigByFinNovoRep.entrySet()) {
                DynamicVO finNovoRepVO = origRepEntry.getKey();
                DynamicVO finNovoOrigVO = origRepEntry.getValue();

                // One TchPercentualRepasse row per clone, linking it to its new origin title with
                // the note's average.
                DynamicVO percentualRepasseVO = dwf.newVO("TchPercentualRepasse");
                percentualRepasseVO.setProperty("NUFINORIG",  finNovoOrigVO.getProperty("NUFIN"));
                percentualRepasseVO.setProperty("NUFINREP",   finNovoRepVO.getProperty("NUFIN"));
                percentualRepasseVO.setProperty("PERCRATEIO", percRateioMedioNota);

                dwf.createEntity("TchPercentualRepasse", percentualRepasseVO);

                finNovoRepVO.setProperty("TCHNUFINPAIREP",  finNovoOrigVO.getProperty("NUFIN"));
                finNovoRepVO.setProperty("TCHNUNOTAPAIREP", finNovoOrigVO.getProperty("TCHNUNOTA"));

                // Writes the restored parent links to the Financeiro row by loading it through the
                // clone's NUFIN and setting the whole clone as its value.
                entityFacade.findEntityByPrimaryKey("Financeiro", finNovoRepVO.getProperty("NUFIN")).setValueObject(finNovoRepVO);

                // One Repasse row per criterion collected above. If no criteria were collected, no
                // Repasse row is created for this clone.
                for (BigDecimal nuCriterio : nuCriterioSet) {
                    DynamicVO repasseVO = dwf.newVO("Repasse");
                    repasseVO.setProperty("NUFINORIG",  finNovoOrigVO.getProperty("NUFIN"));
                    // RECDESP 1 fills NUFINREC and -1 fills NUFINDESP. The other side stays zero,
                    // which is also part of the key checked below.
                    repasseVO.setProperty("NUFINREC",   finNovoRepVO.asInt("RECDESP") == 1  ? finNovoRepVO.getProperty("NUFIN") : BigDecimal.ZERO);
                    repasseVO.setProperty("NUFINDESP",  finNovoRepVO.asInt("RECDESP") == -1 ? finNovoRepVO.getProperty("NUFIN") : BigDecimal.ZERO);
                    repasseVO.setProperty("NUCND",      nuCriterio);
                    repasseVO.setProperty("PERCRATEIO", percRateioMedioNota);
                    repasseVO.setProperty("VALORRATEIO", finNovoRepVO.asBigDecimalOrZero("VLRDESDOB"));

                    Object[] pkRepasse = new Object[] {repasseVO.getProperty("NUFINORIG"), repasseVO.getProperty("NUFINREC"), repasseVO.getProperty("NUFINDESP"), repasseVO.getProperty("NUCND")};

                    // Skips the insert when a row with the same four fields already exists, so
                    // repeated criteria or reruns do not duplicate it.
                    if (dwf.findByFinder("Repasse", "NUFINORIG=? AND NUFINREC=? AND NUFINDESP=? AND NUCND=?", pkRepasse).isEmpty()) {
                        dwf.createEntity("Repasse", repasseVO);
                    }
                }
            }
        }

        // Holidays are loaded once and shared by all the new origin titles.
        PropagadorVencimentoHelper dtVencHelper = new PropagadorVencimentoHelper();

        dtVencHelper.inicializarFeriados();

        for (WrapperVO finNovoOrigVO : finNovoOrigColl) {
            PropagadorMoraHelper moraHelper = new PropagadorMoraHelper(finNovoOrigVO);
            moraHelper.propagar();
            // Mora is propagated first, then the due dates of this title's open repasse children
            // are recalculated.
            dtVencHelper.calcularVencimentoRepasses(finNovoOrigVO);
        }

        dtVencHelper.releaseResources();
    }

}
