/*
 * Values live in an insertion-ordered map, and setLidos snapshots them as the stored state;
 * persist and remove hand the whole object to EntityFacade.
 */
package br.com.meldaria.motazan.model.dao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host: an entity's values, with the values it was read with, so that persist
 * writes what changed, through the entity's listeners.
 */
public class WrapperVO implements DynamicVO, PersistentLocalEntity {

	private final String entidade;
	private final Map<String, Object> valores = new LinkedHashMap<>();
	private Map<String, Object> lidos;
	private final Map<String, DynamicVO> referencias = new HashMap<>();

	public WrapperVO(String entidade) {
		this.entidade = entidade;
	}

	public String getEntidade() {
		return entidade;
	}

	public Map<String, Object> getValores() {
		return valores;
	}

	/** The values as stored, null while the entity is not stored. */
	public Map<String, Object> getLidos() {
		return lidos;
	}

	/** Marks the current values as the stored ones. */
	public void setLidos(boolean armazenado) {
		lidos = armazenado ? new HashMap<>(valores) : null;
	}

	public Object get(String campo) {
		return getProperty(campo);
	}

	public void set(String campo, Object valor) {
		setProperty(campo, valor);
	}

	public void persist() throws Exception {
		EntityFacade.atualizar(this);
	}

	public void remove() throws Exception {
		EntityFacade.remover(this);
	}

	@Override
	public Object getProperty(String campo) {
		return valores.get(campo);
	}

	@Override
	public void setProperty(String campo, Object valor) {
		valores.put(campo, valor);
	}

	@Override
	public BigDecimal asBigDecimal(String campo) {
		Object v = valores.get(campo);
		return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
	}

	@Override
	public BigDecimal asBigDecimalOrZero(String campo) {
		BigDecimal v = asBigDecimal(campo);
		return v != null ? v : BigDecimal.ZERO;
	}

	@Override
	public int asInt(String campo) {
		return asBigDecimalOrZero(campo).intValue();
	}

	@Override
	public String asString(String campo) {
		Object v = valores.get(campo);
		return v != null ? v.toString() : null;
	}

	@Override
	public Timestamp asTimestamp(String campo) {
		Object v = valores.get(campo);
		return v == null || v instanceof Timestamp ? (Timestamp) v : new Timestamp(((Date) v).getTime());
	}

	@Override
	public boolean asBoolean(String campo) {
		Object v = valores.get(campo);
		return v instanceof Boolean ? (Boolean) v : "S".equals(v);
	}

	@Override
	public DynamicVO asDymamicVO(String referencia) throws Exception {
		// A reference is fetched once and cached, even when the result is null, until
		// clearReferences.
		if (!referencias.containsKey(referencia)) {
			referencias.put(referencia, EntityFacade.buscarReferencia(this, referencia));
		}
		return referencias.get(referencia);
	}

	@Override
	public DynamicVO buildClone() {
		WrapperVO clone = new WrapperVO(entidade);
		clone.valores.putAll(valores);
		return clone;
	}

	@Override
	public void clearReferences() {
		referencias.clear();
	}

	@Override
	public void setPrimaryKey(Object chave) throws Exception {
		List<String> campos = EntityDAO.getInstance(entidade).getChave();
		for (int i = 0; i < campos.size(); i++) {
			// A single key value fills every key field, while an array fills them by position and
			// must be at least as long.
			valores.put(campos.get(i), chave instanceof Object[] ? ((Object[]) chave)[i] : chave);
		}
	}

	@Override
	public EntityVO getValueObject() {
		return this;
	}

	@Override
	public void setValueObject(EntityVO vo) throws Exception {
		if (vo != this) {
			valores.putAll(((WrapperVO) vo).valores);
		}
		persist();
	}
}
