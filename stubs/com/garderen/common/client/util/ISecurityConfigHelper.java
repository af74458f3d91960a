/*
 * Stand-in for the CDS's security settings for a secure OMS connection. The callers pass null;
 * the stand-in HTTPPost speaks plain HTTP.
 */
package com.garderen.common.client.util;

public interface ISecurityConfigHelper
{
}
