/*
 * Keeps the repasse link TCHNUNOTAPAIREP on nota headers in step with the repasse process. The
 * link survives an insert only while the JapeSession property PROCESSO_REPASSE_POR_NOTA is true. A
 * nota whose STATUSNOTA turns "L" without that link gets a TchVerficarRepasse queue row. A delete
 * first clears the nota's rows in both repasse queues and only then runs the parent and child
 * checks. Callers must set the session flags before the insert or delete that relies on them.
 */
package br.com.meldaria.extensions.rateio.holding.dwfdata.listeners;

import br.com.meldaria.extensions.rateio.holding.helper.CancelarRepasseHelper;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.WrapperVO;

import com.meldaria.util.TimeUtils;

import java.util.Collection;

/**
 * Guards notas that take part in repasse: it blocks deleting a parent nota while child notas
 * exist, and blocks deleting a child nota except during a cancel. A confirmed nota is queued for the
 * repasse verification.
 */
public class CabecalhoNotaListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    /**
     * Session property key. While it is true, inserts keep the TCHNUNOTAPAIREP supplied by the
     * caller. It is built from this class name, so it is a different key from FinanceiroListener's
     * constant of the same name.
     */
    public static final String PROCESSO_REPASSE_POR_NOTA = CabecalhoNotaListener.class.getName() + ".gerandorepassepornota";

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        // Outside the repasse process, any copied or typed parent link is wiped, so a nota
        // inserted that way never starts as a repasse nota.
        if (!JapeSession.getPropertyAsBoolean(PROCESSO_REPASSE_POR_NOTA, false)) {
            DynamicVO cabVO = (DynamicVO) event.getVo();
            cabVO.setProperty("TCHNUNOTAPAIREP", null);
        }
    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        DynamicVO cabVO = (DynamicVO) event.getVo();
        // A nota confirmed now, other than a repasse nota, is queued for the verification job.
        if (event.getModifingFields().isModifing("STATUSNOTA") && "L".equals(cabVO.getProperty("STATUSNOTA"))
                && cabVO.getProperty("TCHNUNOTAPAIREP") == null) {
            EntityFacadeW dwf = EntityFacadeW.newDWF();
            DynamicVO verificarRepasseVO = dwf.newVO("TchVerficarRepasse");
            verificarRepasseVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
            verificarRepasseVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
            dwf.createEntity("TchVerficarRepasse", verificarRepasseVO);
        }
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO cabVO = (DynamicVO) event.getVo();
        EntityFacadeW dwf = EntityFacadeW.newDWF();

        // The nota's queue rows are cleared first, before the checks below that may still reject
        // the delete.
        dwf.removeByCriteria("TchVerficarRepasse", "NUNOTA=?", cabVO.getProperty("NUNOTA"));
        dwf.removeByCriteria("TchGerarRepasse", "NUNOTA=?", cabVO.getProperty("NUNOTA"));

        // This runs for every nota, including a repasse nota, which would only be blocked if it in
        // turn had child notas.
        Collection<WrapperVO> notaRepasseColl = dwf.findByFinder("CabecalhoNota", "TCHNUNOTAPAIREP=?", cabVO.getProperty("NUNOTA"));
        if (!notaRepasseColl.isEmpty()) {
            throw new MGEModelException("Não é permitido excluir/cancelar nota origem de repasse, " +
                    "sem antes excluir/cancelar as notas de repasse.");
        }

        // The flag defaults to false, so a nota carrying a parent link can be removed only while
        // CancelarRepasseHelper's flag is set in the session.
        boolean cancelandoRepasse = JapeSession.getPropertyAsBoolean(CancelarRepasseHelper.CANCELANDO_REPASSE, false);
        if (cabVO.getProperty("TCHNUNOTAPAIREP") != null && !cancelandoRepasse) {
            throw new MGEModelException(String.format("Não é permitido excluir/cancelar nota de repasse %s.", cabVO.getProperty("NUNOTA")));
        }
    }


}
