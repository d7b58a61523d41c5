/*
 * Expects CabecalhoNotaDynaformHelper to report exactly these five one-to-many relations of
 * CabecalhoNota as invisible. The comparison uses sets, so order and duplicates do not matter.
 */
package br.com.meldaria.extensions.rateio.holding.dynaform;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.extensions.rateio.holding.Roteiro;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class DynaformHelperTest {

	@Test
	public void notaEscondeRelacoesLigadasSoPorNunotaMenosItensEFinanceiro() throws Exception {
		new Roteiro();
		CabecalhoNotaDynaformHelper helper = new CabecalhoNotaDynaformHelper();
		helper.setMainEntityName("CabecalhoNota");
		assertEquals(new HashSet<>(Arrays.asList("Repasse", "TchFilaRenegociar", "TchGerarRepasse", "TchLogConfirmacao", "TchVerficarRepasse")),
				new HashSet<>(helper.getInvisibleOneToManyRelations()));
	}
}
