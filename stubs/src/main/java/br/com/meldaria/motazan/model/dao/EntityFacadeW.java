package br.com.meldaria.motazan.model.dao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.stubs.Banco;

import java.sql.Connection;
import java.util.Collection;

/** Stand-in for the host: the data layer's facade as the parts use it, with WrapperVOs. */
public class EntityFacadeW {

	private final EntityFacade dwf;

	private EntityFacadeW(EntityFacade dwf) {
		this.dwf = dwf;
	}

	public static EntityFacadeW newDWF() {
		return new EntityFacadeW(EntityFacadeFactory.getDWFFacade());
	}

	public EntityFacade getDWF() {
		return dwf;
	}

	public JdbcWrapper getJdbcWrapper() {
		try {
			return new JdbcWrapper(Banco.conexao());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public Collection<WrapperVO> findByFinder(FinderWrapper finder) throws Exception {
		return EntityFacade.buscar(finder);
	}

	public Collection<WrapperVO> findByFinder(String entidade, String where, Object... params) throws Exception {
		return EntityFacade.buscar(new FinderWrapper(entidade, where, params));
	}

	public WrapperVO findByPK(String entidade, Object... chave) throws Exception {
		return EntityFacade.buscarPorChave(entidade, chave);
	}

	/** Removes each entity the where clause finds, through its listeners. */
	public void removeByCriteria(String entidade, String where, Object... params) throws Exception {
		for (WrapperVO vo : findByFinder(entidade, where, params)) {
			vo.remove();
		}
	}

	public DynamicVO newVO(String entidade) {
		return new WrapperVO(entidade);
	}

	/** Inserts the entity; a null single numeric key gets the next value, written back into the VO. */
	public DynamicVO createEntity(String entidade, DynamicVO vo) throws Exception {
		EntityFacade.inserir(entidade, (WrapperVO) vo);
		return vo;
	}

	/** Inserts the entity in a transaction of its own, committed whatever happens to the current one. */
	public DynamicVO createEntityInNewTran(String entidade, DynamicVO vo) throws Exception {
		Connection atual = Banco.trocar(Banco.novaConexao());
		try {
			return createEntity(entidade, vo);
		} finally {
			Banco.trocar(atual).close();
		}
	}
}
