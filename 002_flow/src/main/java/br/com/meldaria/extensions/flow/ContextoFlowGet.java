/*
 * Declares the read access a flow step gets to its surroundings: a query executor, system
 * parameters, the logged-in user, field values, lookups by entity and condition, form rows, and
 * the metadata of the running process instance and task. The interface holds no state, so
 * implementations supply every value.
 */
package br.com.meldaria.extensions.flow;

import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public interface ContextoFlowGet {

    QueryExecutor getQuery();

    Object getParametroSistema(String param);

    BigDecimal getUsuarioLogado();

    Object getCampo(String param);

    /**
     * Single-value form of the lookups below: buscarDados yields one Map and buscarLinhas a
     * Collection of Maps for the same entity, condition and value arguments.
     */
    Object buscarDado(String entidade, String campo, String condicao, Object valor) throws Exception;

    Map<String,Object> buscarDados(String[] campos, String entidade, String condicao, Object valor) throws Exception;

    Collection<Map<String, Object>> buscarLinhas(String[] campos, String entidade, String condicao, Object valor) throws Exception;

    Registro[] getLinhasFormulario(String formulario) throws Exception;

    Registro[] getLinhasFormularioNativo(String entidade) throws Exception;

    Registro carregaLinha(String entidade, Object[] pk) throws Exception;

    public abstract Object getIdInstanceProcesso();

    public abstract Object getIdInstanceTarefa();

    public abstract BigDecimal getCodProcesso();

    public abstract BigDecimal getVersao();

    public abstract BigDecimal getUsuarioInclusao();

    public abstract Object getDhInclusao();

    public abstract Map<String, Object> getIObjectInstanciaProcesso();

    public abstract String[] getCampos();

    public abstract String getEmailSolicitante() throws Exception;

    public abstract Object getDhCriacao(Object dataSQL) throws Exception;
}
