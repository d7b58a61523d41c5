/*
 * Each entity's metadata is read once and cached for the JVM; column types come from an empty
 * SELECT, fields in TDDCAM order, and key columns in KEY_SEQ order from the PUBLIC schema.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.stubs.Banco;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host: an entity's metadata, read from the data dictionary: its table (TDDINS),
 * its fields with their descriptions (TDDCAM), and its key (the table's primary key).
 */
public class EntityDAO {

	private static final Map<String, EntityDAO> instancias = new ConcurrentHashMap<>();

	private final String tabela;
	private final Map<String, EntityPropertyDescriptor> campos = new LinkedHashMap<>();
	private final List<String> chave = new ArrayList<>();

	public static EntityDAO getInstance(String entidade) throws Exception {
		EntityDAO dao = instancias.get(entidade);
		if (dao == null) {
			dao = new EntityDAO(entidade);
			instancias.put(entidade, dao);
		}
		return dao;
	}

	private EntityDAO(String entidade) throws Exception {
		try (PreparedStatement ps = Banco.preparar("SELECT NOMETAB FROM TDDINS WHERE NOMEINSTANCIA = ?", entidade);
				ResultSet rs = ps.executeQuery()) {
			if (!rs.next()) {
				throw new MGEModelException("Entidade não encontrada no dicionário: " + entidade);
			}
			tabela = rs.getString(1);
		}
		Map<String, Integer> tipos = new HashMap<>();
		try (PreparedStatement ps = Banco.preparar("SELECT * FROM " + tabela + " WHERE 1 = 0"); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				tipos.put(md.getColumnName(i), md.getColumnType(i));
			}
		}
		try (PreparedStatement ps = Banco.preparar("SELECT NOMECAMPO, DESCRCAMPO, CALCULADO FROM TDDCAM WHERE NOMETAB = ? ORDER BY ORDEM", tabela);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				campos.put(rs.getString(1), new EntityPropertyDescriptor(rs.getString(1), rs.getString(2), tipos.get(rs.getString(1)), "S".equals(rs.getString(3))));
			}
		}
		try (ResultSet rs = Banco.conexao().getMetaData().getPrimaryKeys(null, "PUBLIC", tabela)) {
			Map<Integer, String> ordem = new TreeMap<>();
			while (rs.next()) {
				ordem.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
			}
			chave.addAll(ordem.values());
		}
	}

	public Collection<EntityPropertyDescriptor> getFieldDescriptorsForDatabaseLoad() {
		return campos.values();
	}

	public EntityPropertyDescriptor getCampo(String nome) {
		return campos.get(nome);
	}

	public String getTabela() {
		return tabela;
	}

	public List<String> getChave() {
		return chave;
	}
}
