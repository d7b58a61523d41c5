/*
 * Reads rows into WrapperVO objects and writes them back with plain SQL built from EntityDAO
 * metadata, matching rows by their key columns. An insert fills an empty single numeric key from
 * the larger of the table's maximum and TSINUM, then stores that value in TSINUM. After an insert
 * or update the row is read back into the same object; an update with no changed field returns
 * before any listener runs. Listeners are loaded once, from every listeners.properties on the
 * class path, and kept for the whole JVM.
 */
package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.motazan.model.dao.WrapperVO;
import br.com.meldaria.stubs.Banco;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * Stand-in for the host: the data layer. Finds, inserts, updates and removes entities over JDBC,
 * running the listeners that the parts' META-INF/listeners.properties register on each entity.
 */
public class EntityFacade {

	private static Map<String, List<PersistenceEventAdapter>> listeners;

	public Collection<?> findByDynamicFinder(FinderWrapper finder) throws Exception {
		return buscar(finder);
	}

	public PersistentLocalEntity findEntityByPrimaryKey(String entidade, Object chave) throws Exception {
		return buscarPorChave(entidade, chave instanceof Object[] ? (Object[]) chave : new Object[] { chave });
	}

	public EntityDAO getDAOInstance(String entidade) throws Exception {
		return EntityDAO.getInstance(entidade);
	}

	public static List<WrapperVO> buscar(FinderWrapper finder) throws Exception {
		EntityDAO dao = EntityDAO.getInstance(finder.getEntidade());
		List<WrapperVO> vos = new ArrayList<>();
		try (PreparedStatement ps = Banco.preparar(finder.getSql(dao.getTabela()), finder.getParams())) {
			if (finder.getMaxResults() > 0) {
				ps.setMaxRows(finder.getMaxResults());
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					WrapperVO vo = new WrapperVO(finder.getEntidade());
					ler(rs, vo);
					vos.add(vo);
				}
			}
		}
		return vos;
	}

	public static WrapperVO buscarPorChave(String entidade, Object... chave) throws Exception {
		List<WrapperVO> vos = buscar(new FinderWrapper(entidade, whereChave(EntityDAO.getInstance(entidade)), chave));
		if (vos.isEmpty()) {
			throw new MGEModelException(String.format("Registro não encontrado: %s %s", entidade, Arrays.toString(chave)));
		}
		return vos.get(0);
	}

	/** The entity that a link of the dictionary (TDDLGC) named after it leads to from this one. */
	public static DynamicVO buscarReferencia(WrapperVO vo, String referencia) throws Exception {
		StringBuilder where = new StringBuilder("1 = 1");
		List<Object> valores = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT CO.NOMECAMPO, CD.NOMECAMPO FROM TDDLGC LC ");
		sql.append(" INNER JOIN TDDINS I ON I.NUINSTANCIA = LC.NUINSTORIG ");
		sql.append(" INNER JOIN TDDINS ID ON ID.NUINSTANCIA = LC.NUINSTDEST ");
		sql.append(" INNER JOIN TDDCAM CO ON CO.NUCAMPO = LC.NUCAMPOORIG ");
		sql.append(" INNER JOIN TDDCAM CD ON CD.NUCAMPO = LC.NUCAMPODEST ");
		sql.append(" WHERE I.NOMEINSTANCIA = ? AND ID.NOMEINSTANCIA = ? ");
		try (PreparedStatement ps = Banco.preparar(sql.toString(), vo.getEntidade(), referencia); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				if (vo.getProperty(rs.getString(1)) == null) {
					return null;
				}
				where.append(" AND this.").append(rs.getString(2)).append(" = ?");
				valores.add(vo.getProperty(rs.getString(1)));
			}
		}
		if (valores.isEmpty()) {
			throw new MGEModelException(String.format("Ligação %s não encontrada em %s.", referencia, vo.getEntidade()));
		}
		List<WrapperVO> vos = buscar(new FinderWrapper(referencia, where.toString(), valores.toArray()));
		return vos.isEmpty() ? null : vos.get(0);
	}

	public static void inserir(String entidade, WrapperVO vo) throws Exception {
		EntityDAO dao = EntityDAO.getInstance(entidade);
		PersistenceEvent evento = new PersistenceEvent(vo, null);
		for (PersistenceEventAdapter listener : listeners(entidade)) {
			listener.beforeInsert(evento);
		}
		if (dao.getChave().size() == 1 && vo.getProperty(dao.getChave().get(0)) == null
				&& Arrays.asList(Types.NUMERIC, Types.DECIMAL, Types.INTEGER, Types.BIGINT).contains(dao.getCampo(dao.getChave().get(0)).getTipo())) {
			// Keys are never taken again: TSINUM keeps the last one given of each table.
			String campo = dao.getChave().get(0);
			try (PreparedStatement ps = Banco.preparar("SELECT GREATEST(NVL(MAX(" + campo + "), 0), NVL((SELECT ULTCOD FROM TSINUM WHERE NOMETAB = ?), 0)) + 1 FROM "
					+ dao.getTabela(), dao.getTabela()); ResultSet rs = ps.executeQuery()) {
				rs.next();
				vo.setProperty(campo, rs.getBigDecimal(1));
			}
			try (PreparedStatement ps = Banco.preparar("MERGE INTO TSINUM (NOMETAB, ULTCOD) KEY (NOMETAB) VALUES (?, ?)", dao.getTabela(), vo.getProperty(campo))) {
				ps.executeUpdate();
			}
		}
		List<String> colunas = new ArrayList<>();
		List<Object> valores = new ArrayList<>();
		for (EntityPropertyDescriptor campo : dao.getFieldDescriptorsForDatabaseLoad()) {
			String nome = campo.getField().getName();
			if (!campo.isCalculado() && vo.getValores().containsKey(nome)) {
				colunas.add(nome);
				valores.add(vo.getProperty(nome));
			}
		}
		String sql = "INSERT INTO " + dao.getTabela() + " (" + String.join(", ", colunas) + ") VALUES ("
				+ String.join(", ", Collections.nCopies(colunas.size(), "?")) + ")";
		try (PreparedStatement ps = Banco.preparar(sql, valores.toArray())) {
			ps.executeUpdate();
		}
		recarregar(entidade, dao, vo);
		for (PersistenceEventAdapter listener : listeners(entidade)) {
			listener.afterInsert(evento);
		}
	}

	public static void atualizar(WrapperVO vo) throws Exception {
		EntityDAO dao = EntityDAO.getInstance(vo.getEntidade());
		ModifingFields campos = new ModifingFields(alteracoes(dao, vo));
		if (campos.getCampos().isEmpty()) {
			return;
		}
		PersistenceEvent evento = new PersistenceEvent(vo, campos);
		for (PersistenceEventAdapter listener : listeners(vo.getEntidade())) {
			listener.beforeUpdate(evento);
		}
		if (campos.isReavaliate()) {
			campos.getCampos().putAll(alteracoes(dao, vo));
		}
		List<Object> valores = new ArrayList<>();
		List<String> sets = new ArrayList<>();
		for (String campo : campos.getCampos().keySet()) {
			sets.add(campo + " = ?");
			valores.add(vo.getProperty(campo));
		}
		valores.addAll(chave(dao, vo.getLidos() != null ? vo.getLidos() : vo.getValores()));
		String sql = "UPDATE " + dao.getTabela() + " this SET " + String.join(", ", sets) + " WHERE " + whereChave(dao);
		try (PreparedStatement ps = Banco.preparar(sql, valores.toArray())) {
			ps.executeUpdate();
		}
		recarregar(vo.getEntidade(), dao, vo);
		for (PersistenceEventAdapter listener : listeners(vo.getEntidade())) {
			listener.afterUpdate(evento);
		}
	}

	public static void remover(WrapperVO vo) throws Exception {
		EntityDAO dao = EntityDAO.getInstance(vo.getEntidade());
		PersistenceEvent evento = new PersistenceEvent(vo, null);
		for (PersistenceEventAdapter listener : listeners(vo.getEntidade())) {
			listener.beforeDelete(evento);
		}
		try (PreparedStatement ps = Banco.preparar("DELETE FROM " + dao.getTabela() + " this WHERE " + whereChave(dao), chave(dao, vo.getValores()).toArray())) {
			ps.executeUpdate();
		}
		vo.setLidos(false);
		for (PersistenceEventAdapter listener : listeners(vo.getEntidade())) {
			listener.afterDelete(evento);
		}
	}

	private static String whereChave(EntityDAO dao) {
		List<String> partes = new ArrayList<>();
		for (String campo : dao.getChave()) {
			partes.add("this." + campo + " = ?");
		}
		return String.join(" AND ", partes);
	}

	private static List<Object> chave(EntityDAO dao, Map<String, Object> valores) {
		List<Object> chave = new ArrayList<>();
		for (String campo : dao.getChave()) {
			chave.add(valores.get(campo));
		}
		return chave;
	}

	private static void ler(ResultSet rs, WrapperVO vo) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			vo.setProperty(md.getColumnName(i), Banco.valor(rs, i));
		}
		vo.setLidos(true);
	}

	/** Takes in the row as stored, with what the database computed or defaulted. */
	private static void recarregar(String entidade, EntityDAO dao, WrapperVO vo) throws Exception {
		for (WrapperVO lido : buscar(new FinderWrapper(entidade, whereChave(dao), chave(dao, vo.getValores()).toArray()))) {
			vo.getValores().putAll(lido.getValores());
			vo.setLidos(true);
		}
	}

	/** The fields whose value differs from the one stored, each with its old and new value. */
	private static Map<String, Object[]> alteracoes(EntityDAO dao, WrapperVO vo) {
		Map<String, Object> lidos = vo.getLidos() != null ? vo.getLidos() : new HashMap<>();
		Map<String, Object[]> alteracoes = new LinkedHashMap<>();
		for (String nome : vo.getValores().keySet()) {
			EntityPropertyDescriptor campo = dao.getCampo(nome);
			if (campo != null && !campo.isCalculado() && !igual(lidos.get(nome), vo.getProperty(nome))) {
				alteracoes.put(nome, new Object[] { lidos.get(nome), vo.getProperty(nome) });
			}
		}
		return alteracoes;
	}

	private static boolean igual(Object a, Object b) {
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		} else if (a instanceof Date && b instanceof Date) {
			return ((Date) a).getTime() == ((Date) b).getTime();
		} else if (b instanceof char[]) {
			return a != null && a.equals(new String((char[]) b));
		}
		return Objects.equals(a, b);
	}

	private static synchronized List<PersistenceEventAdapter> listeners(String entidade) throws Exception {
		if (listeners == null) {
			Map<String, List<PersistenceEventAdapter>> registrados = new HashMap<>();
			for (URL url : Collections.list(EntityFacade.class.getClassLoader().getResources("META-INF/listeners.properties"))) {
				Properties descritor = new Properties();
				try (InputStream in = url.openStream()) {
					descritor.load(in);
				}
				for (String nome : descritor.stringPropertyNames()) {
					for (String classe : descritor.getProperty(nome).split(",")) {
						registrados.computeIfAbsent(nome, k -> new ArrayList<>())
								.add((PersistenceEventAdapter) Class.forName(classe.trim()).getDeclaredConstructor().newInstance());
					}
				}
			}
			listeners = registrados;
		}
		return listeners.getOrDefault(entidade, Collections.emptyList());
	}
}
