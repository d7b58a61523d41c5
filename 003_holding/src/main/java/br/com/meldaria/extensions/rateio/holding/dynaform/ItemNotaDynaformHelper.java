/*
 * Lists the relations to hide on the ItemNota dynamic form: each destination instance whose
 * dictionary link from ItemNota uses exactly the composite key NUNOTA plus SEQUENCIA and no other
 * origin field. The query result is returned without filtering.
 */
package br.com.meldaria.extensions.rateio.holding.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.motazan.model.dao.Query;
import br.com.meldaria.motazan.model.dao.ResultSetVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ItemNotaDynaformHelper extends DynaformHelperAdapter {


    @Override
    public Collection<String> getInvisibleOneToManyRelations() throws Exception {

        String leftEntityName = "ItemNota";
        String leftPkFieldName1 = "NUNOTA";
        String leftPkFieldName2 = "SEQUENCIA";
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
        sql.append("     WHERE CO.NOMECAMPO IN(?,?) ");
        sql.append("     AND LC.NUINSTORIG = L.NUINSTORIG ");
        sql.append("     AND LC.NUINSTDEST = L.NUINSTDEST ");
        // Requiring 2 means both key fields must be in the link. A link on NUNOTA alone counts 1
        // and is not listed.
        sql.append(" ) = 2 ");
        sql.append(" AND NOT EXISTS ( ");
        sql.append(" 	SELECT 1 ");
        sql.append("     FROM TDDLGC LC ");
        sql.append("     INNER JOIN TDDCAM CO ON CO.NUCAMPO = LC.NUCAMPOORIG  ");
        // The NOT IN rejects a link that uses both keys but also a third field, so it stays
        // visible.
        sql.append("     WHERE CO.NOMECAMPO NOT IN(?,?) ");
        sql.append("     AND LC.NUINSTORIG = L.NUINSTORIG ");
        sql.append("     AND LC.NUINSTDEST = L.NUINSTDEST ");
        sql.append(" ) ");

        List<Object> params = new ArrayList<Object>();
        params.add(leftEntityName);
        params.add(leftPkFieldName1);
        params.add(leftPkFieldName2);
        params.add(leftPkFieldName1);
        // Five parameters in placeholder order: instance name, then both key fields for the IN,
        // then both again for the NOT IN.
        params.add(leftPkFieldName2);

        ResultSetVisitor rset = Query.execute(sql.toString(), params.toArray());
        return rset.getList("NOMEINSTANCIA");

    }

}
