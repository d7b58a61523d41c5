/*
 * Each nota is cloned with NUNOTA, CHAVENFE and NUMNFSE cleared and the configuration's fields
 * set; items are copied with the chosen quantity, skipping those without one, and VLRNOTA is the
 * sum of their rounded totals.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.WrapperVO;
import br.com.meldaria.motazan.model.utils.NumberUtil;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

/**
 * Stand-in for the host: bills each selected nota into a new one, through the data layer, and
 * answers the new numbers in the context's body as notas/nota.
 */
public class FaturamentoHelper {

	public static void faturar(ServiceContext ctx, JapeSession.SessionHandle hnd, CentralFaturamento.ConfiguracaoFaturamento cfg,
			Collection<BigDecimal> notas, Map<BigDecimal, BigDecimal> notaMoedaMap) throws Exception {
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		Element notasElem = new Element("notas");
		for (BigDecimal nuNota : notas) {
			WrapperVO notaVO = (WrapperVO) dwf.findByPK("CabecalhoNota", nuNota).buildClone();
			notaVO.setProperty("NUNOTA", null);
			notaVO.setProperty("CHAVENFE", null);
			notaVO.setProperty("NUMNFSE", null);
			notaVO.setProperty("CODTIPOPER", cfg.getCodTipOper());
			notaVO.setProperty("SERIE", cfg.getSerie());
			notaVO.setProperty("DTFATUR", cfg.getDtFaturamento());
			notaVO.setProperty("DTENTSAI", cfg.getDtEntSai());
			notaVO.setProperty("DTNEG", cfg.getDtNeg());
			notaVO.setProperty("STATUSNOTA", cfg.isConfirmarNota() ? "L" : "A");
			dwf.createEntity("CabecalhoNota", notaVO);

			BigDecimal vlrNota = BigDecimal.ZERO;
			for (WrapperVO itemVO : dwf.findByFinder("ItemNota", "NUNOTA = ?", nuNota)) {
				BigDecimal qtd = cfg.getQtdItensFaturamento() == null ? itemVO.asBigDecimal("QTDNEG")
						: cfg.getQtdItensFaturamento().get(nuNota + "-" + itemVO.asBigDecimal("SEQUENCIA"));
				if (qtd != null) {
					DynamicVO novoItemVO = itemVO.buildClone();
					novoItemVO.setProperty("NUNOTA", notaVO.getProperty("NUNOTA"));
					novoItemVO.setProperty("QTDNEG", qtd);
					novoItemVO.setProperty("VLRTOT", NumberUtil.round(qtd.multiply(itemVO.asBigDecimalOrZero("VLRUNIT"))));
					dwf.createEntity("ItemNota", novoItemVO);
					vlrNota = vlrNota.add(novoItemVO.asBigDecimal("VLRTOT"));
				}
			}
			notaVO.set("VLRNOTA", vlrNota);
			notaVO.persist();
			notasElem.addContent(new Element("nota").setText(notaVO.asBigDecimal("NUNOTA").toPlainString()));
		}
		ctx.getBodyElement().addContent(notasElem);
	}
}
