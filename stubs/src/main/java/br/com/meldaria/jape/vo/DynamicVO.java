package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;

/** Stand-in for the host: an entity's values by field name. */
public interface DynamicVO extends EntityVO {

	Object getProperty(String campo);

	void setProperty(String campo, Object valor);

	BigDecimal asBigDecimal(String campo);

	BigDecimal asBigDecimalOrZero(String campo);

	int asInt(String campo);

	String asString(String campo);

	Timestamp asTimestamp(String campo);

	boolean asBoolean(String campo);

	/** The entity this one refers to by the dictionary's link of that name, or null. */
	DynamicVO asDymamicVO(String referencia) throws Exception;

	DynamicVO buildClone();

	void clearReferences();

	void setPrimaryKey(Object chave) throws Exception;
}
