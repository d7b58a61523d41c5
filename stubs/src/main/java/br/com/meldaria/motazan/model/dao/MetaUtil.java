package br.com.meldaria.motazan.model.dao;

import br.com.meldaria.jape.dao.EntityDAO;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host: the dictionary's descriptions of an entity's fields. */
public class MetaUtil {

	public static String listFields(String entidade, String[] campos) throws Exception {
		EntityDAO dao = EntityDAO.getInstance(entidade);
		List<String> descricoes = new ArrayList<>();
		for (String campo : campos) {
			descricoes.add(dao.getCampo(campo).getDescricao());
		}
		return String.join(", ", descricoes);
	}
}
