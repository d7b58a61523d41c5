/*
 * Scheduled job that takes entries from TchVerficarRepasse whose NUNOTA has no TCHRPR row yet and
 * passes each one to VerificarRepasseHelper.verificarRepasseNota in a single transaction. It then
 * deletes the entries whose note has gained a TCHRPR row. onSchedule drives verificarRepasses,
 * which sets up the login, the service context, the session and the repasse properties, and
 * releases each of them in its finally block. The container reads the schedule through
 * getScheduleConfig.
 */
package br.com.meldaria.extensions.rateio.holding.facades;

import br.com.meldaria.extensions.rateio.holding.helper.RepasseLocker;
import br.com.meldaria.extensions.rateio.holding.helper.RepassePropertiesHelper;
import br.com.meldaria.extensions.rateio.holding.helper.VerificarRepasseHelper;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.JapeContext;
import br.com.meldaria.motazan.model.dao.MGEParameters;
import br.com.meldaria.motazan.model.dao.WrapperVO;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class EchVerificarRepassesJobBean implements SessionBean 
{
	private static final long serialVersionUID = 1L;
    
    // Required for the implementation of the EJBBean interface
    private SessionContext ctx;
        
    /**
     * The schedule text comes from the named parameter, read through requiredAsString.
     */
    public String getScheduleConfig() throws Exception
    {
        return MGEParameters.requiredAsString("mge.2a3", "br.com.meldaria.extensions.rateio.holding.parameters.2a3perverrep");
    }
            
    public void onSchedule() throws Exception
    {
    	verificarRepasses();
    }
    
    private void verificarRepasses() throws Exception
    {
    	JapeSession.SessionHandle hnd = null;
        // The job runs under this fixed login, which is made current on the thread and set on the
        // service context before the session opens.
        AuthenticationInfo authInfo = new AuthenticationInfo("SUP", BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, new Integer(Integer.MAX_VALUE));
        ServiceContext sctx = new ServiceContext(null);
        RepassePropertiesHelper properties = new RepassePropertiesHelper();
        
        // Taken before the try block, so the finally block releases it whether processing succeeds
        // or throws.
        RepasseLocker.lock();
        
        try
    	{
            authInfo.makeCurrent();
            sctx.setAutentication(authInfo);
            sctx.makeCurrent();
            hnd = JapeSession.open();
            // The whole batch runs inside this one session, so it is kept from timing out and set
            // to low priority.
            hnd.setCanTimeout(false);
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            JapeContext.setup(authInfo);
            
            // Paired with rollbackPropertiesRepasse in the finally block, which is called even
            // when processing fails.
            properties.putPropertiesRepasse();
        	
	    	hnd.execWithTX(new JapeSession.TXBlock()
	    	{
                public void doWithTx() throws Exception
                {
                	EntityFacadeW dwf = EntityFacadeW.newDWF();
                	VerificarRepasseHelper helper = new VerificarRepasseHelper();
                	
                	try
                	{
                		// Resources opened here are closed in the inner finally, before the
                		// transaction block returns, even if a note fails.
                		helper.openResources();
        	            
        	            // Only entries whose note has no TCHRPR row are selected, and they are
        	            // handled oldest DHINCLUSAO first.
        	            FinderWrapper finderVerificar = new FinderWrapper("TchVerficarRepasse", "NOT EXISTS (SELECT 1 FROM TCHRPR WHERE NUNOTA = this.NUNOTA)");
        	            finderVerificar.setOrderBy("DHINCLUSAO ASC");
        	            finderVerificar.setMaxResults(-1);
        	            
        	            Collection<WrapperVO> verificarColl = dwf.findByFinder(finderVerificar);
        	            
        	            for (WrapperVO verificarVO : verificarColl)
        	            {
        	            	helper.verificarRepasseNota(verificarVO);
        	            }
        	            
        	            // Runs after the loop, in the same transaction. Entries whose note now has
        	            // a TCHRPR row are deleted, and the rest stay in the table, where the next
        	            // run's finder picks them up again.
        	            dwf.removeByCriteria("TchVerficarRepasse", "EXISTS (SELECT 1 FROM TCHRPR WHERE NUNOTA = this.NUNOTA)", new Object[0]);
        			}
        			finally
        			{
        				helper.closeResources();
        			}
        		}
        	});
    	}
        catch (Throwable e)
        {
        	e.printStackTrace();
        }
        finally
        {
        	// This cleanup runs for every outcome. hnd is still null here if setup failed before
        	// JapeSession.open.
        	RepasseLocker.unlock();
        	properties.rollbackPropertiesRepasse();
        	sctx.unregistry();
        	AuthenticationInfo.unregistry();
        	JapeSession.close(hnd);
        }
    }
    	
    // Methods required by the EJBBean interface
    public void ejbActivate() throws EJBException, RemoteException {
    }
    
    public void ejbPassivate() throws EJBException, RemoteException {
    }
    
    public void ejbRemove() throws EJBException, RemoteException {
    }
    
    public void setSessionContext(SessionContext sessionContext)
        throws EJBException, RemoteException
    {
        this.ctx = sessionContext;
    }
    
    /**
     * Delegates to SPBeanUtils with the container context that setSessionContext stored in ctx.
     */
    protected void throwExceptionRollingBack(Throwable th)
        throws
            MGEModelException
    {
        SPBeanUtils.throwExceptionRollingBack(th, ctx);
    }
}
