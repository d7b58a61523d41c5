/*
 * Reacts to changes on Financeiro titles to keep origin titles, their repasse titles and the
 * holding queues consistent. Inserts clear the repasse links outside the repasse-by-nota process
 * and copy NUNOTA into TCHNUNOTA. After an insert or update, any pending nota verification is run
 * first. FinanceiroInfo then classifies the title, which routes it to the origin and repasse
 * update helpers, the TchFilaRenegociar queue or RenegociacaoInfo validation. Deletes detach
 * DescontoRepasseVisita links and remove queue and Repasse rows. They also refuse to remove an
 * origin that still has repasse titles, or a repasse title outside a cancel.
 */
package br.com.meldaria.extensions.rateio.holding.dwfdata.listeners;

import br.com.meldaria.extensions.rateio.holding.helper.AcertoBaixaInfo;
import br.com.meldaria.extensions.rateio.holding.helper.CancelarRepasseHelper;
import br.com.meldaria.extensions.rateio.holding.helper.FinanceiroInfo;
import br.com.meldaria.extensions.rateio.holding.helper.PropagadorMoraHelper;
import br.com.meldaria.extensions.rateio.holding.helper.PropagadorVencimentoHelper;
import br.com.meldaria.extensions.rateio.holding.helper.RenegociacaoInfo;
import br.com.meldaria.extensions.rateio.holding.helper.RepassePropertiesHelper;
import br.com.meldaria.extensions.rateio.holding.helper.VerificarRepasseHelper;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.MetaUtil;
import br.com.meldaria.motazan.model.dao.Query;
import br.com.meldaria.motazan.model.dao.WrapperVO;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class FinanceiroListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    /**
     * Session flag key, separate from CabecalhoNotaListener's. While it is true, inserts keep both
     * parent links, repasse titles can be settled without the origin checks, and the controlled
     * fields can change.
     */
    public static final String PROCESSO_REPASSE_POR_NOTA = FinanceiroListener.class.getName() + ".gerandorepassepornota";

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        // Without the flag, both parent links are cleared, so a title created outside the process
        // starts unlinked from any repasse parent.
        if (!JapeSession.getPropertyAsBoolean(PROCESSO_REPASSE_POR_NOTA, false)) {
            DynamicVO finVO = (DynamicVO) event.getVo();
            finVO.setProperty("TCHNUFINPAIREP", null);
            finVO.setProperty("TCHNUNOTAPAIREP", null);
        }
        DynamicVO finVO = (DynamicVO) event.getVo();
        // TCHNUNOTA mirrors NUNOTA, and the verification-queue checks below look a title up by
        // TCHNUNOTA. A null NUNOTA leaves any existing TCHNUNOTA as it is.
        if (finVO.getProperty("NUNOTA") != null) {
            finVO.setProperty("TCHNUNOTA", finVO.getProperty("NUNOTA"));
        }
    }

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO finVO = (DynamicVO) event.getVo();

        // With null modFields the settlement test is false, so on insert only a native
        // renegotiation can trigger the pending-verification check.
        validarPendenteVerificarRepasse(finVO, null);

        EntityFacadeW dwf = EntityFacadeW.newDWF();
        FinanceiroInfo info = new FinanceiroInfo();
        // The renegotiated-origin test comes first, so ehOrigemRepasse is not evaluated when that
        // test already holds.
        boolean ehOrigemRenegociada = info.ehOrigemRenegociada(finVO);
        boolean ehOrigemRepOuReneg = ehOrigemRenegociada || info.ehOrigemRepasse(finVO);
        if (ehOrigemRenegociada) {
            inserirNaFilaRenegociar(dwf, finVO);
        }

        if (ehOrigemRepOuReneg) {
            // RenegociacaoInfo is loaded only for titles in a renegotiation, identified by a
            // nonzero NURENEG.
            if (finVO.asInt("NURENEG") != 0) {
                RenegociacaoInfo renegInfo = RenegociacaoInfo.load(finVO.asBigDecimal("NURENEG"));
                renegInfo.validar();
            }
        }
    }


    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO finVO = (DynamicVO) event.getVo();
        ModifingFields modFields = event.getModifingFields();

        if (finVO.getProperty("NUNOTA") != null) {
            finVO.setProperty("TCHNUNOTA", finVO.getProperty("NUNOTA"));
            // The set of modified fields is flagged for re-evaluation because TCHNUNOTA was
            // changed here rather than by the caller. This happens on every update of a title that
            // has a NUNOTA, even if TCHNUNOTA already matched.
            modFields.setReavaliate(true);
        }
    }


    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        DynamicVO finVO = (DynamicVO) event.getVo();
        ModifingFields modFields = event.getModifingFields();

        // This runs before classification. A first settlement (DHBAIXA going from null to a value)
        // or a native renegotiation drains this nota's verification queue and fails if rows
        // remain.
        validarPendenteVerificarRepasse(finVO, modFields);

        EntityFacadeW dwf = EntityFacadeW.newDWF();

        FinanceiroInfo info = new FinanceiroInfo();
        boolean ehOrigemRepasse = info.ehOrigemRepasse(finVO);
        boolean ehOrigemRenegociada = info.ehOrigemRenegociada(finVO);
        // The three flags are independent, so a title that is both a repasse and a repasse origin
        // passes through both helpers, repasse first.
        boolean ehRepasse = info.ehRepasse(finVO);

        // Only a change of RECDESP re-queues a renegotiated origin on update, and
        // inserirNaFilaRenegociar skips any NURENEG that is already queued.
        if (modFields.isModifing("RECDESP") && ehOrigemRenegociada) {
            inserirNaFilaRenegociar(dwf, finVO);
        }

        if (ehRepasse) {
            afterUpdateRepasse(dwf, finVO, modFields);
        }

        if (ehOrigemRepasse) {
            afterUpdateOrigemRepasse(dwf, finVO, modFields);
        }

        if (ehOrigemRepasse || ehOrigemRenegociada) {
            // RenegociacaoInfo is loaded for the new NURENEG, and validar receives the previous
            // value taken from the modified fields.
            if (modFields.isModifing("NURENEG")) {
                RenegociacaoInfo renegInfo = RenegociacaoInfo.load(finVO.asBigDecimal("NURENEG"));
                renegInfo.validar((BigDecimal) modFields.getOldValue("NURENEG"));
            }
        }
    }


    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO finVO = (DynamicVO) event.getVo();
        BigDecimal nuFin = finVO.asBigDecimal("NUFIN");

        //Desvincular da visita os descontos que forem excluídos
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Finds visit discounts that reference this title either as NUFINDESC or as NUFINDESCREC.
        Collection<?> descontosRV = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("DescontoRepasseVisita", "this.NUFINDESC = ? OR this.NUFINDESCREC = ?", new Object[]{nuFin, nuFin}));
        Iterator<?> ite = descontosRV.iterator();
        while (ite.hasNext()) {
            PersistentLocalEntity drvEntity = (PersistentLocalEntity) ite.next();
            DynamicVO drvVO = (DynamicVO) drvEntity.getValueObject();

            // asBigDecimalOrZero keeps compareTo from failing on an unset link, and compareTo
            // ignores scale, so 5 matches 5.00. When both links hold this NUFIN, only NUFINDESC is
            // cleared.
            if (drvVO.asBigDecimalOrZero("NUFINDESC").compareTo(nuFin) == 0) {
                drvVO.setProperty("NUFINDESC", null);
            } else if (drvVO.asBigDecimalOrZero("NUFINDESCREC").compareTo(nuFin) == 0) {
                drvVO.setProperty("NUFINDESCREC", null);
            }
            drvEntity.setValueObject(drvVO);
        }

        EntityFacadeW dwf = EntityFacadeW.newDWF();

        // Repasse rows and the pending baixa entry keyed by this title as origin are removed
        // before the link checks, which may still reject the delete.
        dwf.removeByCriteria("Repasse", "NUFINORIG=?", finVO.getProperty("NUFIN"));
        dwf.removeByCriteria("TchFilaBaixar", "NUFINORIG=?", finVO.getProperty("NUFIN"));


        // Only a title without TCHNUFINPAIREP is checked for repasse titles pointing at it.
        if (finVO.getProperty("TCHNUFINPAIREP") == null) {
            Collection<WrapperVO> finRepColl = dwf.findByFinder("Financeiro", "TCHNUFINPAIREP=?", nuFin);
            if (!finRepColl.isEmpty()) {
                throw new MGEModelException("Não é possível excluir título origem de repasse, sem antes excluir os títulos de repasse vinculados.");
            }
        }


        // A title with a parent link can be deleted only while CancelarRepasseHelper's cancel flag
        // is set in the session.
        boolean cancelandoRepasse = JapeSession.getPropertyAsBoolean(CancelarRepasseHelper.CANCELANDO_REPASSE, false);
        if (finVO.getProperty("TCHNUFINPAIREP") != null && !cancelandoRepasse) {
            throw new MGEModelException(String.format("Não é permitido excluir título de repasse %s.", finVO.getProperty("NUFIN")));
        }
    }

    /**
     * Pushes changes on an origin title to its repasse titles, meaning the Financeiro rows whose
     * TCHNUFINPAIREP equals its NUFIN. It also maintains TchFilaBaixar when the origin is settled
     * or the settlement is reversed.
     */
    private void afterUpdateOrigemRepasse(EntityFacadeW dwf, DynamicVO finVO, ModifingFields modFields) throws Exception {
        FinderWrapper finderRep = new FinderWrapper("Financeiro", "TCHNUFINPAIREP=?", finVO.getProperty("NUFIN"));

        if (modFields.isModifing("DTVENC")) {
            // Clearing DTVENC propagates nothing. A new date loads the holidays before the repasse
            // due dates are recalculated, and releaseResources runs even if the calculation
            // throws.
            if (modFields.getNewValue("DTVENC") != null) {
                PropagadorVencimentoHelper dtVencHelper = new PropagadorVencimentoHelper();
                dtVencHelper.inicializarFeriados();
                try {
                    dtVencHelper.calcularVencimentoRepasses(finVO);
                } finally {
                    dtVencHelper.releaseResources();
                }
            }
        }

        // Records whether mora was already propagated during this update, so that the settlement
        // branch below does not propagate it a second time.
        boolean propagouMora = false;
        if (modFields.isModifingAny("VLRJURO,VLRMULTA,VLRDESC")) {
            PropagadorMoraHelper moraHelper = new PropagadorMoraHelper(finVO);
            moraHelper.propagar();
            propagouMora = true;
        }

        if (modFields.isModifing("PDD")) {
            // The PDD writes run between putPropertiesRepasse and rollbackPropertiesRepasse, and
            // the finally block restores the properties even if a persist throws.
            RepassePropertiesHelper properties = new RepassePropertiesHelper();
            try {
                properties.putPropertiesRepasse();
                Collection<WrapperVO> finRepColl = dwf.findByFinder(finderRep);
                for (WrapperVO finRepVO : finRepColl) {
                    finRepVO.set("PDD", finVO.getProperty("PDD"));
                    finRepVO.persist();
                }
            } finally {
                properties.rollbackPropertiesRepasse();
            }
        }

        if (modFields.isModifing("DHBAIXA")) {
            // A cleared DHBAIXA reverses the origin's settlement. This is refused while any
            // repasse title is still settled; otherwise the origin's pending TchFilaBaixar entry
            // is dropped.
            if (modFields.getNewValue("DHBAIXA") == null) {
                Collection<WrapperVO> finRepColl = dwf.findByFinder(finderRep);
                for (WrapperVO finRepVO : finRepColl) {
                    if (finRepVO.getProperty("DHBAIXA") != null) {
                        throw new MGEModelException(String.format("Não é permitido estornar, título de repasse %s está baixado.", finRepVO.get("NUFIN")));
                    }
                }
                dwf.removeByCriteria("TchFilaBaixar", "NUFINORIG=?", finVO.getProperty("NUFIN"));

            } else if (modFields.getOldValue("DHBAIXA") == null) {
                // The repasses of a baixado origin are settled by the job, which drains this queue.
                DynamicVO filaBaixarVO = dwf.newVO("TchFilaBaixar");
                filaBaixarVO.setProperty("NUFINORIG", finVO.getProperty("NUFIN"));
                filaBaixarVO.setProperty("DHPROCESS", TimeUtils.getNow());
                dwf.createEntity("TchFilaBaixar", filaBaixarVO);

                // A first settlement also propagates mora, unless the VLRJURO/VLRMULTA/VLRDESC
                // branch above already did so in this update.
                if (!propagouMora) {
                    PropagadorMoraHelper moraHelper = new PropagadorMoraHelper(finVO);
                    moraHelper.propagar();
                }

                // A null number means the origin belongs to no acerto. Otherwise the whole acerto
                // is validated once this title is settled.
                BigDecimal nuAcerto = AcertoBaixaInfo.getNuAcerto(finVO.asBigDecimal("NUFIN"));
                if (nuAcerto != null) {
                    AcertoBaixaInfo acertoInfo = AcertoBaixaInfo.load(nuAcerto);
                    acertoInfo.validar();
                }
            }
        }
    }

    /**
     * Guards a repasse title. A first settlement needs a settled origin with no pending baixa or
     * renegotiation queue entries. Outside the repasse-by-nota process, its controlled fields
     * cannot change.
     */
    private void afterUpdateRepasse(EntityFacadeW dwf, DynamicVO finVO, ModifingFields modFields) throws Exception {
        if (modFields.isModifing("DHBAIXA")) {
            // Only a first settlement (old DHBAIXA null) is checked, and the process flag skips
            // every check in this block.
            if (modFields.getOldValue("DHBAIXA") == null &&
                    !JapeSession.getPropertyAsBoolean(PROCESSO_REPASSE_POR_NOTA, false)) {

                DynamicVO finOrigVO = dwf.findByPK("Financeiro", finVO.getProperty("TCHNUFINPAIREP"));
                if (finOrigVO.getProperty("DHBAIXA") == null) {
                    throw new MGEModelException(String.format("O título NUFIN(%s) origem deste repasse ainda está pendente." +
                            " Realize a baixa do título de origem e depois baixe o repasse.", finOrigVO.getProperty("NUFIN")));
                }

                // A queued baixa for the origin means the job has not yet processed it, so the
                // repasse cannot be settled by hand.
                if (dwf.findByFinder("TchFilaBaixar", "NUFINORIG=?", finVO.getProperty("TCHNUFINPAIREP")).size() > 0) {
                    throw new MGEModelException(String.format("O título NUFIN(%s) origem deste repasse ainda está pendente de processamento da baixa parcial." +
                            " Apenas após a execução do JOB será possível baixar.", finOrigVO.getProperty("NUFIN")));
                }

                BigDecimal nuAcerto = AcertoBaixaInfo.getNuAcerto(finOrigVO.asBigDecimal("NUFIN"));
                if (nuAcerto != null) {
                    AcertoBaixaInfo acertoInfo = AcertoBaixaInfo.load(nuAcerto);
                    // Every origin title in the same acerto must also be absent from
                    // TchFilaBaixar, not only this repasse's own origin.
                    for (WrapperVO finOrigAcertoVO : acertoInfo.getTitulosColl()) {
                        if (dwf.findByFinder("TchFilaBaixar", "NUFINORIG=?", finOrigAcertoVO.getProperty("NUFIN")).size() > 0) {
                            throw new MGEModelException(String.format("O título NUFIN(%s) origem deste repasse ainda está pendente de processamento da baixa parcial." +
                                    " Apenas após a execução do JOB será possível baixar.", finOrigAcertoVO.getProperty("NUFIN")));
                        }
                    }
                }

                if (finOrigVO.asInt("NURENEG") != 0) {
                    // Only unprocessed queue rows (DHPROCESSADO null) for the origin's
                    // renegotiation block the settlement; processed rows do not.
                    if (dwf.findByFinder("TchFilaRenegociar", "NURENEG=? AND DHPROCESSADO IS NULL", finOrigVO.getProperty("NURENEG")).size() > 0) {
                        String msg = "O título NUFIN(%s) origem deste repasse ainda está pendente de processamento" +
                                " da renegociação %s. Apenas após a execução do JOB será possível baixar.";
                        msg = String.format(msg, finOrigVO.getProperty("NUFIN"), finOrigVO.getProperty("NURENEG"));
                        throw new MGEModelException(msg);
                    }
                }
            }
        }


        // This check runs on every update of a repasse title, including a settlement that passed
        // the checks above. Outside the process, a change to any listed field fails, and the
        // message names the fields through MetaUtil.
        String camposControladosRepasse = "DTVENC,DTVENCINIC,VLRDESDOB,VLRJURO,VLRMULTA,VLRDESC,PDD,RECDESP,NURENEG";
        if (modFields.isModifingAny(camposControladosRepasse) &&
                !JapeSession.getPropertyAsBoolean(PROCESSO_REPASSE_POR_NOTA, false)) {
            String campos = MetaUtil.listFields("Financeiro", camposControladosRepasse.split(","));
            throw new MGEModelException("Os campos a seguir são controlados pelo processo de repasse holding" +
                    " e não podem ser alterados. Campos: " + campos);
        }


    }

    /**
     * Queues a renegotiation at most once per NURENEG: an existing row, processed or not, prevents
     * a new insert. The new row records the title's TCHNUNOTA as its nota.
     */
    private void inserirNaFilaRenegociar(EntityFacadeW dwf, DynamicVO finVO) throws Exception {
        Collection<WrapperVO> renegociacoesColl = dwf.findByFinder("TchFilaRenegociar", "NURENEG=?", finVO.getProperty("NURENEG"));
        if (renegociacoesColl.isEmpty()) {
            DynamicVO filaRenegociarVO = dwf.newVO("TchFilaRenegociar");
            filaRenegociarVO.setProperty("NURENEG", finVO.getProperty("NURENEG"));
            filaRenegociarVO.setProperty("NUNOTA", finVO.getProperty("TCHNUNOTA"));
            filaRenegociarVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
            dwf.createEntity("TchFilaRenegociar", filaRenegociarVO);
        }
    }

    /**
     * Before a native renegotiation or a first settlement of a title linked to a nota, runs that
     * nota's pending repasse verification at once. It fails if the nota is still queued
     * afterwards.
     */
    private void validarPendenteVerificarRepasse(DynamicVO finVO, ModifingFields modFields) throws Exception {
        boolean renegociando = ehOrigemRenegNativa(finVO);
        boolean baixando = modFields != null
                && modFields.isModifing("DHBAIXA")
                && modFields.getOldValue("DHBAIXA") == null;

        if ((renegociando || baixando) && estaNaFilaVerificarRepasse(finVO)) {
            verificarRepasse(finVO.asBigDecimal("TCHNUNOTA"));
            // verificarRepasse removes a queue row only once TCHRPR has rows for the nota, so a
            // verification that creates none leaves the row and the update fails.
            if (estaNaFilaVerificarRepasse(finVO)) {
                throw new MGEModelException(String.format("A nota %s está pedente de verificar repasse.", finVO.getProperty("TCHNUNOTA")));
            }
        }
    }

    /**
     * Verifies the queued rows of a nota that has no TCHRPR rows yet, oldest DHINCLUSAO first. It
     * then deletes the nota's queue rows if TCHRPR now has any. A nota already in TCHRPR is not
     * verified again, only removed from the queue. The finally block closes the helper first and
     * then restores the properties.
     */
    private void verificarRepasse(BigDecimal nuNota) throws Exception {
        EntityFacadeW dwf = EntityFacadeW.newDWF();
        RepassePropertiesHelper properties = new RepassePropertiesHelper();
        VerificarRepasseHelper helper = new VerificarRepasseHelper();

        try {
            properties.putPropertiesRepasse();
            helper.openResources();
            FinderWrapper finderVerificar = new FinderWrapper("TchVerficarRepasse",
                    "NOT EXISTS (SELECT 1 FROM TCHRPR WHERE NUNOTA = this.NUNOTA) AND NUNOTA = ? ",
                    nuNota);
            finderVerificar.setOrderBy("DHINCLUSAO ASC");
            Collection<WrapperVO> verificarColl = dwf.findByFinder(finderVerificar);

            for (WrapperVO verificarVO : verificarColl) {
                helper.verificarRepasseNota(verificarVO);
            }

            dwf.removeByCriteria("TchVerficarRepasse",
                    "EXISTS (SELECT 1 FROM TCHRPR WHERE NUNOTA = this.NUNOTA) AND NUNOTA = ? ", nuNota);
        } finally {
            helper.closeResources();
            properties.rollbackPropertiesRepasse();
        }
    }

    private boolean estaNaFilaVerificarRepasse(DynamicVO finVO) throws Exception {
        // A title without TCHNUNOTA counts as not queued, and no query is run for it.
        if (finVO.getProperty("TCHNUNOTA") == null) {
            return false;
        }

        StringBuilder sqlNaFila = new StringBuilder();
        sqlNaFila.append(" SELECT COUNT(*)  ");
        sqlNaFila.append(" FROM TCHVRP  ");
        sqlNaFila.append(" WHERE NUNOTA = ? ");
        // Any count above zero means the nota still has verification rows.
        BigDecimal qtd = Query.findBigDecimal(sqlNaFila.toString(), finVO.getProperty("TCHNUNOTA"));

        return qtd.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Example: RECDESP 0, TCHNUNOTA 120, NURENEG 7 and no parent links give true. The same title
     * with TCHNUFINPAIREP set, or with NURENEG 0, gives false.
     */
    private boolean ehOrigemRenegNativa(DynamicVO finVO) throws Exception {
        return finVO.asInt("RECDESP") == 0 &&
                finVO.asInt("TCHNUNOTA") > 0 &&
                finVO.asInt("NURENEG") != 0 &&
                finVO.getProperty("TCHNUFINPAIREP") == null &&
                finVO.getProperty("TCHNUNOTAPAIREP") == null;
    }
}
