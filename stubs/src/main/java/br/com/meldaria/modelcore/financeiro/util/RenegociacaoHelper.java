package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.JapeContext;
import br.com.meldaria.motazan.model.dao.Query;
import br.com.meldaria.motazan.model.dao.WrapperVO;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Stand-in for the host: renegotiates titles, through the data layer. The originals leave with
 * RECDESP 0 and the new number; the new titles come in with that number.
 */
public class RenegociacaoHelper {

	private BigDecimal codigoUsuario;
	private DadosRenegociacao dadosRenegociacao;

	public static void setupContext(ServiceContext ctx) {
		JapeContext.setup((AuthenticationInfo) ctx.getAutentication());
	}

	public void setCodigoUsuario(BigDecimal codigoUsuario) {
		this.codigoUsuario = codigoUsuario;
	}

	public void setDadosRenegociacao(DadosRenegociacao dadosRenegociacao) {
		this.dadosRenegociacao = dadosRenegociacao;
	}

	/** The titles are the caller's WrapperVOs; each new title's NUFIN is written back into its VO. */
	public void renegociar(Collection<PersistentLocalEntity> titulos) throws Exception {
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		BigDecimal nuReneg = dadosRenegociacao.getNureneg();
		if (nuReneg == null || nuReneg.signum() == 0) {
			nuReneg = Query.findBigDecimal("SELECT NVL(MAX(ABS(NURENEG)), 0) + 1 FROM (SELECT NURENEG FROM TGFFIN UNION ALL SELECT NURENEG FROM TGFREN)");
		}
		BigDecimal nuRenegOrig = BigDecimal.ZERO;
		for (Object titulo : titulos) {
			if (((WrapperVO) titulo).asInt("NURENEG") != 0) {
				nuRenegOrig = ((WrapperVO) titulo).asBigDecimal("NURENEG");
			}
		}
		DynamicVO renegVO = dwf.newVO("Renegociacao");
		renegVO.setProperty("NURENEG", nuReneg);
		renegVO.setProperty("NURENEGORIG", nuRenegOrig);
		renegVO.setProperty("CODUSU", codigoUsuario);
		dwf.createEntity("Renegociacao", renegVO);

		for (Object titulo : titulos) {
			WrapperVO finVO = (WrapperVO) titulo;
			for (DadosRenegociacao.Financeiro original : dadosRenegociacao.getTitOriginais()) {
				if (original.getNufin().compareTo(finVO.asBigDecimal("NUFIN")) == 0) {
					finVO.set("VLRJURO", original.getVlrJuro());
					finVO.set("VLRMULTA", original.getVlrMulta());
				}
			}
			finVO.set("RECDESP", BigDecimal.ZERO);
			finVO.set("NURENEG", nuReneg);
			finVO.persist();
		}
		for (DynamicVO parcelaVO : dadosRenegociacao.getTitParcelados()) {
			parcelaVO.setProperty("NURENEG", nuReneg);
			dwf.createEntity("Financeiro", parcelaVO);
		}
	}
}
