package com.garderen.oms.client.impl;

import com.garderen.common.client.util.Int;
import com.garderen.common.client.util.TemplateMetaData;
import com.garderen.common.client.util.VignettePageContext;
import com.garderen.oms.client.beans.IVisitor;
import com.garderen.oms.client.beans.InvalidArgException;
import com.garderen.oms.client.beans.InvalidStateException;
import com.garderen.oms.client.beans.OMSException;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * Builds server-side include (SSF) blocks for visitor personalization, profile marking and
 * application events. The profile mark and application event methods write to the page's
 * JspWriter. Most of them return the block instead when no writer is available.
 */
public class OMVisitorImpl implements IVisitor
{
  protected HttpServletRequest m_request;
  /**
   * This is a shared singleton. Template object ids and table names are looked up here by the
   * current request's template id.
   */
  protected TemplateMetaData       m_meta    = TemplateMetaData.getInstance();
  /**
   * Function name that getVisitorInfo puts in the personalize spec, giving
   * "{visitorinfo:<param>}".
   */
  static final String               VISITOR_INFO = "visitorinfo"; 

	public OMVisitorImpl ( HttpServletRequest request) { 
			m_request = request;
	}
	
	/**
	  * Returns the template meta data.
	  **/ 
	protected TemplateMetaData getMeta() {
		return m_meta; 
	}// end getMeta 
	
 /*******************************************************************************
   * Returns the HttpServletRequest for the current template rendering instance.
   *
   * @return HttpServletRequest the current request object
   *******************************************************************************
   */
	protected HttpServletRequest getRequest() 
  throws InvalidStateException {
		
		// Every SSF block is wrapped through this request, so a null request fails here before any
		// output is produced.
		if ( m_request == null ) {
			throw new InvalidStateException( "HttpServletRequest", InvalidStateException.UNEXPECTEDNULL );
			}
		return m_request; 
	}// end getRequest

	/*
	 * Methods for Visitor Object 
	 */
		
	/**
	 * Gets the specified visitor information.
	 *
	 * @param	param  The name of the visitor information you want to retrieve.
	 * @return  SSF block that personalizes with the visitor information
	 * @exception  OMSException  A general OMS exception.
	 */

	public String getVisitorInfo(String param) throws OMSException {
			if ( param == null )
				throw new InvalidArgException( "param", InvalidArgException.NULLARGUMENT );
			// Only returns the block. Unlike the profile mark methods, it never writes to the
			// output stream.
			return personalize( VISITOR_INFO, param );
		
	} 

		
	 /**
	   * A stub to satisfy the IVisitor interface; does nothing.
	   *
	   * @param visitorId - a visitor ID
	   */
	public void mapToVisitor(String visitorId) throws OMSException {
	
	} // end mapToVisitor


	/**
	 * Gets the visitor id of a visitor from the request header, if known. 
	 *
	 * @return  The visitor id of a visitor, if known. <C>null</C>, if visitor is not known.
	 * @exception  OMSException  A general OMS exception.
	 */

	public String getVisitorId() throws OMSException { 
	  // Reads the page context's request, not the one given to the constructor. getHeader yields
	  // null when the header is absent, which becomes the "unknown visitor" result.
	  HttpServletRequest request = VignettePageContext.getRequest();
	  return   request.getHeader("x-vgn-visitor-id");
	} 

	/**
	 * Generates the command that deletes the visitor's cache.
	 *
	 * @exception  OMSException  A general OMS exception.
	 * @return  The SSF block for deleting the visitor's cache.
	 */

	public String deleteCache() throws OMSException 
	{ 
			String output = null;

			// The block is returned, never written. The argument value is always "visitor".
			output = Utilities.addSimpleQueryString ( SSF.CACHE_DELETE_SSF, 
	                                  SSF.CACHEDELETE_ARG_NAME, "visitor" );
	
			return Utilities.serverSideInclude( getRequest(), output );
	} 

	/**
	 * Not implemented.
	 *
	 * @return  always <C>null</C>
	 * @exception  OMSException  A general OMS exception.
	 */

	public Enumeration getSegments() throws OMSException {
		return null;
	} // end getSegments 

	/**
	 * Not implemented.
	 *
	 * @return  always <C>null</C>
	 * @exception  OMSException  A general OMS exception.
	 */

	public Enumeration getTraits() throws OMSException {
		return null;
	} // end getTraits 

	/**
	 * Not implemented.
	 *
	 * @return  always <C>null</C>
	 * @exception  OMSException  A general OMS exception.
	 */

	public Enumeration getCategories() throws OMSException {
		return null;
	} // end getCategories 

	/**
	 * Not implemented.
	 *
	 * @param  category  <C>String</C> object, the name of the category.
	 * @return  always <C>null</C>
	 * @exception  OMSException  A general OMS exception.
	 */

	public Enumeration getKeywords(String category) 
  throws OMSException {
		return null;
	} // end getKeywords 

	/**
	 * Not implemented.
	 *
	 * @param  traitName  <C>String</C> object, the name of the trait.
	 * @return  always <C>null</C>
	 * @exception  OMSException  A general OMS exception.
	 */

	public String getTrait(String traitName)
	throws OMSException {
		return null; 
	} // end getTrait 

	/**
	 * An internal method with the singular functionality
	 * of generating the SSF to invoke the SHTML,
	 * and writing it to the output stream.
	 * Returns the SSF block if there is no output stream, otherwise an empty string.
	 */
	protected String profileMarkImpl(String catkeys, String contentId, int channelId)
	throws OMSException
 { 
	 // catkeys is the comma-separated list of "category:keyword" pairs built by the callers. It is
	 // passed on without checks.
	 String output    = null; 
	 Int lchannelId  = new Int( channelId );


	  // Argument order is fixed: CCV first, then CONTENTID only when contentId is non-null, then
	  // CH only when channelId is positive. The short overloads pass channel 0, so their blocks
	  // carry no CH at all.
	  output = Utilities.addSimpleQueryString ( SSF.UPDATE_PROFILE_MARK_SSF, 
	                                  SSF.CATKEY_ARG_NAME, catkeys );
	  if (contentId != null)
		  output = Utilities.addSimpleQueryString ( output, SSF.CONTENTID_ARG_NAME, contentId );
	  if (channelId > 0) 
		  output = Utilities.addSimpleQueryString ( output, SSF.CHANNELID_ARG_NAME, lchannelId.toString() );
	
	  output = Utilities.serverSideInclude( getRequest(), output ); 
  
	  JspWriter out =  VignettePageContext.getOut();
	  // With a writer present, the block is written below and "" is returned, so callers must not
	  // emit the result again. Without a writer, the caller gets the block and has to output it.
	  if (out == null) return output;
	  
	  try {
		  out.write(output);
	  }
	  
	  catch (Exception e) {
		// Any write failure, IOException included, surfaces as OMSException carrying only the
		// cause's message.
		throw new OMSException("Can not write output to the"+ " output steam. " + e.getMessage());
		}
	return "";
	
 }// end profileMarkImpl

	/**
	 * Not implemented.
	 *
	 * @param category - category this keyword belongs to.
	 * @param keyword - the keyword whose profile mark we want to get.
	 * @return always 0
	 */
	public int getProfileMark(String category, String keyword) throws OMSException {
		return 0;
	}

	/**
	 * Not implemented.
	 *
	 * @return always <code>null</code>
	 */
	public Enumeration getProfileMarks() throws OMSException {
		return null;
	} // end getProfileMarks

	/**
	 * Not implemented.
	 *
	 * @param category - a category name
	 * @return always <code>null</code>
	 */
	public Enumeration getProfileMarks(String category) throws OMSException {
		return null;
	}

	/**
	 * Profile mark for an array of category and keyword pairs.
	 *
	 * @param catKeys - array of category/keyword pairs; each element of the array should
	 * be defined in the form "catName:keywordName".
	 * Example:<br>
	 * <pre>
	 *	String catKeys[] = new String[ 4 ];
	 *	catKeys[ 0 ] = "Animals:Mammals";
	 *	catKeys[ 1 ] = "Animals:Elephants";
	 *	catKeys[ 2 ] = "Sport:Football";
	 *	catKeys[ 3 ] = "Sport:Soccer";
	 *
	 *	myVisitor.profileMark( catKeys );
	 * </pre>
	 *
	 * @return SSF block, or an empty string if it was written to the output stream
	 */
	public String profileMark(String catKeys[])
		throws OMSException {
			// Delegates with timestamp -1 and channel 0, so no CH argument is generated.
			return profileMark( catKeys, null, -1, 0);
	}

	/**
	 * Profile mark for an array of category and keyword pairs, tagged with a content id.
	 *
	 * @param catKeys - array of category/keyword pairs; each element of the array should
	 * be defined in the form "catName:keywordName".
	 * @param contentId - content id for this keyword application; if <code>null</code>, it is ignored.
	 *
	 * @return SSF block, or an empty string if it was written to the output stream
	 */
	public String profileMark(String catKeys[], String contentId)
		throws OMSException {
			return profileMark( catKeys, contentId, -1, 0);
	}

	/**
	 *
	 *@param  catKeys       Category keywords association
	 *@param  timeStamp     Ignored
	 *@param  channelId     Id number of channel associated with
	 *                      this event
	 *@return               An SSF block
	 *@exception  OMSException  Description of the Exception
	 */
	public String profileMark (String catKeys[], long timeStamp, int channelId) throws OMSException {
		return profileMark( catKeys, null, timeStamp, channelId);
	}

	/**
	 * Profile mark a keyword in a category.
	 *
	 * @param category - category the keyword belongs to.
	 * @param keyword - the keyword.
	 * @return SSF block, or an empty string if it was written to the output stream
	 *
	 */
	public String profileMark(String category, String keyword)
		throws OMSException {
			return profileMark( category, keyword, null, -1, 0);
		}

		/**
		 * Profile mark a keyword in a category, tagged with a content id.
		 *
		 * @param category - category the keyword belongs to.
		 * @param keyword - the keyword.
		 * @param contentId
		 *
		 * @return SSF block, or an empty string if it was written to the output stream
		 *
		 */
		public String profileMark(String category, String keyword, String contentId)
		throws OMSException
		{
			return profileMark( category, keyword, contentId, -1, 0);
		}

		
		/**
		 *
		 *@param  category      Name of the category to which the keywords
		 *      				belong
		 *@param  keyword       Name of the keyword
		 *@param  timeStamp     Ignored
		 *@param  channelId     Id number of channel associated with
		 *                      this event
		 *@param contentId      the contentId
		 *@return               An SSF block
		 *@exception  OMSException  Description of the Exception
		 */
		public String profileMark (String category, String keyword, String contentId, long timeStamp, int channelId) throws OMSException {
			// A single pair: "Sport" and "Soccer" become "Sport:Soccer". This path skips the
			// template object id check made by the array and template overloads.
			return profileMarkImpl( category +":"+keyword, contentId, channelId );
			}//end profileMark

		/**
		 * Profile mark a category and it's associated keywords.
		 *<p>
		 *  Example:<br>
		 * <pre>
		 *	String keywords[] = new String[ 2 ];
		 *	keywords[ 0 ] = "Mammals";
		 *	keywords[ 1 ] = "Elephants";
		 *
		 *	myVisitor.profileMark( "Animals", keywords );
		 * </pre>
		 * @param category - category all keywords belong to.
		 * @param keywords - all keywords in this category.
		 *
		 * @return SSF block, or an empty string if it was written to the output stream
		 */
		public String profileMark(String category, String keywords[])
		throws OMSException
		{  
			return profileMark( category, keywords,null, -1, 0);
		}


		/**
		 * Profile mark a category and it's associated keywords, tagged with a content id.
		 *
		 * @param category - category all keywords belong to.
		 * @param keywords - all keywords in this category.
		 * @param contentId - content id for this keyword application; if <code>null</code>, it is ignored.
		 *
		 * @return SSF block, or an empty string if it was written to the output stream
		 */
		public String profileMark(String category, String keywords[], String contentId )
		throws OMSException
		{  
			return profileMark( category, keywords,contentId, -1, 0);
		}

		/**
		 *
		 * @param  category      Name of the category to which the keywords
		 *      				belong
		 * @param  keywords       Name of the keywords
		 * @param  timeStamp     Ignored
		 * @param  channelId     Id number of channel associated with
		 *                      this event
		 * @param contentId      the contentId
		 * @return               An SSF block
		 * @exception  OMSException  Description of the Exception
		 */
		public String profileMark(String category, String keywords[], String contentId, long timeStamp, int channelId) throws OMSException {
			// Fails with InvalidStateException when the current template has no object id in the
			// metadata, even though the id is not part of the block.
			String oid = getMeta().getTemplateOid( Utilities.getTemplateId(getRequest()) );
			if ( oid == null )
				throw new InvalidStateException( "objid", InvalidStateException.NOTINTEMPLATEMETADATA );
			String input = null;
			
			// A null array fails here with NullPointerException and an empty one with
			// InvalidArgException, so input is never left null.
			if (keywords.length == 0)
				throw new InvalidArgException( "keywords", InvalidArgException.EMPTYARRAY );
			int ii;
			
			// Prefixes every keyword with the category: "Animals" with {"Mammals","Elephants"}
			// gives "Animals:Mammals,Animals:Elephants".
			for (ii = 0; ii<keywords.length ; ii++) {
				if (ii != 0)
					input = input + "," + category +":"+keywords[ii];
				else 
					input = category +":"+keywords[ii];
				}
			return profileMarkImpl(input, contentId, channelId);
			}//end profileMark

		
		/**
		 *  <P>Profile mark an array of category and keyword pairs.
		 *
		 * @param catKeys - array of category/keyword pairs; each element of the array should
		 * be defined in the form "catName:keywordName".
		 * @param  timeStamp     Ignored
		 *
		 *  @return SSF block, or an empty string if it was written to the output stream
		 */
		public String profileMark(String catKeys[], String contentId, long timeStamp, int channelId)
		throws OMSException
		{ 
			String oid = getMeta().getTemplateOid( Utilities.getTemplateId(getRequest()) );
			if ( oid == null )
				throw new InvalidStateException( "objid", InvalidStateException.NOTINTEMPLATEMETADATA );
			String input = null;
			if (catKeys.length == 0)
				throw new InvalidArgException( "keywords", InvalidArgException.EMPTYARRAY );
		
			int ii;
			
			// Elements are joined with commas as given, without validation, so each must already
			// be "cat:keyword". {"Animals:Mammals","Sport:Soccer"} gives
			// "Animals:Mammals,Sport:Soccer".
			for (ii = 0; ii<catKeys.length ; ii++) {
				if (ii != 0)
					input = input  +"," +catKeys[ii];
				else 
					input = catKeys[ii];
			}//end for
			return profileMarkImpl(input, contentId, channelId);
		}//end profileMark

		/**
		 * Profile mark from the keywords of the current template.
		 *
		 * @return  SSF block, or <code>null</code> if the template has no keywords
		 */
		public String profileMark()
		throws OMSException
		{  
			String contentId = null;
			// The String-typed local selects the (String, long, int) overload. A bare null literal
			// would be ambiguous with (String[], long, int).
			return profileMark( contentId, -1, 0);
		}

		/**
		 * Profile mark from the keywords of the current template.
		 *
		 * @return  SSF block, or <code>null</code> if the template has no keywords
		 */
		public String profileMark(String contentId)
		throws OMSException
		{  
			return profileMark( contentId, -1, 0);
		}

		/**
		 * Profile mark from the keywords of the current template.
		 *
		 * @param  timeStamp     Ignored
		 * @param  channelId     Id number of channel associated with
		 *                      this event
		 * @param contentId      the contentId
		 * @return               An SSF block
		 * @exception  OMSException  Description of the Exception
		 */
		public String profileMark(String contentId, long timeStamp, int channelId)  throws OMSException {
			String output    = null; 

			// Same object id precondition as the array overloads.
			String oid = getMeta().getTemplateOid( Utilities.getTemplateId(getRequest()) );
			if ( oid == null )
				throw new InvalidStateException( "objid", InvalidStateException.NOTINTEMPLATEMETADATA );

			try {
				// A null result means the template has no keywords; nothing is written and null is
				// returned. Exceptions from the lookup and from writing, OMSException included,
				// are wrapped in a new OMSException.
				String catkeys = CategoryKeywords.fromTemplate( getRequest(), oid );
				if ( catkeys != null )
				  	output = profileMarkImpl( catkeys, contentId, channelId );
			}
			catch ( Exception e ) {
				throw new OMSException( e );
			}

			return output;
		}// end profileMark 

		/**
		 * Profile mark from a record
		 * @param  recordId      Id of the record
		 *@return               An SSF block
		 */

		public String profileMarkRecord(String recordId)
		throws OMSException
		{  
			return profileMarkRecord( recordId, null, -1, 0);
		}

		/**
		 * Profile mark from a record
		 * @param  recordId      Id of the record <br/>
		 *@param  contentId      Content ID for this keyword application
		 *@return               An SSF block
		 */
		public String profileMarkRecord(String recordId, String contentId)
		throws OMSException
		{  
			return profileMarkRecord( recordId, contentId, -1, 0 );
		}

		/**
		 *  Profile mark from a record.
		 *
		 *@param  recordId      Id of the record; if <code>null</code>, it is
		 *                      taken from the request header
		 *@param  contentId     Content ID for this keyword application;
		 *                      "null" is fine 
		 *@param  timeStamp     Ignored
		 *@param  channelId     Id number of channel associated with
		 *                      this event
		 *@return               An SSF block
		 *@exception  OMSException  Description of the Exception
		 */
		public String profileMarkRecord (String recordId, String contentId, long timeStamp, int channelId)
		throws OMSException {

			String output    = null; 
			HttpServletRequest request = VignettePageContext.getRequest();

			// A null recordId falls back to the x-vgn-content-field header of the page context's
			// request. One of the two must supply it.
			if ( recordId == null )       
				recordId = request.getHeader( "x-vgn-content-field" );  

			if ( recordId == null )
				throw new InvalidArgException( "recordId", InvalidArgException.NULLARGUMENT );



			// Record keywords are read from the template's table, so the template must have a
			// table name in the metadata.
			String table = getMeta().getTableName( Utilities.getTemplateId(getRequest()) );
			if ( table == null )
				throw new InvalidStateException( "tableName", InvalidStateException.NOTINTEMPLATEMETADATA );

			try {
				// A null result means the record has no keywords; the method then returns null
				// without output.
				String catkeys = CategoryKeywords.fromRecord( getRequest(), table, recordId );
				if ( catkeys != null )
					output = profileMarkImpl( catkeys, contentId, channelId );
			}
			catch ( Exception e ) {
				throw new OMSException( e );
			}

			return output;
		}

		/**
		 * Profile mark from project
		 * @param  recordId      Id of the record
		 *@return               string SSF block
		 */

		public  String profileMarkProject(String recordId)
		throws OMSException
		{  
			return profileMarkProject( recordId, null, -1, 0);
		}

		/**
		 * Profile mark from project
		 * 
		 * @param  recordId      Id of the record <br/>
		 * @param  contentId     ID of the content to which this keyword
		 * application is to be tagged <br/>
		 * @return               string SSF block
		 **/
		public String profileMarkProject(String recordId, String contentId)
		throws OMSException
		{  
			return profileMarkProject( recordId, contentId, -1, 0);
		}

		/**
		 *  Profile mark from a project.
		 * @param  recordId      Id of the record
		 * @param  contentId     ID of the content to which this keyword
		 *                      application is to be tagged<br/>
		 * @param  timeStamp     Ignored
		 * @param  channelId     Id number of channel associated with
		 *                      this event
		 * @return               An SSF block
		 * @exception  OMSException  Description of the Exception
		 */
		public String profileMarkProject(String recordId, String contentId, long timeStamp, int channelId)
		throws OMSException {
			String output    = null; 
			String oid = getMeta().getTemplateOid( Utilities.getTemplateId(getRequest()) );
			String table = getMeta().getTableName( Utilities.getTemplateId(getRequest()) );

			try {
				// A null result returns null without output. Any exception is wrapped in
				// OMSException.
				String catkeys = CategoryKeywords.fromProject( getRequest(), table, recordId, oid );
				if ( catkeys != null )
				  	output = profileMarkImpl( catkeys, contentId, channelId );
			}
			catch ( Exception e ) {
				throw new OMSException( e );
			}

			return output;
		}

		/**
		 * Profile mark based on the specified asset types and strategy.
		 *
		 * @param profileMarkStrategy 0 stops at the first asset type that yields keywords; any other value uses all of them.
		 * @param assetTypes          Bit mask of asset types: 1 record, 2 project, 4 template.
		 * @param recordId            ID of the record to profile mark.
		 * @param contentId           ID of the content to which this keyword application is to be tagged.
		 */
		public String profileMark(long profileMarkStrategy, int assetTypes, String recordId, String contentId)
		throws OMSException
		{
			return profileMark( profileMarkStrategy, assetTypes, recordId, contentId, -1, 0 );
		}

		/**
		 * Profile mark based on the specified asset types and strategy.
		 *
		 * @param profileMarkStrategy 0 stops at the first asset type that yields keywords; any other value uses all of them.
		 * @param assetTypes          Bit mask of asset types: 1 record, 2 project, 4 template.
		 * @param recordId            ID of the record to profile mark.
		 * @param contentId           ID of the content to which this keyword application is to be tagged.
		 * @param timeStamp     Ignored
		 * @param channelId     Id number of channel associated with
		 *                      this event
		 */
		public String profileMark(long profileMarkStrategy, int assetTypes, String recordId, String contentId, long timeStamp, int channelId)
		throws OMSException
		{
			String output    = null;
			String catkeys = null;
			// The table is required only when the record bit is set. The object id is required
			// whatever bits are set.
			String table = getMeta().getTableName( Utilities.getTemplateId(getRequest()) );
			String oid = getMeta().getTemplateOid( Utilities.getTemplateId(getRequest()) );
			if ( oid == null )
				throw new InvalidStateException( "objid", InvalidStateException.NOTINTEMPLATEMETADATA );

			// asset types in the order checked: record, template, project
			int types[] = { ProfileMarkRecord, ProfileMarkTemplate, ProfileMarkProject };

			try {
				// Masks each bit in turn, so the switch sees either that bit or 0. Bits other than
				// 1, 2 and 4 are ignored. For example, assetTypes 5 checks record then template
				// and skips project.
				for ( int ii = 0; ii < types.length; ii++ ) {
					String ck = null;
					switch ( assetTypes & types[ ii ] ) {
					case ProfileMarkRecord:
						// These checks run only when bit 1 is requested, so recordId may be null
						// for template or project marking.
						if ( table == null )
							throw new InvalidStateException( InvalidStateException.NOTABLEASSOCIATED );
						if ( recordId == null )
							throw new InvalidArgException( "recordId", InvalidArgException.NULLARGUMENT );
						ck = CategoryKeywords.fromRecord( getRequest(), table, recordId );
						break;
					case ProfileMarkProject:
						ck = CategoryKeywords.fromProject( getRequest(), table, recordId, oid );
						break;
					case ProfileMarkTemplate:
						ck = CategoryKeywords.fromTemplate( getRequest(), oid );
						break;
					default:
						break;
					}

					// Results accumulate in check order. With strategy 1 and assetTypes 7, the
					// record, template and project keywords are joined with commas.
					if ( ck != null ) {
						if ( catkeys == null )
							catkeys = ck;
						else
							catkeys = catkeys + "," + ck;

						// This break is outside the switch and ends the for loop. With strategy 0,
						// the first asset type that yields keywords wins and later types are not
						// queried.
						if ( profileMarkStrategy == MarkFirst )
							break; 
					}
				}

				// If no requested type yields keywords, null is returned and nothing is written.
				if ( catkeys != null )
					output = profileMarkImpl( catkeys, contentId, channelId );
			}
			catch ( Exception e ) {
				// The InvalidStateException and InvalidArgException raised inside the loop are
				// caught here too and reach the caller wrapped in OMSException.
				throw new OMSException( e );
			}

			return output;
		}

	/**
	 * Generates a command to reset a profile mark to zero ("0").
	 *
	 * @param category  Name of the category to which the keyword belongs. If omitted, the command affects all categories.
	 * @param keyword   Name of the keyword. If omitted, the command affects all keywords in the specified category.
	 * @return  SSF block with a single <code>reset_ucs</code> command.
	 */
		public String profileMarkReset(String category, String keyword)
		throws OMSException
		{
			String   output = null; 

			// Scope narrows with each non-null argument. No category resets everything, a category
			// alone resets that category, and both reset one pair. A keyword given without a
			// category is ignored.
			if ( category == null )
				output = SSF.RESET_PROFILE_MARK_SSF;
			else if ( keyword == null )
				output =  Utilities.addSimpleQueryString ( SSF.RESET_PROFILE_MARK_SSF, 
				                                SSF.CATKEY_ARG_NAME, category );
			else {
				String input = category + ":" + keyword;
				output =  Utilities.addSimpleQueryString ( SSF.RESET_PROFILE_MARK_SSF, 
				                                SSF.CATKEY_ARG_NAME, input );
				}
		
				// Same output rule as profileMarkImpl: the block is written and "" returned when a
				// writer exists, otherwise the block is returned.
				output = Utilities.serverSideInclude( getRequest(), output );
				JspWriter out =  VignettePageContext.getOut();
				if (out == null) return output;
			
				try {
					out.write(output);
				}

				catch (Exception e) {
					throw new OMSException("Can not write output to the"+ " output steam. " + e.getMessage());
				}
			return "";
		}

	/**
	 * Generates a command to reset a profile mark to zero ("0").
	 *
	 * @param category  Name of the category to which the keyword belongs. If omitted, the command affects all categories.
	 * @param keyword   Name of the keyword. If omitted, the command affects all keywords in the specified category.
	 * @param millisSinceStartOfEpoch Ignored.
	 * @return  SSF block with a single <code>reset_ucs</code> command.
	 **/public String profileMarkReset(String category, String keyword, long millisSinceStartOfEpoch )
	  		throws OMSException
	     		{
	     		return profileMarkReset(  category,  keyword );
	     	}

	/**
	 * Generates a command to reset a profile mark to zero ("0").
	 *
	 * @param category  Name of the category to which the keyword belongs. If omitted, the command affects all categories.
	 * @return  SSF block with a single <code>reset_ucs</code> command.
	 **/
		public String profileMarkReset(String category )
		throws OMSException
		{
			return profileMarkReset(  category,  null );
			}

	/**
	 * Generates a command to reset all profile marks to zero ("0").
	 *
	 * @return  SSF block with a single <code>reset_ucs</code> command.
	 */	public String profileMarkReset( )
	throws OMSException
	{
		return profileMarkReset(  null,  null );
	}
	
	/**
	 * Set.
	 * Generates a command to set a profile mark to a specific value.
	 *
	 * @param category  Name of the category to which the keyword belongs.
	 * @param keyword   Name of the keyword.
	 * @param millisSinceStartOfEpoch Ignored.
	 * @return  SSF block with a single <code>set_ucs</code> command.
	 **/
		public String profileMarkSet(String category, String keyword, long count, long millisSinceStartOfEpoch  )
		throws OMSException
		{
			return profileMarkSet( category,  keyword,  count);
		}

	/**
	 * Set.
	 * Generates a command to set a profile mark to a specific value.
	 *
	 * @param category  Name of the category to which the keyword belongs; must not be null.
	 * @param keyword   Name of the keyword; must not be null.
	 * @return  SSF block with a single <code>set_ucs</code> command.
	 **/
	public String profileMarkSet(String category, String keyword, long count )
	throws OMSException
		{
		
		String   output = null;
		 // Count is sent as decimal text, so 12 becomes "12". Negative values pass through
		 // unchecked.
		 Long    cnt = new Long( count ); 
		// Unlike reset, set needs both names, and they are checked before any block is built.
		if ( category == null )
			throw new InvalidArgException( "category", InvalidArgException.NULLARGUMENT );
		if ( keyword == null )
			throw new InvalidArgException( "keyword", InvalidArgException.NULLARGUMENT );
		
			String input = category +":"+keyword;
			// Argument order is CCV, then COUNT.
			output =  Utilities.addSimpleQueryString ( SSF.SET_PROFILE_MARK_SSF, 
																			SSF.CATKEY_ARG_NAME, input );
			output =  Utilities.addSimpleQueryString ( output, 
								          SSF.COUNT_ARG_NAME, cnt.toString() );

		output = Utilities.serverSideInclude( getRequest(), output );
		
		JspWriter out =  VignettePageContext.getOut();
		if (out == null) return output;
	
		try {
			out.write(output);
		}
		
		catch (Exception e) {
			throw new OMSException("Can not write output to the"+ " output steam. " + e.getMessage());
		}
	return "";
	}

	/**
	 * Generates a <code>personalize</code> command whose spec argument is
	 * <code>{function:param}</code>. The response character encoding, if any,
	 * is passed along as well.
	 *
	 * @param   function      Name of the command<br>
	 * @param   param   arguments to supply that command.
	 * @return  SSF tag
	 */
	public String personalize( String function, String param )
		throws OMSException
	{
	  // Braces and colon are added literally: function "visitorinfo" with param "email" gives
	  // "{visitorinfo:email}". The whole spec then goes to addSimpleQueryString as one value.
	  String  output = "{";

		if ( function == null )
			throw new InvalidArgException( "function", InvalidArgException.NULLARGUMENT );
		if ( param == null )
			throw new InvalidArgException( "param", InvalidArgException.NULLARGUMENT );

		output = output + function;
		output = output + ":";
		output = output + param;
		output = output + "}";

	  output =  Utilities.addSimpleQueryString ( SSF.PERSONALIZE_SSF, 
	                                  SSF.SPEC_ARG_NAME, output );

                // enc is added only when a response exists and reports a non-empty character
                // encoding. Otherwise the block carries no enc argument.
                if (VignettePageContext.getResponse() != null) {
                    String enc = VignettePageContext.getResponse().getCharacterEncoding();
                    if ((enc != null) && !enc.equals("")) {
			output =  Utilities.addSimpleQueryString ( output, 
	                                 SSF.ENC_ARG_NAME, enc );
                    }
                }
	
	  // The block is always returned, never written to the output stream.
	  output = Utilities.serverSideInclude( getRequest(), output );

	  return output;
	} 



	//
	// Application events
	//

		/**
	    * Helper method for the application event methods.
			* Makes one encoded String of a list of values: each value is
			* URL-encoded and followed by ';', and the list ends with ','.
			*/
	String makeAEValueList(String[] values) {
				// Each value is run through URLEncoder.encode with the platform default charset
				// and followed by ';', and the list closes with ','. {"a b","c"} gives "a+b;c;,",
				// and an empty array gives ",".
				String completeList = "";
		    for(int i =0; i < values.length; i++) {
		       completeList = completeList + URLEncoder.encode(values[i]) +";"; } // end for()

				completeList = completeList + ",";
        return completeList;
		}// end makeAEValueList

	/**
	 * Create an application event from an array of strings.
	 *<P>
	 * @param type Name of application event
	 * @param values Values array for the event
	 * @param timeStamp     Timestamp for this event
	 * @param channelId     Id number of channel associated with
	 *                      this event
	 */
	public void applicationEvent( String type, String[] values, long timeStamp, int channelId )
	throws OMSException
	{
		String   output = null;

		// Argument order is AE, ET, TS, CH. The event type is URL-encoded. TS and CH are always
		// included, even as -1 and 0.
		output =  Utilities.addSimpleQueryString ( SSF.APPLICATION_EVENT_SSF, SSF.APPLICATION_EVENT_ARG_NAME, makeAEValueList( values ));
		output =  Utilities.addSimpleQueryString ( output, SSF.EVENTTYPE_ARG_NAME, URLEncoder.encode(type));
		output =  Utilities.addSimpleQueryString ( output, SSF.TIMESTAMP_ARG_NAME, new Long( timeStamp ).toString());
		output =  Utilities.addSimpleQueryString ( output, SSF.CHANNELID_ARG_NAME, new Integer( channelId ).toString());
		output = Utilities.serverSideInclude( getRequest(), output );

		// Unlike the profile mark methods, an absent writer is an error, because application
		// events are only ever written, never returned.
		JspWriter out =  VignettePageContext.getOut();
		if (out == null)
			throw new OMSException( "Can not get the output stream" );
		try {
			out.write(output);

		}
		catch (Exception e) {
			throw new OMSException("Can not write output to the"+ " output steam. " + e.getMessage());
		}
	}// end applicationEvent


		/**
		 * Create an application event from an array of strings.
		 *
		 *<P>
		 * @param type Name of application event
		 * @param values Values array for the event
		 * @param channelId     Id number of channel associated with
		 *                      this event
		 */

		public void applicationEvent( String type, String[] values, int channelId )
		throws OMSException
		{
			// Timestamp -1 is sent as TS when the caller gives none.
			applicationEvent( type, values,  -1, channelId);
		}


	/**
		* Helper method for the application event methods.
		* Makes one encoded String from the ArrayList representation.
		*
		@return A fully escaped String of of the multiple lists of values.
						Call makeAEValueList( String[] ) per list to get this.  
		@throws OMSException Thrown if there are any non-String[] objects in the ArrayList.
		
		*/ 
	String makeAEArgs (ArrayList values) 
	throws OMSException {
		// Lists are concatenated with no extra separator, since each already ends with ','.
		// [{"a"},{"b","c"}] gives "a;,b;c;,", and an empty ArrayList gives "".
		Iterator iter = values.iterator();
		String encodedCompleteString = "";
		while (iter.hasNext()) {
			String[] str = null;
			try{
				// An element that is not a String[] fails this cast and is reported as
				// OMSException.
				str = (String[])iter.next();
			}catch(Throwable e) {
				throw new OMSException ("ArrayList contains a non-String[] element");
			}// end catch()
			encodedCompleteString = encodedCompleteString + makeAEValueList( str );
		}// end while()

		return encodedCompleteString;
	}// end makeAEArgs()

	/**
	 * Create an application event from a list of string arrays with
	 * channelId and timestamp.
	 *<P>
	 * @param type Name of application event
	 * @param values ArrayList of values items for the event Each arraylist item is array of strings
	 * @param timeStamp     Timestamp for this event
	 * @param channelId     Id number of channel associated with
	 *                      this event
	 */

	public void applicationEvent( String type, ArrayList values, long timeStamp, int channelId)
	throws OMSException 
	{
		String   output = null;
		
		// values is an ArrayList, so multi-select
		try {
			// Any Throwable raised while building the AE argument is rethrown as OMSException with
			// this one message.
			output =  Utilities.addSimpleQueryString ( SSF.APPLICATION_EVENT_SSF, 
                                SSF.APPLICATION_EVENT_ARG_NAME, makeAEArgs(values) );

		}catch( Throwable e ) {
			throw new OMSException ("ArrayList contains a non-String[] element");
		}// end catch()

		output =  Utilities.addSimpleQueryString ( output, SSF.EVENTTYPE_ARG_NAME, URLEncoder.encode(type));
		output =  Utilities.addSimpleQueryString ( output, SSF.TIMESTAMP_ARG_NAME, new Long( timeStamp ).toString());
		output =  Utilities.addSimpleQueryString ( output, SSF.CHANNELID_ARG_NAME, new Integer( channelId ).toString());
		output = Utilities.serverSideInclude( getRequest(), output );

		JspWriter out =  VignettePageContext.getOut();
		if (out == null)
			throw new OMSException ("Can not get the output stream");
		try {
			out.write(output);
		}
		catch (Exception e) {
			throw new OMSException("Can not write output to the"+ " output stream. " + e.getMessage());
		}
	}//end applicationEvent()


	/**
		 * Create an application event from a list of string arrays with
		 * channelId.
		 *
		 *<P>
		 * @param type Name of application event
		 * @param values Values items for the event. An array of String[] objects
		 * @param channelId     Id number of channel associated with
		 *                      this event
		 */
		public void applicationEvent( String type, ArrayList values, int channelId )
		throws OMSException 
		{
			 // Timestamp -1 is sent as TS when the caller gives none.
			 applicationEvent( type, values, -1, channelId );	
		}
}
// eof: OMVisitorImpl
