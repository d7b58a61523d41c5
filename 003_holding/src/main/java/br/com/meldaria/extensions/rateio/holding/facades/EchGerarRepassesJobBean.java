/*
 * Scheduled job that works through three queues in a fixed order: it generates repasses from
 * TchGerarRepasse, renegotiates from TchFilaRenegociar, then writes off from TchFilaBaixar.
 * onSchedule holds RepasseLocker for the whole run, authenticates as SUP, opens a low-priority
 * session and sets the repass properties before the three steps. It releases all of these in
 * finally. Each queue row runs in its own execWithTX block. A row that fails is written to
 * TchLogConfirmacao by registrarErro and the loop moves on to the next row. The timing comes from
 * the parameter read by getScheduleConfig.
 */
package br.com.meldaria.extensions.rateio.holding.facades;

import br.com.meldaria.extensions.rateio.holding.helper.BaixarRepasseHelper;
import br.com.meldaria.extensions.rateio.holding.helper.RateioHoldingHelper;
import br.com.meldaria.extensions.rateio.holding.helper.RenegociarRepassesHelper;
import br.com.meldaria.extensions.rateio.holding.helper.RepasseLocker;
import br.com.meldaria.extensions.rateio.holding.helper.RepassePropertiesHelper;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.JapeContext;
import br.com.meldaria.motazan.model.dao.MGEParameters;
import br.com.meldaria.motazan.model.dao.WrapperVO;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.TimeUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class EchGerarRepassesJobBean implements SessionBean {

    private static final long serialVersionUID = 1L;
    private SessionContext ctx;

    public String getScheduleConfig() throws Exception {
        return MGEParameters.requiredAsString("mge.2a3", "br.com.meldaria.extensions.rateio.holding.parameters.2a3perrep");
    }

    public void onSchedule() throws Exception {

        JapeSession.SessionHandle hnd = null;
        // Runs as user SUP.
        final AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, new Integer(Integer.MAX_VALUE));
        final ServiceContext sctx = new ServiceContext(null);
        RepassePropertiesHelper properties = new RepassePropertiesHelper();

        //Bloqueio evita que duas execuções ocorram simultaneamente
        RepasseLocker.lock();

        // The lock is taken before the try, so the finally block only runs, and only unlocks, once
        // the lock has been acquired.
        try {

            // Authentication and service context are made current before the session is opened and
            // JapeContext is set up, so all later work runs as SUP.
            authInfo.makeCurrent();
            sctx.setAutentication(authInfo);
            sctx.makeCurrent();

            hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            JapeContext.setup(authInfo);

            //Setando propriedades de processo de repasse
            properties.putPropertiesRepasse();

            //1° step do processo - gerar os repasses
            gerarRepasses(hnd);

            //2° step do processo - renegociar os repasses
            renegociarRepasses(hnd);

            //3° step do processo - baixar os repasses
            baixarRepasses(hnd);

        } catch (Throwable t1) {
            // Failures of single rows are caught inside each step. What lands here is a step-level
            // failure, such as a finder throwing, and it skips every later step in this run.
            t1.printStackTrace();
        } finally {
            // Unlock comes first so the next run is not blocked even if the cleanup calls after it
            // throw.
            RepasseLocker.unlock();
            properties.rollbackPropertiesRepasse();
            sctx.unregistry();
            AuthenticationInfo.unregistry();
            JapeSession.close(hnd);
        }
    }

    /**
     * Takes unprocessed rows, oldest DHINCLUSAO first. It renegotiates each row inside its own
     * transaction and then stamps DHPROCESSADO so later runs skip it. If RenegociarRepassesHelper
     * throws, the stamp line is not reached and the row is selected again next time.
     */
    private void renegociarRepasses(JapeSession.SessionHandle hnd) throws Exception {

        EntityFacadeW dwf = EntityFacadeW.newDWF();
        FinderWrapper finderRenegociarRepasse = new FinderWrapper("TchFilaRenegociar", "DHPROCESSADO IS NULL");
        finderRenegociarRepasse.setOrderBy("DHINCLUSAO ASC");
        finderRenegociarRepasse.setMaxResults(-1);
        Collection<WrapperVO> renegociarRepasseColl = dwf.findByFinder(finderRenegociarRepasse);
        for (WrapperVO renegociarRepasseVO : renegociarRepasseColl) {

            // The note number is read before the transaction block so the error log can carry it
            // however the block fails.
            final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<>(renegociarRepasseVO.asBigDecimal("NUNOTA"));
            try {
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {

                        RenegociarRepassesHelper renegHelper = new RenegociarRepassesHelper(renegociarRepasseVO);
                        renegHelper.renegociarRepasses();
                        renegociarRepasseVO.set("DHPROCESSADO", TimeUtils.getNow());
                        renegociarRepasseVO.persist();
                    }
                });
            } catch (Throwable e) {
                registrarErro(e, nuNota.getWrapperReference());
            }
        }
    }

    /**
     * Reads every row of the write-off queue by DHPROCESS order with no filter. A row leaves the
     * queue only when processarBaixados succeeds and remove runs, so a failed row is seen again
     * next run.
     */
    private void baixarRepasses(JapeSession.SessionHandle hnd) throws Exception {

        EntityFacadeW dwf = EntityFacadeW.newDWF();
        FinderWrapper finderBaixarRepasse = new FinderWrapper("TchFilaBaixar", "1=1");
        finderBaixarRepasse.setOrderBy("DHPROCESS ASC");
        finderBaixarRepasse.setMaxResults(-1);
        Collection<WrapperVO> baixarRepasseColl = dwf.findByFinder(finderBaixarRepasse);
        for (WrapperVO baixarRepasseVO : baixarRepasseColl) {

            // The wrapper starts empty and is handed to BaixarRepasseHelper. registrarErro logs
            // whatever it holds when the failure happens, which is null if nothing was set yet.
            final FinalWrapper<BigDecimal> nuNota = new FinalWrapper<>();
            try {
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {

                        BaixarRepasseHelper helper = new BaixarRepasseHelper(nuNota, baixarRepasseVO);
                        helper.processarBaixados();
                        baixarRepasseVO.remove();
                    }
                });
            } catch (Throwable e) {
                registrarErro(e, nuNota.getWrapperReference());
            }
        }
    }

    /**
     * Handles rows without DHPROCESS, oldest first. Per row it locks the note, configures
     * RateioHoldingHelper from the row's CALCULARIMPOSTO, NUCND and ORDEM, generates the synthetic
     * split and stamps DHPROCESS.
     */
    private void gerarRepasses(JapeSession.SessionHandle hnd) throws Exception {

        EntityFacadeW dwf = EntityFacadeW.newDWF();
        final List<BigDecimal> notasProcessadas = new ArrayList<BigDecimal>();
        FinderWrapper finderGerarRepasse = new FinderWrapper("TchGerarRepasse", "DHPROCESS IS NULL");
        finderGerarRepasse.setOrderBy("DHINCLUSAO ASC");
        finderGerarRepasse.setMaxResults(-1);
        Collection<WrapperVO> gerarRepasseColl = dwf.findByFinder(finderGerarRepasse);
        for (WrapperVO gerarRepasseVO : gerarRepasseColl) {

            try {
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {

                        // A JdbcWrapper is taken per row and closed in the finally block, whether
                        // or not generation succeeds.
                        JdbcWrapper jdbcWrapper = dwf.getJdbcWrapper();
                        try {
                            // A missing NUNOTA becomes zero rather than null, and zero is what
                            // gets locked and passed on.
                            BigDecimal nuNota = gerarRepasseVO.asBigDecimalOrZero("NUNOTA");
                            LockTableUtils.lockNotaBD(nuNota);

                            RateioHoldingHelper helper = new RateioHoldingHelper(dwf.getDWF());
                            helper.setCalcImpRetidos(gerarRepasseVO.asBoolean("CALCULARIMPOSTO"));
                            helper.setNuCnd(gerarRepasseVO.asBigDecimalOrZero("NUCND"));
                            helper.setOrdem(gerarRepasseVO.asBigDecimalOrZero("ORDEM"));
                            helper.setNuNotaOrigem(nuNota);
                            helper.setJdbcWrapper(jdbcWrapper);
                            // All setters, including the JDBC wrapper, are applied before
                            // generation runs.
                            helper.gerarRateioNotaSintetico();
                            gerarRepasseVO.set("DHPROCESS", TimeUtils.getNow());
                            gerarRepasseVO.persist();
                            notasProcessadas.add(nuNota);


                        } finally {
                            JdbcWrapper.closeSession(jdbcWrapper);
                        }

                    }
                });
            } catch (Throwable e) {
                // The note number is read again from the row, giving zero when absent, because the
                // lambda-local value is not visible here.
                registrarErro(e, gerarRepasseVO.asBigDecimalOrZero("NUNOTA"));
            }

        }
    }

    /**
     * Builds a TchLogConfirmacao row with the note number, the current time, the last non-empty
     * exception message and the full stack trace as characters. It stores the row with
     * createEntityInNewTran. Any exception while logging is printed and swallowed, so a logging
     * failure never stops the queue loop.
     */
    private void registrarErro(Throwable e, BigDecimal nuNota) throws Exception {
        try {
            EntityFacadeW dwf = EntityFacadeW.newDWF();
            DynamicVO logVO = dwf.newVO("TchLogConfirmacao");
            logVO.setProperty("NUNOTA", nuNota);
            logVO.setProperty("DHPROCESS", TimeUtils.getNow());
            logVO.setProperty("MENSAGEM", ExceptionNavigator.getLastNotEmptyMessage(e));
            StringWriter writer = new StringWriter();
            PrintWriter printer = new PrintWriter(writer);
            e.printStackTrace(printer);
            logVO.setProperty("DETALHES", writer.toString().toCharArray());
            dwf.createEntityInNewTran("TchLogConfirmacao", logVO);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Stores the context that throwExceptionRollingBack passes to SPBeanUtils.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }

    protected void throwExceptionRollingBack(Throwable t) throws MGEModelException {
        SPBeanUtils.throwExceptionRollingBack(t, this.ctx);
    }

    /**
     * The activate, passivate and remove lifecycle callbacks have no work to do.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

}
