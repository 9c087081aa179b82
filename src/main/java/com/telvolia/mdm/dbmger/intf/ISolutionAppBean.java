/*
 * Declares storage operations on SolutionApp records, addressed either by name or by a Long said.
 */
package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.SolutionApp;

public interface ISolutionAppBean
{
    boolean insertSolutionApp(SolutionApp solutionApp);
    
    boolean deleteSolutionAppByName(String name);
    
    /**
     * Takes a boxed Long, as getSolutionAppBySaid does.
     */
    boolean deleteSolutionAppBySaid(Long said);
    
    boolean deleteSolutionAppAll();
    
    SolutionApp[] getSolutionAppAll();
    
    SolutionApp getSolutionAppByName(String name);
    
    /**
     * Two separate existence checks, one on appname and one on name.
     */
    boolean isExistSolutionAppByAppname(String appname);
    
    boolean isExistSolutionAppByName(String name);
    
    SolutionApp getSolutionAppBySaid(Long said);
    
    boolean updateSolutionApp(SolutionApp solutionApp);
}
