package br.com.meldaria.motazan.model.helper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

/** Stand-in for the host: deletes or cancels a nota, through the data layer. */
public class PedidoNotaHelper {

	private final EntityFacadeW dwf = EntityFacadeW.newDWF();

	/** Deletes the nota's titles, items and header. */
	public void excluirNota(BigDecimal nuNota) throws Exception {
		dwf.removeByCriteria("Financeiro", "NUNOTA = ?", nuNota);
		dwf.removeByCriteria("ItemNota", "NUNOTA = ?", nuNota);
		dwf.findByPK("CabecalhoNota", nuNota).remove();
	}

	/** Records the nota among the cancelled ones, then deletes it. */
	public void cancelarNota(BigDecimal nuNota) throws Exception {
		DynamicVO canceladaVO = dwf.newVO("NotaCancelada");
		canceladaVO.setProperty("NUNOTA", nuNota);
		canceladaVO.setProperty("DHCANC", TimeUtils.getNow());
		dwf.createEntity("NotaCancelada", canceladaVO);
		excluirNota(nuNota);
	}
}
