/*
 * Processes a pending repasse-verification record for a note. openResources must be called before
 * verificarRepasseNota and closeResources after it, because one NativeQuery and JDBC session are
 * shared across all calls. For each record: a note with no TGFFIN row has its record removed; a
 * note with titles but no VGFFINRAT row keeps its record; any other note is checked by
 * RateioHoldingHelper. When that helper says the note enters the repasse, a TchGerarRepasse row is
 * created, and the record is then removed.
 */
package br.com.meldaria.extensions.rateio.holding.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.NativeQuery;
import br.com.meldaria.motazan.model.dao.WrapperVO;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class VerificarRepasseHelper
{
	private EntityFacadeW dwf;
	private JdbcWrapper jdbc;
	private NativeQuery query;

	private StringBuilder sqlTemFin;
	private StringBuilder sqlNaRat;

	public void openResources()
	{
		this.dwf = EntityFacadeW.newDWF();
		this.jdbc = this.dwf.getJdbcWrapper();

		// The query is given the facade's JdbcWrapper, so both lookups run on the session that
		// closeResources later ends.
		this.query = new NativeQuery(null);
		this.query.setJdbc(this.jdbc);

		this.sqlTemFin = new StringBuilder();
		this.sqlTemFin.append(" SELECT 1 ");
		this.sqlTemFin.append(" FROM TGFFIN ");
		this.sqlTemFin.append(" WHERE NUNOTA = :NUNOTA ");

		this.sqlNaRat = new StringBuilder();
		this.sqlNaRat.append(" SELECT 1 ");
		this.sqlNaRat.append(" FROM VGFFINRAT ");
		this.sqlNaRat.append(" WHERE NUNOTA = :NUNOTA ");
	}

	public void closeResources()
	{
		this.query.releaseResources();

		JdbcWrapper.closeSession(this.jdbc);
	}

	/**
	 * Sem financeiro, o registro de verificação é removido; fora do rateio,
	 * ele é mantido. Caso contrário, gera o pedido de repasse quando a nota
	 * entra no repasse e remove o registro.
	 *
	 * @param verificarVO
	 * @throws Exception
	 */
	public void verificarRepasseNota(WrapperVO verificarVO) throws Exception
	{
		BigDecimal nuNota = verificarVO.asBigDecimalOrZero("NUNOTA");

		// Because one query object serves both lookups, SQL and argument are set again before each
		// execute.
		this.query.setSql(this.sqlTemFin.toString());
		this.query.setArgument("NUNOTA", nuNota);

		if (this.query.execute().getRows().isEmpty())
		{
			// No titles means nothing to split, so the record is dropped for good.
			verificarVO.remove();
			return;
		}

		this.query.setSql(this.sqlNaRat.toString());
		this.query.setArgument("NUNOTA", nuNota);

		if (this.query.execute().getRows().isEmpty())
		{
			// A note with titles but no VGFFINRAT row keeps its record, so it can be verified
			// again later.
			return;
		}

		RateioHoldingHelper helper = new RateioHoldingHelper(this.dwf.getDWF());
		// The helper starts with zero NuCnd and Ordem and with retained taxes on. The request
		// below copies whatever values the helper holds after entraNoRepasse has run.
		helper.setNuCnd(BigDecimal.ZERO);
		helper.setOrdem(BigDecimal.ZERO);
		helper.setCalcImpRetidos(true);
		helper.setNuNotaOrigem(nuNota);
		helper.setJdbcWrapper(this.jdbc);

		if (helper.entraNoRepasse())
		{
			DynamicVO gerarRepasseVO = this.dwf.newVO("TchGerarRepasse");
			gerarRepasseVO.setProperty("NUNOTA", nuNota);
			gerarRepasseVO.setProperty("DHINCLUSAO", TimeUtils.getNow());
			gerarRepasseVO.setProperty("NUCND", helper.getNuCnd());
			gerarRepasseVO.setProperty("ORDEM", helper.getOrdem());
			gerarRepasseVO.setProperty("CALCULARIMPOSTO", helper.isCalcImpRetidos() ? "S" : "N");

			this.dwf.createEntity("TchGerarRepasse", gerarRepasseVO);
		}

		// Reached both when a request was created and when entraNoRepasse is false, so the record
		// is removed either way.
		verificarVO.remove();
	}
}
