package com.garderen.oms.client.impl;

import com.garderen.cds.client.impl.LocalConfigImpl;
import com.garderen.common.client.util.DictAttr;
import com.garderen.common.client.util.IntAttr;
import com.garderen.common.client.util.ProfileMarkComp;
import com.garderen.common.client.util.ProfileMarkData;
import com.garderen.common.client.util.SmartList;
import com.garderen.common.client.util.TemplateMetaData;
import com.garderen.common.client.util.VignettePageContext;
import com.garderen.oms.client.beans.Client;
import com.garderen.oms.client.beans.IVisitor;
import com.garderen.oms.client.beans.InvalidArgException;
import com.garderen.oms.client.beans.InvalidStateException;
import com.garderen.oms.client.beans.OMSException;
import com.garderen.oms.client.beans.StyleContext;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class OMDynamicVisitor implements IVisitor
{	
	protected DictAttr m_attributes	= null;
	protected int m_what			= 0;
	protected HttpServletRequest m_request = null;
	protected OMClientImpl m_client = null;
	protected boolean m_doneDBLookup = false;
	protected TemplateMetaData m_meta = TemplateMetaData.getInstance();
	protected String m_visitorId = "";
	protected int m_channelId = 0;
	
	protected final static String TRAITS = "Traits";
	protected final static String SEGMENTS = "Segments";
    protected final static String VISITORID = "userid";
    protected final static String PMARKS = "pmarks";
    protected final static String CLICKCOUNTS = "ClickCounts";

	/** Creates a visitor for the request; the visitor record is looked up on first use.
	*/	
	public OMDynamicVisitor(HttpServletRequest request) throws OMSException
	{
		m_request = request;
		m_doneDBLookup = false;
		setVisitorId();
		setChannelId();
		setClientImpl();
	}

	/** Creates a visitor from an already retrieved visitor record.
	*/	
	public OMDynamicVisitor( OMClientImpl client, int what, DictAttr attributes) throws OMSException
	{
		fromAttr( client, what, attributes);
		m_request = VignettePageContext.getRequest();
		m_doneDBLookup = true;
		m_visitorId = getTrait(VISITORID); 	
		setChannelId();
	}
	
	protected void RetrieveInfoFromDBIfNecessary() throws OMSException
	{
		if ( !m_doneDBLookup ) 
		{
			Client client = new Client();
			OMDynamicVisitor visitor = (OMDynamicVisitor) client.getVisitor(m_visitorId);
			fromAttr( visitor.m_client, visitor.m_what, visitor.m_attributes);	
			m_doneDBLookup = true;		
		}
	}
	
	protected void setClientImpl() throws OMSException
	{
		LocalConfigImpl config = LocalConfigImpl.getInstance();
		if( config == null )
		{
			throw new OMSException("LocalConfig is null");
		}
		
		String host = config.getConfigValue("$MYOMS$/HOST");
		String port = config.getConfigValue("$MYOMS$/PORT");
		
		if( ( host == null ) || ( port == null ) )
		{
			throw new OMSException(OMSException.OMSNOTCONFIG);
		}
		
		m_client = new OMClientImpl(host, port, null);

		if(m_client == null)
		{
			throw new OMSException("Can not create an OMClientImpl instance");
		}
		
	}	
	
	private void setChannelId() 
	{
		StyleContext styleContext = new StyleContext();
		
		try 
		{
			m_channelId = styleContext.getChannel();
		}
		catch (OMSException e) 
		{
			m_channelId = 0;
		}
	}

    protected void setVisitorId()
    {
        m_visitorId = m_request.getHeader ("x-vgn-visitor-id");
        if ( m_visitorId == null )
        m_visitorId = "";
    }
    
    protected TemplateMetaData getMeta()
    {
    	return m_meta;
    }

	public void fromAttr( OMClientImpl client, int what, DictAttr attributes)
	{
		if ( m_attributes != null )
		{
			m_attributes.clear();
			m_attributes.add( attributes );
		}
		else
		{
			m_attributes = attributes;
		}
		m_client = client;
		m_what = what; 
	}
	
	DictAttr attributes()
	{
		return m_attributes;
	}

	//
	// getVisitorInfo
	//
	public String getVisitorInfo(String key) throws OMSException
	{
    	boolean nonVgnCall = isNonVgnCall();
   		if(nonVgnCall == false)
   			return "";

		return getTrait(key);			
	}

	//--------------------------------------------------------------------------
	// mapToVisitor
	//--------------------------------------------------------------------------
	
	/**
	 * Maps the current visitor to another visitor id in the OMS.
	 *
	 * @uses Nothing. Exceptions must be handled by the caller.
	 *
	 * @exception OMSException
	 */
	public void mapToVisitor( String newVisitorId ) throws OMSException
	{
		m_client.mapToVisitor( m_visitorId, m_visitorId, newVisitorId );
	} 

	//--------------------------------------------------------------------------
	// getVisitorId
	//--------------------------------------------------------------------------
	
	/**
	 * Obtain the id of the visitor.
	 *
	 * @returns visitorId as String
	 *
	 * @exception OMSException
	 */
	public String getVisitorId() throws OMSException
	{	
		return( m_visitorId );
	}

	//--------------------------------------------------------------------------
	// deleteCache
	//--------------------------------------------------------------------------
	
	/**
	 * Delete all cached information for a visitor from the OMS.
	 *
	 * @uses Nothing. Exceptions must be handled by the caller.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String deleteCache() throws OMSException
	{
		m_client.decacheVisitor( m_visitorId );
		return null;
	} 

	//-----------------------------------------------------------------------
	// getSegments
	//-----------------------------------------------------------------------	

	/**
	 * Obtain the segments to which a visitor belongs.
	 *
	 * @uses VISITOR_SEGMENTS flag of the visitor record
	 *
	 * @returns Enumeration of Segment
	 *
	 * @exception OMSException
	 */
	public Enumeration getSegments() throws OMSException
	{
		RetrieveInfoFromDBIfNecessary();
		if ( ( m_what & OMClientImpl.VISITOR_SEGMENTS ) == 0 )
		{
			throw new IllegalStateException("VISITOR_SEGMENTS were not requested in the visitor record.");
		}

		Vector segments = new Vector();
		
		Enumeration e = attributes().getList( SEGMENTS).elements();
    	while ( e != null && e.hasMoreElements() )
    	{
    		IntAttr attr = (IntAttr) e.nextElement();
    		Segment segment = new Segment(attr.getIntObj().longValue());
    		segments.add( segment );
    	}
    	
		return( segments.elements() );
	}

	//-----------------------------------------------------------------------
	// getTraits
	//-----------------------------------------------------------------------	

	/**
	 * Obtain the traits of a visitor.
	 *
	 * @uses VISITOR_TRAITS flag of the visitor record
	 *
	 * @returns Enumeration of String
	 *
	 * @exception OMSException
	 */
	public Enumeration getTraits() throws OMSException
	{
		RetrieveInfoFromDBIfNecessary();
		if ( ( m_what & OMClientImpl.VISITOR_TRAITS ) == 0 )
		{
			throw new IllegalStateException("VISITOR_TRAITS were not requested in the visitor record.");
		}
		
		return( attributes().getDict( TRAITS).keys() );		
	}

	//-----------------------------------------------------------------------
	// getTrait
	//-----------------------------------------------------------------------	

	/**
	 * Obtain the value of a trait for a visitor.
	 *
	 * @uses VISITOR_TRAITS flag of the visitor record
	 *
	 * @returns Value of trait, or null if the visitor has no such trait
	 *
	 * @exception OMSException
	 */
	public String getTrait( String trait ) throws OMSException
	{
		RetrieveInfoFromDBIfNecessary();
		if ( ( m_what & OMClientImpl.VISITOR_TRAITS ) == 0 )
		{
			throw new IllegalStateException("VISITOR_TRAITS were not requested in the visitor record.");
		}
		
        if ( !attributes().getDict( TRAITS).containsKey( trait ) ) 
          return( null );
		
		return (attributes() .getDict( TRAITS).getString( trait ) );
	}

	//-----------------------------------------------------------------------
	// getCategories
	//-----------------------------------------------------------------------	

	/**
	 * Obtain categories for a visitor.
	 *
	 * @uses VISITOR_PMARKS flag of the visitor record
	 *
	 * @returns Enumeration of String
	 *
	 * @exception OMSException
	 */
	public Enumeration getCategories() throws OMSException
	{
		RetrieveInfoFromDBIfNecessary();
		if ( ( m_what & OMClientImpl.VISITOR_PMARKS ) == 0 )
		{
			throw new IllegalStateException("VISITOR_PMARKS were not requested in the visitor record.");
		}
		
		DictAttr pmarks = attributes().getDict( CLICKCOUNTS).getDict( PMARKS );
		if ( pmarks == null )
			return null;
		else
			return( pmarks.keys() );
	}

	//-----------------------------------------------------------------------
	// getKeywords
	//-----------------------------------------------------------------------	

	/**
	 * Obtain keywords for a visitor and category.
	 *
	 * @returns Enumeration of String
	 *
	 * @exception OMSException
	 */
	public Enumeration getKeywords( String category ) throws OMSException
	{
		RetrieveInfoFromDBIfNecessary();
		DictAttr pmarks = attributes().getDict( CLICKCOUNTS).getDict( PMARKS );
		if ( pmarks == null || pmarks.getDict( category ) == null )
			return null;
		else
			return( pmarks.getDict( category ).keys() );
	}


	//-----------------------------------------------------------------------
	// getProfileMark
	//-----------------------------------------------------------------------	

	/**
	 * Obtain the profile marking count for a visitor, category, keyword.
	 *
	 * @returns value
	 *
	 * @exception OMSException
	 */
	public int getProfileMark( String category, String keyword ) throws OMSException
	{
		RetrieveInfoFromDBIfNecessary();
		DictAttr pmarks = attributes().getDict( CLICKCOUNTS).getDict( PMARKS );
		if ( pmarks == null )
			return 0;
		
		DictAttr cat = pmarks.getDict( category );
		if ( cat == null || cat.getInt( keyword ) == null )
			return 0;
			
		return( cat.getInt( keyword ).getValue() );
	}

		
	//-----------------------------------------------------------------------
	// getProfileMarks
	//-----------------------------------------------------------------------	

	/**
	 * Obtain all profile marking counts for a visitor.
	 *
	 * @returns Enumeration of Count
	 *
	 * @exception OMSException
	 */
	public Enumeration getProfileMarks() throws OMSException
	{		
		RetrieveInfoFromDBIfNecessary();
		Vector count = new Vector();
		
		Enumeration c = getCategories();
		while( c != null && c.hasMoreElements() )
		{
			String category = (String) c.nextElement();
			
			Enumeration k = getKeywords( category );
			while( k != null && k.hasMoreElements() )
			{
				String keyword = (String) k.nextElement();
				count.add( new Count( category, keyword, getProfileMark( category, keyword )));
			}	
		}
		return( count.elements() );
	}

	//-----------------------------------------------------------------------
	// getProfileMarks
	//-----------------------------------------------------------------------	

	/**
	 * Obtain all profile marking counts for a visitor and category.
	 *
	 * @returns Enumeration of Count
	 *
	 * @exception OMSException
	 */
	public Enumeration getProfileMarks( String category ) throws OMSException
	{		
		RetrieveInfoFromDBIfNecessary();
		Vector count = new Vector();

		Enumeration k = getKeywords( category );
		while( k != null && k.hasMoreElements() )
		{
			String keyword = (String) k.nextElement();
			count.add( new Count( category, keyword, getProfileMark( category, keyword )));
		}	
		return( count.elements() );
	}




	//-----------------------------------------------------------------------
	// getMaxmarks
	//-----------------------------------------------------------------------
	/**
	 * Obtain the keyword for which the profile mark is maximum 
	 *
	 * @returns keyword with the highest mark, or an empty string
	 *
	 * @exception OMSException
	 */
	public String getMaxmarks (String category) throws OMSException
	{
		RetrieveInfoFromDBIfNecessary();
		DictAttr pmarks = attributes().getDict( CLICKCOUNTS).getDict( PMARKS );
		if ( pmarks == null )
			return "";
		
		DictAttr cat = pmarks.getDict( category );
		if ( cat == null )
				return "";
		
		int currentMaxMark = 0;
		String currentMaxMarkKeyWord = "";
		
		Enumeration k = getKeywords( category );
		while( k != null && k.hasMoreElements() )
		{
			String keyword = (String) k.nextElement();
			int tempMaxMark = getProfileMark( category, keyword ); 
			if ( tempMaxMark > currentMaxMark )
			{
				currentMaxMark = tempMaxMark;
				currentMaxMarkKeyWord = keyword;
			}
												
		}
		return( currentMaxMarkKeyWord );
	}  

	//-----------------------------------------------------------------------
	// getTopNVisits
	//-----------------------------------------------------------------------	
	/**
	 * Obtain TopN keywords for which the profile mark is maximum;
	 * the argument has the form "category,N".
	 *
	 * @returns "keyword1-keyword2......keywordN"
	 *
	 * @exception OMSException
	 */
	public String getTopNVisits( String category ) throws OMSException
	{
		RetrieveInfoFromDBIfNecessary();
		int N = 0;
		int commaPos = category.indexOf(",");
		if(commaPos == -1 )
			return "";
		
		String strN = category.substring(commaPos+1);
		N = Integer.parseInt(strN);
		
		String realCategory = category.substring(0,commaPos);

		DictAttr pmarks = attributes().getDict( CLICKCOUNTS).getDict( PMARKS );
		if ( pmarks == null )
			return "";
		
		DictAttr cat = pmarks.getDict( realCategory );
		if ( cat == null ) 
				return "";
			
			String topNKeyWord = "";
		int tempProfileMark = 0;


		SmartList pmarkList = new SmartList();
		ProfileMarkData data;
		
	// add non-zero profile marks into pmarkList
		Enumeration k = getKeywords( realCategory );
		while( k != null && k.hasMoreElements() )
		{
			String keyword = (String) k.nextElement();
			tempProfileMark = getProfileMark( realCategory, keyword ); 
			if ( tempProfileMark > 0 )
				{
				data = new ProfileMarkData( keyword, tempProfileMark );
				pmarkList.add( data );
				}
		}			   
	if( pmarkList.size() > 0 )
	{
	// sort elements in pmarkList
	pmarkList. sort( ProfileMarkComp.cmp );
	
	// get top N keywords
		if( pmarkList.size() < N )
		{
			N = pmarkList.size();
	}	
		Enumeration elements = pmarkList.elements();
		int count = 0;
	while( count < N && elements.hasMoreElements() )
	{
		data = ( ProfileMarkData )elements.nextElement();
			if (count == 0)
			{
				topNKeyWord = data.getKey();
			}
			else
			{
				topNKeyWord = topNKeyWord + "-" + data.getKey();
				}
		count += 1;
		}
	}
		return( topNKeyWord );
	}  

	//-----------------------------------------------------------------------
	// getMinmarks
	//-----------------------------------------------------------------------	
	/**
	 * Obtain the keyword for which the profile mark is minimum 
	 *
	 * @returns keyword with the lowest mark, or an empty string
	 *
	 * @exception OMSException
	 */
	public String getMinmarks (String category) throws OMSException
	{
		RetrieveInfoFromDBIfNecessary();
		DictAttr pmarks = attributes().getDict( CLICKCOUNTS).getDict( PMARKS );
		if ( pmarks == null )
			return "";
		
		DictAttr cat = pmarks.getDict( category );
		if ( cat == null ) 
				return "";
		
		int currentMinMark = 0;
		String currentMinMarkKeyWord = "";
		boolean firstElement = true;
	
		Enumeration k = getKeywords( category );
		while( k != null && k.hasMoreElements() )
		{
			String keyword = (String) k.nextElement();
			int tempMinMark = getProfileMark( category, keyword ); 
			if ( firstElement)
				{
				currentMinMark = tempMinMark;
				currentMinMarkKeyWord = keyword;
				firstElement=false;
				}
			
			if ( tempMinMark < currentMinMark )
			{
				currentMinMark = tempMinMark;
				currentMinMarkKeyWord = keyword;
			}
												
		}
		return( currentMinMarkKeyWord );
	}  

	//-----------------------------------------------------------------------
	// profileMark
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMark( String category, String keyword ) throws OMSException 
	{
		profileMark( category, keyword, null, Utilities.getTime(), m_channelId );
	    return null;		
	}
	
	//-----------------------------------------------------------------------
	// profileMark
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMark( String category, String keyword, String contentId ) throws OMSException 
	{
		profileMark( category, keyword, contentId, Utilities.getTime(), m_channelId );
		return null;
	}
	
	//-----------------------------------------------------------------------
	// profileMark
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMark( String category, String keyword, String contentId, long timeStamp, int channelId) throws OMSException 
	{
		String catkeys = category + ":" + keyword ;
		m_client.profileMark( m_visitorId, catkeys, contentId, timeStamp, channelId );
		return null;
	}
	
	//-----------------------------------------------------------------------
	// profileMark
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMark( String category, String[] keywords ) throws OMSException 
	{
		profileMark( category, keywords, null, Utilities.getTime(), m_channelId );
		return null;
	}
	
	//-----------------------------------------------------------------------
	// profileMark
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMark( String category, String[] keywords, String contentId ) throws OMSException 
	{
		profileMark( category, keywords, contentId, Utilities.getTime(), m_channelId );
		return null;
	}

	//-----------------------------------------------------------------------
	// profileMark
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	 public String profileMark( String[] catKeys, String contentId, long timeStamp, int channelId) throws OMSException 
	 {
		 String catkeyWords = null;
		 for(int ii=0; ii<catKeys.length; ii++)
		 {
		 	if(ii != 0)
		 	{
		 		catkeyWords = catkeyWords + "," + catKeys[ii];
		 	}
			 else
			 {
			 	catkeyWords = catKeys[ii];
			 }
		}
		
		m_client.profileMark( m_visitorId, catkeyWords, contentId, timeStamp, channelId );
		return null;
	}
	
	//-----------------------------------------------------------------------
	// profileMark
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	 public String profileMark( String[] catKeys) throws OMSException 
	 {
		profileMark( catKeys, null, Utilities.getTime(), m_channelId );
		return null;
	}
	
	//-----------------------------------------------------------------------
	// profileMark
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	 public String profileMark( String[] catKeys, String contentId ) throws OMSException 
	 {
		profileMark( catKeys, contentId, Utilities.getTime(), m_channelId );
		return null;
	}
	
	//-----------------------------------------------------------------------
	// profileMark
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	 public String profileMark( String[] catKeys, long timeStamp, int channelId) throws OMSException 
	 {
		profileMark( catKeys, null, timeStamp, channelId );
		return null;
	}
	
	//-----------------------------------------------------------------------
	// profileMark
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMark( String category, String[] keywords, String contentId, long timeStamp, int channelId ) throws OMSException 
	{
		String catkeys = null;
		for( int ii=0 ; ii < keywords.length ; ii++ )
		{
			if(ii != 0)
			{
				catkeys = catkeys + "," + category + ":" + keywords[ii];
			}
			else
			{
				catkeys = category + ":" + keywords[ii];
			}
		}	
		
		m_client.profileMark( m_visitorId, catkeys, contentId, timeStamp, channelId );
		return null;
	}

	//-----------------------------------------------------------------------
	// profileMark
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark from the current template.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMark() throws OMSException 
	{
		String contentId = null;
		profileMark( contentId, Utilities.getTime(), m_channelId );
		return null;
	}

	//-----------------------------------------------------------------------
	// profileMark
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark from the current template.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMark( String contentId ) throws OMSException 
	{
		profileMark( contentId, Utilities.getTime(), m_channelId );
		return null;
	}
	
	//-----------------------------------------------------------------------
	// profileMark
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark from the current template.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMark( String contentId, long timeStamp, int channelId ) throws OMSException 
	{
	String oid = getMeta().getTemplateOid( Utilities.getTemplateId( m_request ));
	if( oid == null )
		throw( new InvalidStateException( "objid", InvalidStateException.NOTINTEMPLATEMETADATA ));
	
	try
	{
		String catkeys = CategoryKeywords.fromTemplate( m_request, oid );
		if ( catkeys != null )
		{
			m_client.profileMark( m_visitorId, catkeys, contentId, timeStamp, channelId );
		}
		
		return null;
	}
	catch( Exception e )
	{
		throw( new OMSException( e ));
	}
	}


	
	//-----------------------------------------------------------------------
	// profileMarkRecord
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark from a record.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMarkRecord( String recordId ) throws OMSException 
	{
		profileMarkRecord( recordId, null, Utilities.getTime(), m_channelId );
		return null;
	}

	//-----------------------------------------------------------------------
	// profileMarkRecord
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark from a record.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMarkRecord( String recordId, String contentId ) throws OMSException 
	{
		profileMarkRecord( recordId, contentId, Utilities.getTime(), m_channelId );
		return null;
	}
	
	//-----------------------------------------------------------------------
	// profileMarkRecord
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark from a record.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMarkRecord( String recordId, String contentId, long timeStamp, int channelId ) throws OMSException 
	{
	// get recordId from header if one is not provided
	if ( recordId == null )
			recordId = m_request.getHeader("x-vgn-content-field");
	if ( recordId == null )
		throw( new InvalidArgException( "recordId", InvalidArgException.NULLARGUMENT ));

	String table = getMeta().getTableName( Utilities.getTemplateId( m_request ));
	if( table == null )
		throw( new InvalidStateException( "tableName", InvalidStateException.NOTINTEMPLATEMETADATA ));
	
	try
	{
		String catkeys = CategoryKeywords.fromRecord( m_request, table, recordId );
		if ( catkeys != null )
		{
			m_client.profileMark( m_visitorId, catkeys, contentId, timeStamp, channelId );
		}
		
		return null;
	}
	catch( Exception e )
	{
		throw( new OMSException( e ));
	}
	}

	//-----------------------------------------------------------------------
	// profileMarkProject
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark from a project.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMarkProject( String recordId ) throws OMSException 
	{
		profileMarkProject( recordId, null, Utilities.getTime(), m_channelId );
		
		return null;
	}

	//-----------------------------------------------------------------------
	// profileMarkProject
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark from a project.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMarkProject( String recordId, String contentId ) throws OMSException 
	{
		profileMarkProject( recordId, contentId, Utilities.getTime(), m_channelId );
		return null;
	}
	
	//-----------------------------------------------------------------------
	// profileMarkProject
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark from a project.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMarkProject( String recordId, String contentId, long timeStamp, int channelId ) throws OMSException 
	{
	String oid = getMeta().getTemplateOid( Utilities.getTemplateId( m_request ));
	String table = getMeta().getTableName( Utilities.getTemplateId( m_request ));
	
	try
	{
		String catkeys = CategoryKeywords.fromProject( m_request, table, recordId, oid );
		if ( catkeys != null )
		{
			m_client.profileMark( m_visitorId, catkeys, contentId, timeStamp, channelId );
		}
		
		return null;
	}
	catch( Exception e )
	{
		throw( new OMSException( e ));
	}
	}
	
	//-----------------------------------------------------------------------
	// profileMark
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark using the specified strategy and asset types.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMark(	long profileMarkStrategy, 
								int assetTypes,
								String recordId,
								String contentId
								) throws OMSException
	{
		profileMark( profileMarkStrategy, assetTypes, recordId, contentId, Utilities.getTime(), m_channelId );
		return null;
	}

	//-----------------------------------------------------------------------
	// profileMark
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark using the specified strategy and asset types.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMark(	long profileMarkStrategy, 
								int assetTypes,
								String recordId,
								String contentId,
								long timeStamp,
								int channelId
								) throws OMSException
	{
	String catkeys = null;
	String table = getMeta().getTableName( Utilities.getTemplateId( m_request ));
	String oid = getMeta().getTemplateOid( Utilities.getTemplateId( m_request ));
	if( oid == null )
		throw( new InvalidStateException( "objid", InvalidStateException.NOTINTEMPLATEMETADATA ));
	
	// asset type bits in the order they are tried: record, template, project
	int[] types = { ProfileMarkRecord, ProfileMarkTemplate, ProfileMarkProject };
	
	try
	{
		for( int ii = 0; ii < types.length; ++ii )
		{
			String ck = null;
			switch( assetTypes & types[ii] )
			{
			case ProfileMarkRecord:
				if( table == null )
					throw( new InvalidStateException( InvalidStateException.NOTABLEASSOCIATED ));
					
				if ( recordId == null )
					throw( new InvalidArgException( "recordId", InvalidArgException.NULLARGUMENT ));
				ck = CategoryKeywords.fromRecord( m_request, table, recordId );
				break;
			case ProfileMarkProject:
				ck = CategoryKeywords.fromProject( m_request, table, recordId, oid );
				break;
			case ProfileMarkTemplate:
				ck = CategoryKeywords.fromTemplate( m_request, oid );
				break;
			}
			
			if( ck != null )
			{
				if( catkeys == null )
					catkeys = ck;
				else
					catkeys += ("," + ck);

				// strategy 0 stops at the first asset type that yields keywords
				if( profileMarkStrategy == MarkFirst )
					break;
			}
				
		}
		
		if( catkeys != null )
		{
			m_client.profileMark( m_visitorId, catkeys, contentId, timeStamp, channelId );
		}
		
		return( null );
	}
	catch( Exception e )
	{
		throw( new OMSException( e ));
	}
	}

	//-----------------------------------------------------------------------
	// profileMarkReset
	//-----------------------------------------------------------------------

	/**
	 * Resets a profile mark.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMarkReset( String category, String keyword ) throws OMSException 
	{
		m_client.profileMarkReset( m_visitorId, category + ":" + keyword, Utilities.getTime() );
		return null;
	}

	//-----------------------------------------------------------------------
	// profileMarkReset
	//-----------------------------------------------------------------------

	/**
	 * Resets a profile mark.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMarkReset( String category, String keyword, long timeStamp ) throws OMSException 
	{
		m_client.profileMarkReset( m_visitorId, category + ":" + keyword, timeStamp );
		return null;
	}

	//-----------------------------------------------------------------------
	// profileMarkReset
	//-----------------------------------------------------------------------

	/**
	 * Resets the profile marks for a category.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMarkReset( String category ) throws OMSException 
	{
		m_client.profileMarkReset( m_visitorId, category, Utilities.getTime() );
		return null;
	}

	//-----------------------------------------------------------------------
	// profileMarkReset
	//-----------------------------------------------------------------------

	/**
	 * Resets all profile marks for a visitor.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMarkReset() throws OMSException 
	{
		m_client.profileMarkReset( m_visitorId, null, Utilities.getTime() );
		return null;
	}

	//-----------------------------------------------------------------------
	// profileMarkSet
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark count.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMarkSet( String category, String keyword, long count ) throws OMSException 
	{
		m_client.profileMarkSet( m_visitorId, category + ":" + keyword, count,  Utilities.getTime() );
		return null;
	}

	//-----------------------------------------------------------------------
	// profileMarkSet
	//-----------------------------------------------------------------------

	/**
	 * Sets the profile mark count.
	 *
	 * @returns null
	 *
	 * @exception OMSException
	 */
	public String profileMarkSet( String category, String keyword, long count, long timeStamp ) throws OMSException 
	{
		m_client.profileMarkSet( m_visitorId, category + ":" + keyword, count, timeStamp );
		return null;
	}

// helper function to determine if the template is the non-vgn template
	private boolean isNonVgnCall() 
	{
		boolean nonVgnCall = false;
		String isVgnPath = m_request.getHeader("x-vgn-is-vgn-path");
		
		if ((isVgnPath != null) && (isVgnPath.equals("0")))
		{
			nonVgnCall = true;
		}

		return nonVgnCall;
	}


	public String personalize(String function, String param) throws OMSException
	{
    	boolean nonVgnCall = isNonVgnCall();
   		if(nonVgnCall == false)
   			return "";
   	
		if((function.compareToIgnoreCase("connectioninfo") == 0) ||
		   (function.compareToIgnoreCase("cookiechipinfo") == 0) ||
		   (function.compareToIgnoreCase("cookieinfo") == 0))
		{
			return "";
		}
		else if((function.compareToIgnoreCase("maxmarks") == 0) || 
				(function.compareToIgnoreCase("minmarks") == 0) ||
				(function.compareToIgnoreCase("topNvisits") == 0) ||
				(function.compareToIgnoreCase("visitorinfo") == 0) )
		{
			if(function.compareToIgnoreCase("maxmarks") == 0)
			{
				return getMaxmarks( param);
			}
			else if(function.compareToIgnoreCase("minmarks") == 0)
			{
				return getMinmarks( param);
			}
			else if(function.compareToIgnoreCase("topNvisits") == 0)
			{
				return getTopNVisits( param);
			}
			else if(function.compareToIgnoreCase("visitorinfo") == 0)
			{
				return getVisitorInfo( param);
			}
				
			return "";
		}
		else
		{
			throw ( new OMSException ( "Unsupported function name for non vgn templates" ));
		}
	}
	
	public void applicationEvent(String type, String[] values, long eventTime, int channelId) throws OMSException
	{
		m_client.applicationEvent(m_visitorId, type, values, eventTime, channelId);
	}
	
	public void applicationEvent(String type, ArrayList values, long eventTime, int channelId) throws OMSException
	{
		Iterator iter = values.iterator();
		while (iter.hasNext())
		{
			Object arrayListElement = iter.next();
			String[] stringValues = null;
			try
			{
				stringValues = (String[])arrayListElement;
			}
			catch (Throwable e)
			{
				throw (new OMSException("ArrayList contains a non-String[] element"));
			}
			
			applicationEvent(type, stringValues, eventTime, channelId); 
		}
	}
	
	public void applicationEvent(String type, String[] values, int channelId) throws OMSException
	{
		applicationEvent( type, values, -1L, channelId );
	}
	
	public void applicationEvent(String type, ArrayList values, int channelId) throws OMSException
	{
		applicationEvent( type, values, -1L, channelId );
	}
}
