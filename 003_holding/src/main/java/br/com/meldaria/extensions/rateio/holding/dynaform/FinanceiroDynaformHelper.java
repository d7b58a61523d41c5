/*
 * Lists the relations to hide on the Financeiro dynamic form: every destination instance whose
 * dictionary link from Financeiro uses the NUFIN field and no other origin field. The
 * NOMEINSTANCIA column is returned as read, with no names removed. It has no toolbar override.
 */
package br.com.meldaria.extensions.rateio.holding.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.motazan.model.dao.Query;
import br.com.meldaria.motazan.model.dao.ResultSetVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FinanceiroDynaformHelper extends DynaformHelperAdapter {


    @Override
    public Collection<String> getInvisibleOneToManyRelations() throws Exception {

        String leftEntityName = "Financeiro";
        String leftPkFieldName1 = "NUFIN";
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT DISTINCT ID.NOMEINSTANCIA ");
        sql.append(" FROM TDDINS I ");
        sql.append(" INNER JOIN TDDLIG L ON L.NUINSTORIG = I.NUINSTANCIA ");
        sql.append(" INNER JOIN TDDINS ID ON ID.NUINSTANCIA = L.NUINSTDEST ");
        sql.append(" WHERE I.NOMEINSTANCIA = ? ");
        sql.append(" AND ( ");
        sql.append(" 	SELECT COUNT(DISTINCT CO.NOMECAMPO) ");
        sql.append("     FROM TDDLGC LC ");
        sql.append("     INNER JOIN TDDCAM CO ON CO.NUCAMPO = LC.NUCAMPOORIG  ");
        sql.append("     WHERE CO.NOMECAMPO = ? ");
        sql.append("     AND LC.NUINSTORIG = L.NUINSTORIG ");
        sql.append("     AND LC.NUINSTDEST = L.NUINSTDEST ");
        // Exactly one distinct origin field named NUFIN must be present. The NOT EXISTS then
        // rejects links that carry any other origin field, so a link on NUFIN plus a second key
        // stays visible.
        sql.append(" ) = 1 ");
        sql.append(" AND NOT EXISTS ( ");
        sql.append(" 	SELECT 1 ");
        sql.append("     FROM TDDLGC LC ");
        sql.append("     INNER JOIN TDDCAM CO ON CO.NUCAMPO = LC.NUCAMPOORIG  ");
        sql.append("     WHERE CO.NOMECAMPO != ? ");
        sql.append("     AND LC.NUINSTORIG = L.NUINSTORIG ");
        sql.append("     AND LC.NUINSTDEST = L.NUINSTDEST ");
        sql.append(" ) ");

        List<Object> params = new ArrayList<Object>();
        params.add(leftEntityName);
        params.add(leftPkFieldName1);
        // Parameter order follows the three placeholders: instance name, then NUFIN for the count,
        // then NUFIN again for the NOT EXISTS.
        params.add(leftPkFieldName1);

        ResultSetVisitor rset = Query.execute(sql.toString(), params.toArray());
        return rset.getList("NOMEINSTANCIA");

    }

}
