package com.garderen.oms.client.impl;

import com.garderen.cds.client.impl.DBConnectionManager;
import com.garderen.oms.client.beans.ISegment;
import com.garderen.oms.client.beans.OMSException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

public class Segment implements ISegment
{
protected Long   mId = new Long( -1 );  

public Segment( long id )
{
	mId = new Long( id );  
}

/**
 * Gets the name of this segment.
 * @return java.lang.String  the segment name
 * @exception OMSException The segment name could not be retrieved.
 */
public String getName()
throws OMSException
	{
		String name = null; 

	try {
		// Try to get the segment name from hash table
		synchronized ( table )
		{
			// containsKey and get run under one lock, so a concurrent put cannot land between
			// them.
			if ( table.containsKey( mId ) )
				name = (String)table.get( mId );
		}

		if ( name == null ) {
			// Did not find it in hash table; try the DB
			DBConnectionManager conn = DBConnectionManager.getInstance();
			// The query runs outside the lock, so two threads missing the same id may both query
			// and both store the same name. An unknown id is never cached and is queried again on
			// every call.
			Connection          c    = conn.getConnection( "system-internal" );

			try {
				Statement s = c.createStatement();

				try {
					String    query = "SELECT Name FROM vgn_sg WHERE SegmentId = " + mId.toString();
					ResultSet r     = s.executeQuery( query );
					if ( r.next() ) {
						name = r.getString( "Name" );

						synchronized ( table )
						{
							table.put( mId, name );
						}
					}
				}
				finally {
					// The statement is closed before the connection is handed back.
					s.close();
				}
			}
			finally {
				// The connection is returned in finally, even when the query throws.
				conn.freeConnection( "system-internal", c );
			}
		}
	}
	catch ( Exception e ) {
		throw new OMSException( e );
	}

	return name;
}

/**
 * Gets the unique identifier of this segment.
 * @return long  the segment id
 */
public long getId()
throws OMSException
{
  // Unboxes mId to the primitive long.
  return mId;
}

   // cache of segment names by segment id
   private static final Hashtable  table  = new Hashtable( 20 );
}
// eof: Segment.java
