/*
 * Local home that creates the job's local view. COMP_NAME is the java:comp/env lookup path and
 * JNDI_NAME is the bare name.
 */
package br.com.meldaria.extensions.rateio.holding.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface EchGerarRepassesJobLocalHome extends EJBLocalHome {
    public static final String COMP_NAME = "java:comp/env/ejb/EchGerarRepassesJobLocal";
    public static final String JNDI_NAME = "EchGerarRepassesJobLocal";
    EchGerarRepassesJobLocal create() throws CreateException;
}
