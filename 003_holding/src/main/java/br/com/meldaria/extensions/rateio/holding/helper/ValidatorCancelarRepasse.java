/*
 * Checks whether a repasse generated from a parent note can be cancelled, by running eight queries
 * keyed on that parent note number. Each query collects the note or title ids that block
 * cancellation: accounting integration, renegotiation, settlement, or pending rows in the baixa
 * and renegotiation queues. validarCancelamento must run first, because isValido reads every list
 * and the lists stay null until then. The lists are public, so callers can see exactly which ids
 * blocked cancellation.
 */
package br.com.meldaria.extensions.rateio.holding.helper;

import br.com.meldaria.motazan.model.dao.Query;

import java.math.BigDecimal;
import java.util.List;

public class ValidatorCancelarRepasse
{
	/**
	 * Child notes whose TCHNUNOTAPAIREP is the parent and which have a TCBINT row with origin 'E'.
	 */
	public List<BigDecimal> notasContabilizadas;
	/**
	 * Holds the parent note itself when it has a title with RECDESP = 0 and a non-zero NURENEG.
	 */
	public List<BigDecimal> notasOrigFinRenegociadas;
	/**
	 * Holds the parent note itself when any of its titles has DHBAIXA set.
	 */
	public List<BigDecimal> notasOrigFinBaixadas;
	/**
	 * Child titles of the parent that have a TCBINT row with origin 'F' or 'B'.
	 */
	public List<BigDecimal> finContabilizados;
	public List<BigDecimal> finRenegociados;
	public List<BigDecimal> finBaixados;
	/**
	 * Child titles whose source title, or any title in the same TGFFRE settlement as the source
	 * title, has a TCHFBA row.
	 */
	public List<BigDecimal> finFilaBaixaFin;
	/**
	 * Child notes of the parent, returned only while the parent has an unprocessed TCHFRN row.
	 */
	public List<BigDecimal> finFilaRenegFin;

	public void validarCancelamento(BigDecimal nuNotaPaiRep) throws Exception
	{
		StringBuilder sqlNotasContabilizadas = new StringBuilder();
		StringBuilder sqlNotasOrigFinRenegociados = new StringBuilder();
		StringBuilder sqlNotasOrigFinBaixados = new StringBuilder();

		StringBuilder sqlFinContabilizados = new StringBuilder();
		StringBuilder sqlFinRenegociados = new StringBuilder();
		StringBuilder sqlFinBaixados = new StringBuilder();
		StringBuilder sqlFilaBaixaFin = new StringBuilder();
		StringBuilder sqlFilaRenegFin = new StringBuilder();

		sqlNotasContabilizadas.append(" SELECT NUNOTA ");
		sqlNotasContabilizadas.append(" FROM TGFCAB C ");
		sqlNotasContabilizadas.append(" WHERE TCHNUNOTAPAIREP = ? ");
		sqlNotasContabilizadas.append(" AND EXISTS ( ");
		sqlNotasContabilizadas.append(" 	SELECT 1 ");
		sqlNotasContabilizadas.append(" 	FROM TCBINT ");
		sqlNotasContabilizadas.append(" 	WHERE ORIGEM = 'E' ");
		sqlNotasContabilizadas.append(" 	AND NUNICO = C.NUNOTA ");
		sqlNotasContabilizadas.append(" ) ");

		// Unlike the child-note query above, this query and the next filter on NUNOTA = ?, so they
		// test the parent note's own titles. Each returns either the parent's number or nothing.
		sqlNotasOrigFinRenegociados.append(" SELECT NUNOTA ");
		sqlNotasOrigFinRenegociados.append(" FROM TGFCAB C ");
		sqlNotasOrigFinRenegociados.append(" WHERE NUNOTA = ? ");
		sqlNotasOrigFinRenegociados.append(" AND EXISTS ( ");
		sqlNotasOrigFinRenegociados.append(" 	SELECT 1 ");
		sqlNotasOrigFinRenegociados.append(" 	FROM TGFFIN ");
		sqlNotasOrigFinRenegociados.append(" 	WHERE NUNOTA = C.NUNOTA ");
		sqlNotasOrigFinRenegociados.append(" 	AND RECDESP = 0 ");
		sqlNotasOrigFinRenegociados.append(" 	AND NURENEG != 0 ");
		sqlNotasOrigFinRenegociados.append(" ) ");

		sqlNotasOrigFinBaixados.append(" SELECT NUNOTA ");
		sqlNotasOrigFinBaixados.append(" FROM TGFCAB C ");
		sqlNotasOrigFinBaixados.append(" WHERE C.NUNOTA = ? ");
		sqlNotasOrigFinBaixados.append(" AND EXISTS ( ");
		sqlNotasOrigFinBaixados.append(" 	SELECT 1 ");
		sqlNotasOrigFinBaixados.append(" 	FROM TGFFIN ");
		sqlNotasOrigFinBaixados.append(" 	WHERE NUNOTA = C.NUNOTA ");
		sqlNotasOrigFinBaixados.append(" 	AND DHBAIXA IS NOT NULL ");
		sqlNotasOrigFinBaixados.append(" ) ");

		sqlFinContabilizados.append(" SELECT NUFIN ");
		sqlFinContabilizados.append(" FROM TGFFIN F ");
		sqlFinContabilizados.append(" WHERE TCHNUNOTAPAIREP = ? ");
		sqlFinContabilizados.append(" AND EXISTS ( ");
		sqlFinContabilizados.append(" 	SELECT 1 ");
		sqlFinContabilizados.append(" 	FROM TCBINT ");
		sqlFinContabilizados.append(" 	WHERE ORIGEM IN ('F', 'B') ");
		sqlFinContabilizados.append(" 	AND NUNICO = F.NUFIN ");
		sqlFinContabilizados.append(" ) ");

		sqlFinRenegociados.append(" SELECT F.NUFIN ");
		sqlFinRenegociados.append(" FROM TGFFIN F ");
		sqlFinRenegociados.append(" WHERE F.TCHNUNOTAPAIREP = ? ");
		sqlFinRenegociados.append(" AND F.RECDESP = 0 ");
		sqlFinRenegociados.append(" AND F.NURENEG != 0 ");

		sqlFinBaixados.append(" SELECT F.NUFIN ");
		sqlFinBaixados.append(" FROM TGFFIN F ");
		sqlFinBaixados.append(" WHERE F.TCHNUNOTAPAIREP = ? ");
		sqlFinBaixados.append(" AND F.DHBAIXA IS NOT NULL ");

		// FR is a child title and FO is the title named by its TCHNUFINPAIREP. A child is returned
		// when FO is itself in TCHFBA, or when FO sits in a TGFFRE settlement that shares NUACERTO
		// with another title present in TCHFBA.
		sqlFilaBaixaFin.append(" SELECT FR.NUFIN ");
		sqlFilaBaixaFin.append(" FROM TGFFIN FR ");
		sqlFilaBaixaFin.append(" INNER JOIN TGFFIN FO ON FO.NUFIN = FR.TCHNUFINPAIREP ");
		sqlFilaBaixaFin.append(" WHERE FR.TCHNUNOTAPAIREP = ? ");
		sqlFilaBaixaFin.append(" AND (EXISTS ( ");
		sqlFilaBaixaFin.append(" 	SELECT 1 ");
		sqlFilaBaixaFin.append(" 	FROM TCHFBA BP ");
		sqlFilaBaixaFin.append(" 	WHERE BP.NUFINORIG = FO.NUFIN ");
		sqlFilaBaixaFin.append(" ) OR EXISTS( ");
		sqlFilaBaixaFin.append(" 	SELECT 1 ");
		sqlFilaBaixaFin.append(" 	FROM TGFFRE FE ");
		sqlFilaBaixaFin.append(" 	WHERE FE.NUFIN = FO.NUFIN ");
		sqlFilaBaixaFin.append(" 	AND EXISTS ( ");
		sqlFilaBaixaFin.append(" 		SELECT 1 ");
		sqlFilaBaixaFin.append(" 		FROM TGFFRE FRE ");
		sqlFilaBaixaFin.append(" 		WHERE FRE.NUACERTO = FE.NUACERTO ");
		sqlFilaBaixaFin.append(" 		AND EXISTS ( ");
		sqlFilaBaixaFin.append(" 			SELECT 1 ");
		sqlFilaBaixaFin.append(" 			FROM TCHFBA BP ");
		sqlFilaBaixaFin.append(" 			WHERE BP.NUFINORIG = FRE.NUFIN ");
		sqlFilaBaixaFin.append(" 		) ");
		sqlFilaBaixaFin.append(" 	) ");
		sqlFilaBaixaFin.append(" )) ");

		// NO is joined by NR.TCHNUNOTAPAIREP, which the WHERE clause fixes to the parameter, so NO
		// is always the parent note. Every child note is listed once the parent has a TCHFRN row
		// with DHPROCESSADO null.
		sqlFilaRenegFin.append(" SELECT NR.NUNOTA ");
		sqlFilaRenegFin.append(" FROM TGFCAB NR ");
		sqlFilaRenegFin.append(" INNER JOIN TGFCAB NO ON NO.NUNOTA = NR.TCHNUNOTAPAIREP ");
		sqlFilaRenegFin.append(" WHERE NR.TCHNUNOTAPAIREP = ? ");
		sqlFilaRenegFin.append(" AND EXISTS ( ");
		sqlFilaRenegFin.append(" 	SELECT 1 ");
		sqlFilaRenegFin.append(" 	FROM TCHFRN FR ");
		sqlFilaRenegFin.append(" 	WHERE FR.NUNOTA = NO.NUNOTA ");
		sqlFilaRenegFin.append(" 	AND FR.DHPROCESSADO IS NULL ");
		sqlFilaRenegFin.append(" ) ");

		// Every query has exactly one '?' and receives the same nuNotaPaiRep. getList(0) keeps the
		// first selected column, which is either NUNOTA or NUFIN.
		this.notasContabilizadas = Query.executeByColIndex(sqlNotasContabilizadas.toString(), nuNotaPaiRep).getList(0);
		this.notasOrigFinRenegociadas = Query.executeByColIndex(sqlNotasOrigFinRenegociados.toString(), nuNotaPaiRep).getList(0);
		this.notasOrigFinBaixadas = Query.executeByColIndex(sqlNotasOrigFinBaixados.toString(), nuNotaPaiRep).getList(0);

		this.finContabilizados = Query.executeByColIndex(sqlFinContabilizados.toString(), nuNotaPaiRep).getList(0);
		this.finRenegociados = Query.executeByColIndex(sqlFinRenegociados.toString(), nuNotaPaiRep).getList(0);
		this.finBaixados = Query.executeByColIndex(sqlFinBaixados.toString(), nuNotaPaiRep).getList(0);
		this.finFilaBaixaFin = Query.executeByColIndex(sqlFilaBaixaFin.toString(), nuNotaPaiRep).getList(0);
		this.finFilaRenegFin = Query.executeByColIndex(sqlFilaRenegFin.toString(), nuNotaPaiRep).getList(0);
	}

	public boolean isValido()
	{
		// Valid only when all eight lists are empty. The && chain stops at the first non-empty
		// list, but it needs validarCancelamento to have filled each list.
		return this.notasContabilizadas.isEmpty()
				&& this.notasOrigFinRenegociadas.isEmpty()
				&& this.notasOrigFinBaixadas.isEmpty()
				&& this.finContabilizados.isEmpty()
				&& this.finRenegociados.isEmpty()
				&& this.finBaixados.isEmpty()
				&& this.finFilaBaixaFin.isEmpty()
				&& this.finFilaRenegFin.isEmpty();
	}

}
