package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.vo.EntityVO;

/** Stand-in for the host: a stored entity; setValueObject writes the values given, with its listeners. */
public interface PersistentLocalEntity {

	EntityVO getValueObject();

	void setValueObject(EntityVO vo) throws Exception;
}
