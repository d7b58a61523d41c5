package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.WrapperVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/** Stand-in for the host: settles (baixa) one title, through the data layer. */
public class BaixaHelper {

	private final BigDecimal nuFin;
	private final BigDecimal codUsu;
	private final Timestamp dhBaixa;

	public BaixaHelper(BigDecimal nuFin, BigDecimal codUsu, Timestamp dhBaixa) {
		this.nuFin = nuFin;
		this.codUsu = codUsu;
		this.dhBaixa = dhBaixa;
	}

	/** The data of a whole baixa; this stand-in knows no partial or simulated one, so the flags change nothing. */
	public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean baixaParcial, boolean simulacao) {
		return new DadosBaixa();
	}

	/** Writes the baixa on the title: VLRBAIXA is VLRDESDOB + VLRJURO + VLRMULTA - VLRDESC. */
	public void baixar(DadosBaixa dados) throws Exception {
		WrapperVO finVO = EntityFacadeW.newDWF().findByPK("Financeiro", nuFin);
		finVO.set("DHBAIXA", dhBaixa);
		finVO.set("VLRBAIXA", finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRJURO"))
				.add(finVO.asBigDecimalOrZero("VLRMULTA")).subtract(finVO.asBigDecimalOrZero("VLRDESC")));
		finVO.set("CODCTABCOINT", dados.getDadosBancarios().getCodConta());
		finVO.set("CODBCO", dados.getDadosBancarios().getCodBanco());
		finVO.set("CODUSUBAIXA", codUsu);
		finVO.persist();
	}
}
