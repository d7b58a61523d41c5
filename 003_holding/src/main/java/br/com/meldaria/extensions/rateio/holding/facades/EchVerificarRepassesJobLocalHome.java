/*
 * Local home that creates the job's local view; COMP_NAME and JNDI_NAME are the names under which
 * it is looked up.
 */
package br.com.meldaria.extensions.rateio.holding.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface EchVerificarRepassesJobLocalHome
    extends
        EJBLocalHome
{
    public static final String COMP_NAME = "java:comp/env/ejb/EchVerificarRepassesJobLocal";
    public static final String JNDI_NAME = "EchVerificarRepassesJobLocal";
    
    public EchVerificarRepassesJobLocal create() throws CreateException;
}
