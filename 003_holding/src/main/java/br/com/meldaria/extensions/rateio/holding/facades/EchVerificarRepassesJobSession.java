/*
 * Container-facing session class that inherits the job logic from EchVerificarRepassesJobBean and
 * forwards the lifecycle callbacks to it. ejbCreate and unsetSessionContext do nothing.
 */
package br.com.meldaria.extensions.rateio.holding.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class EchVerificarRepassesJobSession
    extends
        EchVerificarRepassesJobBean
    implements
        SessionBean
{
    //For EJBBeans
    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }
    
    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }
    
    public void setSessionContext(SessionContext sessionContext)
        throws EJBException, RemoteException
    {
        // Forwarding keeps ctx set in the parent class, which throwExceptionRollingBack depends
        // on.
        super.setSessionContext(sessionContext);
    }
    
    public void unsetSessionContext() {
    }
    
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }
    
    public void ejbCreate() throws CreateException {
    }
}
