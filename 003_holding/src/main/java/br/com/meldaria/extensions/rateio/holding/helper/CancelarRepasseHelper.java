/*
 * Undoes the repasse notes generated from a parent note, but only after ValidatorCancelarRepasse
 * accepts the parent. Each child note is deleted or cancelled. Then, in one transaction, the
 * parent's Repasse and TchGerarRepasse rows are removed and a TchVerficarRepasse row is queued. A
 * session property marks the whole run and is cleared in finally.
 */
package br.com.meldaria.extensions.rateio.holding.helper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.Query;
import br.com.meldaria.motazan.model.helper.PedidoNotaHelper;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.List;

public class CancelarRepasseHelper {

	/**
	 * Session property key set to TRUE while the cancellation runs, so code in the same session
	 * can tell that this process is active.
	 */
	public static final String CANCELANDO_REPASSE = CancelarRepasseHelper.class.getName() + ".cancelandorepasse";
	private EntityFacadeW dwf = EntityFacadeW.newDWF();

	/**
	 * Returns the validator; when it is invalid, nothing is changed.
	 */
	public ValidatorCancelarRepasse cancelar(BigDecimal nuNotaPaiRep) throws Exception {
		ValidatorCancelarRepasse validator = new ValidatorCancelarRepasse();
		validator.validarCancelamento(nuNotaPaiRep);
		if (!validator.isValido()) {
			return validator;
		}

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT NUNOTA ");
		sql.append(" FROM TGFCAB ");
		sql.append(" WHERE TCHNUNOTAPAIREP = ? ");

		// Child notes are found through TCHNUNOTAPAIREP on the parent.
		List<BigDecimal> notasRepasse = Query.executeByColIndex(sql.toString(), nuNotaPaiRep).getList(0);
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JapeSession.putProperty(CANCELANDO_REPASSE, Boolean.TRUE);

			PedidoNotaHelper notaHelper = new PedidoNotaHelper();
			for (BigDecimal nuNota : notasRepasse) {
				DynamicVO notaVO = dwf.findByPK("CabecalhoNota", nuNota);
				// Deletion is used only for notes that are neither NFS-e nor NF-e and allow
				// exclusion; all others are cancelled.
				if (!ComercialUtils.ehNFSE(notaVO) && !ComercialUtils.ehNFE(notaVO)
						&& ComercialUtils.permiteExclusao(notaVO)) {
					notaHelper.excluirNota(nuNota);
				} else {
					notaHelper.cancelarNota(nuNota);
				}
			}

			// Note deletion and cancellation above run before, and outside, this transaction
			// block.
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					StringBuilder whereRepNota = new StringBuilder();
					whereRepNota.append(" EXISTS ( ");
					whereRepNota.append(" \tSELECT 1 ");
					whereRepNota.append(" \tFROM TGFFIN F ");
					// this.NUFINORIG refers to the Repasse row, so rows whose origin title belongs
					// to the parent note are removed.
					whereRepNota.append(" \tWHERE F.NUFIN = this.NUFINORIG ");
					whereRepNota.append(" \tAND F.NUNOTA = ? ");
					whereRepNota.append(" ) ");

					dwf.removeByCriteria("Repasse", whereRepNota.toString(), nuNotaPaiRep);
					dwf.removeByCriteria("TchGerarRepasse", "NUNOTA=?", nuNotaPaiRep);

					DynamicVO verificarRepasseVO = dwf.newVO("TchVerficarRepasse");
					verificarRepasseVO.setProperty("NUNOTA", nuNotaPaiRep);
					verificarRepasseVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
					dwf.createEntity("TchVerficarRepasse", verificarRepasseVO);
				}
			});
		} finally {
			// Runs even on failure, so the flag does not stay set once the session is closed.
			JapeSession.putProperty(CANCELANDO_REPASSE, Boolean.FALSE);
			JapeSession.close(hnd);
		}

		return validator;
	}

}
