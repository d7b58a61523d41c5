/*
 * Concrete session bean for the repass job. It inherits all behaviour from
 * EchGerarRepassesJobBean, and its lifecycle methods forward to the parent, which only keeps the
 * session context. ejbCreate and unsetSessionContext do nothing.
 */
package br.com.meldaria.extensions.rateio.holding.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class EchGerarRepassesJobSession extends EchGerarRepassesJobBean implements SessionBean {

    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    public void setSessionContext(SessionContext sc) throws EJBException, RemoteException {
        super.setSessionContext(sc);
    }

    public void unsetSessionContext() {
    }

    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    public void ejbCreate() throws CreateException {
    }

}
