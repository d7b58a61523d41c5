/*
 * Works out which one-to-many relations stay hidden on the note-header dynamic form, and hands
 * item and financial forms to their own helpers. setMainEntityName must be called first: it picks
 * the delegate the other two methods consult. With no delegate both methods return null. When the
 * delegate is this object, the toolbar is null and the hidden relations come from a
 * data-dictionary query. Otherwise both calls are forwarded to the ItemNota or Financeiro helper.
 */
package br.com.meldaria.extensions.rateio.holding.dynaform;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;
import br.com.meldaria.motazan.model.dao.Query;
import br.com.meldaria.motazan.model.dao.ResultSetVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CabecalhoNotaDynaformHelper extends DynaformHelperAdapter {


    /**
     * Null until setMainEntityName receives one of the three known names; it is either this object
     * or a freshly built helper.
     */
    private DynaformHelperAdapter dynaformHelper;

    public void setMainEntityName(String mainEntityName) {
        // An unknown name leaves the previous choice in place, so calling "X" after "ItemNota"
        // keeps the ItemNota helper.
        if ("CabecalhoNota".equals(mainEntityName)) this.dynaformHelper = this;
        else if ("ItemNota".equals(mainEntityName)) this.dynaformHelper = new ItemNotaDynaformHelper();
        else if ("Financeiro".equals(mainEntityName)) this.dynaformHelper = new FinanceiroDynaformHelper();
    }

    @Override
    public DynaformToolBarManager getToolBarManager() throws Exception {
        if (dynaformHelper != this) {
            if (dynaformHelper == null) return null;
            return dynaformHelper.getToolBarManager();
        } else return null;
    }

    @Override
    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        if (dynaformHelper != this) {
            if (dynaformHelper == null) return null;
            return dynaformHelper.getInvisibleOneToManyRelations();
        } else {
            // The query lists destination instances linked from CabecalhoNota by the NUNOTA field
            // alone.
            String leftEntityName = "CabecalhoNota";
            String leftPkFieldName1 = "NUNOTA";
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
            // The count is 1 only when the link's origin fields include NUNOTA. The NOT EXISTS
            // below then drops links that also carry any other origin field, so a link on NUNOTA
            // plus another key is not listed.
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
            // NUNOTA is added twice because the SQL has two placeholders for it, in this order:
            // instance name, field for the count, field for the NOT EXISTS.
            params.add(leftPkFieldName1);

            ResultSetVisitor rset = Query.execute(sql.toString(), params.toArray());
            Collection<String> invisibleRelations = rset.getList("NOMEINSTANCIA");
            // ItemNota and Financeiro are taken out of the result, so they are never reported as
            // hidden even when their link is on NUNOTA only.
            invisibleRelations.remove("ItemNota");
            invisibleRelations.remove("Financeiro");
            return invisibleRelations;
        }
    }

}
