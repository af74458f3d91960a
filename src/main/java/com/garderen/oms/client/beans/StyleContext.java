package com.garderen.oms.client.beans;

import com.garderen.common.client.util.VignettePageContext;
import com.garderen.common.client.util.vgnURLEncoder;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Bean wrapper for Style Management System utility.
 *
 */
public class StyleContext
{
	public StyleContext()
	{
	}

	/**
	 * Returns the rule of the executing style
	 */
	public long getRule() throws OMSException
	{
		HttpServletRequest req = VignettePageContext.getRequest();
		// These headers are present only while a style template is executing. Elsewhere every
		// getter here throws.
		String value = req.getHeader("x-vgn-cpgn-rule");
		if(null == value)
		{
			throw new OMSException("only valid from a style template");
		}
		// A non-numeric header throws NumberFormatException, which is unchecked, not OMSException.
		return Long.parseLong(value);
	}

	/**
	 * Returns the trigger of the executing style
	 */
	public long getTrigger() throws OMSException
	{
		HttpServletRequest req = VignettePageContext.getRequest();
		String value = req.getHeader("x-vgn-cpgn-trigger");
		if(null == value)
		{
			throw new OMSException("only valid from a style template");
		}
		return Long.parseLong(value);
	}

	/**
	 * Returns the ID of the current campaign
	 */
	public int getCampaign() throws OMSException
	{
		HttpServletRequest req = VignettePageContext.getRequest();
		String value = req.getHeader("x-vgn-cpgn-campaign");
		if(null == value)
		{
			throw new OMSException("only valid from a style template");
		}
		// A value outside the int range, such as "3000000000", throws NumberFormatException.
		return Integer.parseInt(value);
	}

	/**
	 * The ID of the current segment, if available
	 */
	public int getSegment() throws OMSException
	{
		HttpServletRequest req = VignettePageContext.getRequest();
		String value = req.getHeader("x-vgn-cpgn-segment");
		if(null == value)
		{
			throw new OMSException("only valid from a style template");
		}
		return Integer.parseInt(value);
	}

	/**
	 * The ID of the current channel
	 */
	public int getChannel() throws OMSException
	{
		HttpServletRequest req = VignettePageContext.getRequest();
		String value = req.getHeader("x-vgn-cpgn-channel");
		if(null == value)
		{
			throw new OMSException("only valid from a style template");
		}
		return Integer.parseInt(value);
	}

	/**
	 * Retrieve the content selected for a given location from the
	 * semicolon-separated content vector header.
	 */
	public Enumeration getContent() throws OMSException
	{
		Vector output = new Vector();

		HttpServletRequest req = VignettePageContext.getRequest();
		String content = req.getHeader("x-vgn-cpgn-contentvector");
		if(null != content)
		{
			// ii marks the start of the current item and jj the next ';', or the end of the
			// header. "a;b" yields "a" and "b", and "a;" yields only "a". ";b" and "a;;b" each
			// pass an empty item to the decoder.
			int ii = 0, jj = 0;
			jj = content.indexOf(';', ii);
			if(jj == -1)
			{
				jj = content.length();
			}

			while(ii < content.length())
			{
				// Each piece of content is URL encoded; decode it
				String item = content.substring(ii, jj);
				try
				{
					output.add(vgnURLEncoder.decode(item));

					ii = jj + 1;
					jj = content.indexOf(';', ii);
					if(jj == -1)
					{
						jj = content.length();
					}
				}
				catch (Exception e)
				{
					// One undecodable item aborts the call, and items decoded before it are
					// discarded.
					throw new OMSException("Can not decode content. " + e.getMessage());
				}
			}
		}
		// A missing header yields an empty Enumeration instead of an exception, unlike the other
		// getters.
		return output.elements();
	}

}
