/*
 * Exposes holding repasse operations as service methods: simulating and generating the shares of
 * one origin nota, cancelling its repasse, and running both repasse jobs on demand. Simulation and
 * generation both go through prepararRateio, which refuses the nota or returns a configured
 * RateioHoldingHelper. Simulation only serialises calcularParcelas. Generation runs
 * gerarRateioNotaSintetico inside execWithTX while it holds RepasseLocker. Each of the four
 * service methods writes a result element into the response body and passes any exception to
 * throwExceptionRollingBack, which hands it to SPBeanUtils with the context stored by
 * setSessionContext.
 */
package br.com.meldaria.extensions.rateio.holding.facades;

import br.com.meldaria.extensions.rateio.holding.helper.CancelarRepasseHelper;
import br.com.meldaria.extensions.rateio.holding.helper.RateioHoldingHelper;
import br.com.meldaria.extensions.rateio.holding.helper.RepasseLocker;
import br.com.meldaria.extensions.rateio.holding.helper.ValidatorCancelarRepasse;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.Query;
import br.com.meldaria.motazan.model.dao.WrapperVO;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Bean of RateioHoldingSP, the service the screens call. The parameters come in the request body
 * (NUNOTA, and optionally NUCND, ORDEM and CALCULARIMPOSTO); the results go in the response body.
 * Failures go out through throwExceptionRollingBack.
 */
public class RateioHoldingSPBean implements SessionBean {

    private static final long serialVersionUID = 1L;
    /**
     * Set by the container through setSessionContext, and read only by throwExceptionRollingBack;
     * the language leaves it null until that call.
     */
    private SessionContext ctx;

    /**
     * Answers the shares that gerarRateioSintetico would write, and writes nothing.
     */
    public void simulaRateioSintetico(ServiceContext sctx) throws MGEModelException {
        // The helper receives this facade's JdbcWrapper, and the finally closes it on success and
        // on failure.
        EntityFacadeW dwf = EntityFacadeW.newDWF();
        JdbcWrapper jdbc = dwf.getJdbcWrapper();
        try {
            Element parcelas = new Element("parcelas");
            // Shares come in calcularParcelas order: criterion items by CODPARC, then each item's
            // origin receivable titles by NUFIN. An origin nota with no receivable titles
            // therefore yields an empty parcelas element.
            for (RateioHoldingHelper.Parcela parcela : prepararRateio(sctx, lerNuNota(sctx), dwf, jdbc).calcularParcelas()) {
                Element parcelaElem = new Element("parcela");
                // toPlainString keeps exponent notation out of the XML, so a value held as 1E+2 is
                // written as 100.
                parcelaElem.setAttribute("CODPARC", parcela.itemVO.asBigDecimal("CODPARC").toPlainString());
                parcelaElem.setAttribute("NUFINORIG", parcela.finOrigVO.asBigDecimal("NUFIN").toPlainString());
                parcelaElem.setAttribute("PERCRATEIO", parcela.itemVO.asBigDecimal("PERCRATEIO").toPlainString());
                // With calcImpRetidos off, a title of VLRDESDOB 1000 at PERCRATEIO 60 gives 1000 ×
                // 60 / 100 = 600, rounded by NumberUtil.round.
                parcelaElem.setAttribute("VALOR", parcela.valor.toPlainString());
                parcelas.addContent(parcelaElem);
            }
            // The element is added only after every share has been built, so a failure midway
            // leaves no partial list in the body.
            sctx.getBodyElement().addContent(parcelas);
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Generates the nota's repasse now, in one transaction, unless the repasse jobs are running.
     */
    public void gerarRateioSintetico(ServiceContext sctx) throws Exception {
        try {
            // NUNOTA is read before the lock is taken. If this read throws, RepasseLocker is never
            // touched and the inner finally's unlock does not run.
            BigDecimal nuNota = lerNuNota(sctx);
            // A false result means the lock was not taken. The method then leaves before the inner
            // try, so it never unlocks a lock it does not hold.
            if (!RepasseLocker.tryLock()) {
                throw new MGEModelException("Os jobs de repasse estão em execução. Tente novamente após o término.");
            }
            // hnd stays null if prepararRateio throws before JapeSession.open runs; the finally
            // still passes it to JapeSession.close.
            JapeSession.SessionHandle hnd = null;
            EntityFacadeW dwf = EntityFacadeW.newDWF();
            JdbcWrapper jdbc = dwf.getJdbcWrapper();
            try {
                // The checks and the criterion lookup run before any Jape session opens, so a
                // refused nota never starts a transaction.
                RateioHoldingHelper helper = prepararRateio(sctx, nuNota, dwf, jdbc);
                hnd = JapeSession.open();
                // Generation, the removal of the verification queue row and the closing of the
                // generation rows all run in this one execWithTX block.
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        helper.gerarRateioNotaSintetico();
                        // As the verification job does, the nota leaves its queue once it has Repasse rows,
                        // and its pending generation rows are closed as the generation job closes them.
                        dwf.removeByCriteria("TchVerficarRepasse", "NUNOTA = ?", nuNota);
                        // Only rows still open (DHPROCESS IS NULL) get the current time; rows
                        // already processed keep their timestamp.
                        for (WrapperVO gerarRepasseVO : dwf.findByFinder("TchGerarRepasse", "NUNOTA = ? AND DHPROCESS IS NULL", nuNota)) {
                            gerarRepasseVO.set("DHPROCESS", TimeUtils.getNow());
                            gerarRepasseVO.persist();
                        }
                    }
                });

                Element notas = new Element("notas");
                // This runs after the transaction block returns. It reads the notas that
                // faturarNotaRepasse linked to the origin through TCHNUNOTAPAIREP, in ascending
                // NUNOTA order.
                List<BigDecimal> notasRepasse = Query.executeByColIndex("SELECT NUNOTA FROM TGFCAB WHERE TCHNUNOTAPAIREP = ? ORDER BY NUNOTA", nuNota).getList(0);
                for (BigDecimal nuNotaRep : notasRepasse) {
                    notas.addContent(new Element("nota").setText(nuNotaRep.toPlainString()));
                }
                sctx.getBodyElement().addContent(notas);
            } finally {
                // Once the lock is held, these three releases run whatever the outcome, so a
                // failed generation never leaves RepasseLocker held.
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
                RepasseLocker.unlock();
            }
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        }
    }

    /**
     * Runs the verification job and then the generation job now.
     */
    public void dispararJobs(ServiceContext sctx) throws Exception {
        try {
            // Both jobs run in this thread, one after the other. If the first throws, the second
            // does not run and the catch reports the error.
            new EchVerificarRepassesJobBean().onSchedule();
            new EchGerarRepassesJobBean().onSchedule();
            sctx.getBodyElement().addContent(new Element("mensagem").setText("Jobs de repasse executados."));
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        } finally {
            // The jobs leave no context current, so the caller's is made current again.
            ((AuthenticationInfo) sctx.getAutentication()).makeCurrent();
            sctx.makeCurrent();
        }
    }

    /**
     * Cancels the repasse of the origin nota NUNOTA. When something blocks it, the caller is told
     * every blocking list with its numbers.
     */
    public void cancelarRepasse(ServiceContext sctx) throws Exception {
        try {
            BigDecimal nuNota = lerNuNota(sctx);
            // cancelar returns a validator. When isValido is false, each non-empty blocking list
            // below is appended to the message.
            ValidatorCancelarRepasse validator = new CancelarRepasseHelper().cancelar(nuNota);
            if (!validator.isValido()) {
                // For example, NUNOTA 1 with booked repasse notas 2 and 3 gives "Não é possível
                // cancelar o repasse da nota 1. Notas de repasse contabilizadas: [2, 3]."
                StringBuilder msg = new StringBuilder(String.format("Não é possível cancelar o repasse da nota %s.", nuNota));
                listarPendencia(msg, "Notas de repasse contabilizadas", validator.notasContabilizadas);
                listarPendencia(msg, "Nota origem com títulos renegociados", validator.notasOrigFinRenegociadas);
                listarPendencia(msg, "Nota origem com títulos baixados", validator.notasOrigFinBaixadas);
                listarPendencia(msg, "Títulos de repasse contabilizados", validator.finContabilizados);
                listarPendencia(msg, "Títulos de repasse renegociados", validator.finRenegociados);
                listarPendencia(msg, "Títulos de repasse baixados", validator.finBaixados);
                listarPendencia(msg, "Títulos de repasse pendentes de processamento da baixa parcial", validator.finFilaBaixaFin);
                listarPendencia(msg, "Notas de repasse pendentes de processamento da renegociação", validator.finFilaRenegFin);
                // The throw sits inside the try, so this message reaches the caller through
                // throwExceptionRollingBack like any other failure.
                throw new MGEModelException(msg.toString());
            }
            sctx.getBodyElement().addContent(new Element("mensagem").setText(String.format("Repasse da nota %s cancelado.", nuNota)));
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        }
    }

    /**
     * Shared by simulaRateioSintetico, gerarRateioSintetico and cancelarRepasse, so all three
     * require a numeric NUNOTA child in the same way.
     */
    private BigDecimal lerNuNota(ServiceContext sctx) throws Exception {
        return XMLUtils.getRequiredContentAsBigDecimal(XMLUtils.getRequiredChild(sctx.getRequestBody(), "NUNOTA"));
    }

    /**
     * numeros must not be null, because isEmpty is called on it. An empty list adds nothing; a
     * list of 4 and 5 adds " descricao: [4, 5]." using List's toString.
     */
    private void listarPendencia(StringBuilder msg, String descricao, List<BigDecimal> numeros) {
        if (!numeros.isEmpty()) {
            msg.append(" ").append(descricao).append(": ").append(numeros).append(".");
        }
    }

    /**
     * Refuses a nota that already has Repasse rows or that no criterion applies to. The caller's
     * NUCND, ORDEM and CALCULARIMPOSTO take the place of the criterion's.
     */
    private RateioHoldingHelper prepararRateio(ServiceContext sctx, BigDecimal nuNota, EntityFacadeW dwf, JdbcWrapper jdbc) throws Exception {
        Element body = sctx.getRequestBody();
        // This runs before entraNoRepasse, so a nota that already has Repasse rows is refused with
        // this message rather than the no-criterion one.
        if (!dwf.findByFinder("Repasse", "NUNOTA = ?", nuNota).isEmpty()) {
            throw new MGEModelException(String.format("A nota %s já possui repasse gerado.", nuNota));
        }

        RateioHoldingHelper helper = new RateioHoldingHelper(dwf.getDWF());
        helper.setNuNotaOrigem(nuNota);
        // The wrapper must be set before entraNoRepasse, whose NativeQuery is built on it.
        helper.setJdbcWrapper(jdbc);
        // entraNoRepasse also fills NUCND, ORDEM and calcImpRetidos from the lowest-ORDEM
        // criterion. The request overrides must therefore come after this call, or they would be
        // overwritten.
        if (!helper.entraNoRepasse()) {
            throw new MGEModelException(String.format("Nenhum critério de rateio holding se aplica à nota %s.", nuNota));
        }
        if (body.getChild("NUCND") != null) {
            // new BigDecimal throws NumberFormatException on non-numeric text, and that exception
            // reaches the caller through throwExceptionRollingBack.
            helper.setNuCnd(new BigDecimal(body.getChildTextTrim("NUCND")));
        }
        if (body.getChild("ORDEM") != null) {
            helper.setOrdem(new BigDecimal(body.getChildTextTrim("ORDEM")));
        }
        if (body.getChild("CALCULARIMPOSTO") != null) {
            // Only the trimmed text exactly "S" turns retained-tax deduction on; "N", "s" or any
            // other text turns it off.
            helper.setCalcImpRetidos("S".equals(body.getChildTextTrim("CALCULARIMPOSTO")));
        }
        return helper;
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }

    protected void throwExceptionRollingBack(Throwable t) throws MGEModelException {
        SPBeanUtils.throwExceptionRollingBack(t, this.ctx);
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

}
