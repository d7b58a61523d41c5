/*
 * Local EJB view that gives the container the job's schedule lookup and its scheduled entry point.
 */
package br.com.meldaria.extensions.rateio.holding.facades;

import javax.ejb.EJBLocalObject;

public interface EchVerificarRepassesJobLocal
    extends
        EJBLocalObject
{
    public String getScheduleConfig() throws Exception;
    
    public void onSchedule() throws Exception;    
}
