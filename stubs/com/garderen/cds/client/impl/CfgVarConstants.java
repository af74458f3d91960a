/* Stand-in for the CDS's interface of configuration variable names; OMClientImpl reads none. */
package com.garderen.cds.client.impl;

public interface CfgVarConstants
{
}
