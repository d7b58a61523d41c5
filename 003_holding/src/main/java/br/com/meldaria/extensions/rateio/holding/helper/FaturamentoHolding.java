/*
 * Bills chosen item quantities of one existing note into a new note through FaturamentoHelper and
 * returns the number of the note it creates. The caller may set the three dates through the
 * setters before calling faturar; any date left null becomes the current time. faturar opens a
 * Jape session, makes a new ServiceContext current, and waits on the billing and ICMS-update
 * locks. It then builds a normal-billing configuration, runs the helper and reads the result from
 * the context's response body. A finally block releases the locks and the session and makes the
 * caller's context current again.
 */
package br.com.meldaria.extensions.rateio.holding.helper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.mgecomercial.model.facades.helpper.FaturamentoHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.MutualExclusion;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class FaturamentoHolding {
	
	/**
	 * faturar sets tipoFaturamento to TIPO_FATURAMENTO_NORMAL and never changes it, so only the
	 * normal-billing flag ends up true; the confirm, stock and leave-pending flags are always
	 * false.
	 */
	private static final String TIPO_FATURAMENTO_NORMAL = "FaturamentoNormal";
	private static final String TIPO_FATURAMENTO_DIRETO = "FaturamentoDireto";
	private static final String TIPO_FATURAMENTO_ESTOQUE = "FaturamentoEstoque";
	private static final String TIPO_FATURAMENTO_ESTOQUE_DEIXANDO_PENDENTE = "FaturamentoEstoqueDeixandoPendente";
	
	/**
	 * Optional dates read by faturar; a null date is replaced by TimeUtils.getNow() when faturar
	 * runs.
	 */
	private Timestamp dtFaturamento;
	private Timestamp dtEntradaSaida;
	private Timestamp dtNeg;
	
	public FaturamentoHolding() {
		
	}
	
	public void setDtFaturamento(Timestamp dtFaturamento) {
		this.dtFaturamento = dtFaturamento;
	}
	
	public void setDtEntradaSaida(Timestamp dtEntradaSaida) {
		this.dtEntradaSaida = dtEntradaSaida;
	}
	
	public void setDtNeg(Timestamp dtNeg) {
		this.dtNeg = dtNeg;
	}
	
	/**
	 * itensFat maps an item sequence of note nuNotaFat to the quantity to bill. Returns the number
	 * in the first "nota" element of the response, or null if the response lists none.
	 */
	public BigDecimal faturar(BigDecimal nuNotaFat, Map<BigDecimal,BigDecimal> itensFat, BigDecimal codTipOperDest, String serieNota) throws Exception {
		
		BigDecimal nuNota = null;
		
		JapeSession.SessionHandle hnd = null;
		MutualExclusion.Handle hndME = null;
		// Captured before the new context is made current, so the finally block can make it
		// current again.
		ServiceContext currentContext = ServiceContext.getCurrent();
		
    	try {
    		
    		hnd = JapeSession.open();
    		hnd.setFindersMaxRows(-1);
    		hnd.ignoreAllFinderListeners();
    		// The new context copies the caller's authentication and temp folder but starts with
    		// an empty requestBody, so the helper works on this context and not on the caller's
    		// request.
    		ServiceContext ctx = new ServiceContext(null);

    		ctx.setAutentication(currentContext.getAutentication());
    		ctx.setTempFolder(currentContext.getTempFolder());
    		ctx.setRequestBody(new Element("requestBody"));
    		ctx.makeCurrent();

    		// These session properties are set before setupTxProperties and the helper run; only
    		// the CentralCompraVenda flag is removed again in the finally block.
    		JapeSessionContext.putProperty("usuario_logado", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
    		JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

    		CACHelper.setupTxProperties(ctx);
    		
    		// Blocks until both named exclusions are held, so this billing cannot run at the same
    		// time as another holder of either name; the handle is released in finally.
    		hndME = MutualExclusion.registryAndWait("mutual.exclusion.faturamento", "mutual.exclusion.atualizacao.icms");
    		
    		String tipoFaturamento = TIPO_FATURAMENTO_NORMAL;
    		boolean faturarTodosItens = false;

    		Collection<BigDecimal> notasSelecao = Arrays.asList(nuNotaFat);
    		Map<BigDecimal, BigDecimal> notaMoedaMap = new HashMap<BigDecimal, BigDecimal>();
    		Map<String,BigDecimal> itensEditados = new HashMap<String, BigDecimal>();
    		// Chave no formato "NUNOTA-SEQUENCIA"
    		for(BigDecimal seqItemNota: itensFat.keySet()) {
    			itensEditados.put(nuNotaFat + "-" + seqItemNota, itensFat.get(seqItemNota));
    		}
    		
    		boolean paramFatEstPendConf = (Boolean) MGECoreParameter.getParameter("com.confirma.fat.est.deixando.pendente");

    		CentralFaturamento.ConfiguracaoFaturamento cfg = new CentralFaturamento.ConfiguracaoFaturamento();
    		cfg.setUsaTopDestino(true);
    		cfg.setCodTipOper(codTipOperDest);
    		cfg.setSerie(serieNota);
    		
    		// Each fallback calls getNow separately, so the three defaulted dates can differ
    		// slightly.
    		cfg.setDtFaturamento(dtFaturamento != null ? dtFaturamento : TimeUtils.getNow());
    		
    		cfg.setDtEntSai(dtEntradaSaida != null ? dtEntradaSaida : TimeUtils.getNow());
    		
    		cfg.setDtNeg(dtNeg != null ? dtNeg : TimeUtils.getNow());
    		
    		cfg.setUmaNotaPorPedido(false);
    		cfg.setFaturamentoNormal(TIPO_FATURAMENTO_NORMAL.equals(tipoFaturamento));
    		cfg.setConfirmarNota(TIPO_FATURAMENTO_DIRETO.equals(tipoFaturamento) ||
    		   TIPO_FATURAMENTO_ESTOQUE.equals(tipoFaturamento) ||
    		  (paramFatEstPendConf && TIPO_FATURAMENTO_ESTOQUE_DEIXANDO_PENDENTE.equals(tipoFaturamento)));
    		cfg.setFaturaEmEstoque(TIPO_FATURAMENTO_ESTOQUE.equals(tipoFaturamento) ||
    							   TIPO_FATURAMENTO_ESTOQUE_DEIXANDO_PENDENTE.equals(tipoFaturamento));
    		cfg.setDeixarItemPendente(TIPO_FATURAMENTO_ESTOQUE_DEIXANDO_PENDENTE.equals(tipoFaturamento));
    		cfg.setValidarData(false);
    		cfg.setEhWizardFaturamento(false);
    		// faturarTodosItens is always false here, so the per-item quantities are always passed
    		// and only those items are billed.
    		if(!faturarTodosItens) {
    			cfg.setQtdItensFaturamento(itensEditados);
    		}
    		
    		FaturamentoHelper.faturar(ctx, hnd, cfg, notasSelecao, notaMoedaMap);
    		
    		Element notasElem = XMLUtils.getRequiredChild(ctx.getBodyElement(), "notas");
    		
    		List<?> notasElemList = notasElem.getChildren("nota");
    		
    		Iterator<?> ite = notasElemList.iterator();
    		
    		// Only the first "nota" child is read; any further notes in the response are ignored.
    		if(ite.hasNext()) {
    			Element notaElement = (Element) ite.next();
    			
    			nuNota = XMLUtils.getRequiredContentAsBigDecimal(notaElement);
    		}
    		
        } finally {
            // Cleanup order: release the locks, drop the session flag, close the session, then
            // make the caller's context current again; it runs even when billing throws.
            MutualExclusion.close(hndME);
            JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");
        	JapeSession.close(hnd);
        	currentContext.makeCurrent();
        }
		
		return nuNota;
	}
}
