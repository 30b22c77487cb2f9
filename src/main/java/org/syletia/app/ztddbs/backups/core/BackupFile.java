/*
 * Holds one file entry of a backup run: its directory id, relative path, size, timestamps, status
 * codes and transfer counters. The Node constructor fills the public fields from XML attributes
 * whose names match field names, and converts each string value with bcast. The toXML methods
 * write the fields back as a single self-closing element. The variants that take a
 * BackupPlanExecuteRecord also write the record's root name for this file, both raw and passed
 * through getDnd. The remaining methods derive display values from the counters: unit-scaled
 * sizes, percent sent, elapsed seconds and speed.
 */
package org.syletia.app.ztddbs.backups.core;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import zt.verip.commons.ZT;
import zt.verip.commons.beans.BeanHelper;
import zt.verip.commons.core.DataList;
import zt.verip.commons.util.DTM;
import zt.verip.commons.util.StringHelper;
import zt.verip.commons.util.XML;
import zt.verip.commons.util.XMLNode;
import zt.verip.commons.util.ZTCNode;
import zt.verip.commons.util.ZTExtinfoNode;

public class BackupFile implements Serializable
{

	private static final long serialVersionUID = 6501352213820428971L;
	
	
	public BackupFile()
	{
		
	}
	/*	
	 <backup dirid="1" index="0" length="-1" lastmodify="-1" createdate="-1"
        relpath="D:\\Program Files\\IEPS_20111005" status="0" type="0"
        cache="0" cacheerror="0" cachefileid="0" />
	  
	 */
	public BackupFile(Node n)
	{
		// Two try levels are used. A failure on one attribute is printed and skipped by the inner
		// catch, while a failure to read the attribute map at all is printed by the outer one.
		// Either way the object keeps whatever fields were already set.
		try
		{
			// DOM returns null attributes for non-element nodes, which throws here and leaves
			// every field at its default.
			NamedNodeMap nnm = n.getAttributes();
			for(int i = 0; i< nnm.getLength(); i++)
			{
				try
				{
					Node attribute = nnm.item(i);
					// getField finds only public fields, so an attribute with no field of the same
					// name throws NoSuchFieldException and is skipped.
					Field field = BackupFile.class.getField(attribute.getNodeName());
					// XML attribute values arrive as strings, so each one is converted to the
					// field's declared type before it is assigned.
					Object value = bcast( field.getType(), attribute.getNodeValue());
					BeanHelper.set(this, attribute.getNodeName(), value);
				}
				catch(Throwable tx)
				{
					tx.printStackTrace();
				}
			}
			
		}
		catch(Throwable tx)
		{
			tx.printStackTrace();
		}
	}
	
	
	/**
	 * Converts a raw value to the target type, testing cases in order: null, exact class match,
	 * String, Date, Number subclasses, then primitives. Any type not covered, and any exception
	 * raised along the way, gives back the input unchanged.
	 */
	private Object bcast( Class<?> type, Object value )
	{
		try
		{
			if( value == null )
			{
				
				if( type.isPrimitive() )
				{
					return type.cast(0);
				}
				else
				{
					return null;
				}
			}
			else if( type == value.getClass() )
			{
				return value;
			}
			else if( type == String.class )
			{
				return value.toString();
			}
			else if( type == Date.class )
			{
				// A Calendar is unwrapped to its Date, a Date or subclass passes through, and
				// anything else is parsed as text by DTM.string2Date.
				if( value instanceof Calendar )
				{
					return ((Calendar)value).getTime();
				}
				else if( Date.class.isAssignableFrom(value.getClass()) )
				{
					return value;
				}
				else
					return DTM.string2Date(value.toString());
			}
			else if( Number.class.isAssignableFrom(type) )
			{
				// Numeric text goes through a double first, then basiccast narrows it to the field
				// type. For example, "-1" for the long field length becomes -1.0 and then the long
				// value.
				Number number = ZT.parseDouble(value.toString());
				return BeanHelper.basiccast(type, number);
			}
			else if( type.isPrimitive() )
			{
				Number number = ZT.parseDouble(value.toString());
				return BeanHelper.basiccast(type, number);
			}
			return value;
		}
		catch(Throwable tx)
		{
			return value;
		}
	}
	
	/**
	 * Builds one BackupFile from the raw DOM node of each "file" data tag. If anything throws, the
	 * list built so far is returned, so the result can be empty but is never null.
	 */
	public static DataList<BackupFile> fromXML( ZTCNode cn )
	{
		DataList<BackupFile> bfs = new DataList<BackupFile>();
		try
		{
			ZTExtinfoNode en = cn.getEnode();
			XMLNode[] ns = en.getDataTags("file");
			for(XMLNode n:ns)
			{
				BackupFile bf = new BackupFile(n.getRawDomNode());
				bfs.add(bf);
			}
		}
		catch(Throwable tx)
		{
			tx.printStackTrace();
		}
		return bfs;
	}
	
	public static DataList<BackupFile> fromXML( String xml )
	{
		return fromXML(new ZTCNode(xml));
	}
	
	/**
	 * Writes sixteen fields. dirname, rawname, drunid, rrunid, mirror and the cache fields are not
	 * included, so reading this output back restores only the written fields, and the rest keep
	 * their declared defaults.
	 */
	public String toXMLString()
	{
		String s = "<"+"file";
		s += XML.p("dirid",dirid);
		s += XML.p("index",index);
		s += XML.p("length",length);
		s += XML.p("lastmodify",lastmodify);
		s += XML.p("createdate",createdate);
		s += XML.p("relpath",relpath);
		s += XML.p("status",status);
		s += XML.p("type",type);
		s += XML.p("errorcount",this.errorcount);
		s += XML.p("starttime",this.starttime);
		s += XML.p("finishtime",this.finishtime);
		s += XML.p("sendbytes",this.sendbytes);
		s += XML.p("downloadbytes",this.downloadbytes);
		s += XML.p("upstatus",this.upstatus);
		s += XML.p("recordid",this.recordid);
		s += XML.p("updateaction",this.updateaction);
		s += "/>";
		return s;
	}
	
	/**
	 * Turns the record's root name into a single token: each of the sixteen listed symbols is
	 * passed to $replace with an underscore. For example, "D:\data" becomes "D__data". Spaces are
	 * left alone, and the dirname field is not updated.
	 */
	public String getDnd( BackupPlanExecuteRecord record )
	{
		String dn = record.getRoot(this);
		String dnd = dn;
		dnd = StringHelper.$replace(dnd, "/", "_");
		dnd = StringHelper.$replace(dnd, "\\", "_");
		dnd = StringHelper.$replace(dnd, ".", "_");
		dnd = StringHelper.$replace(dnd, ":", "_");
		dnd = StringHelper.$replace(dnd, "~", "_");
		dnd = StringHelper.$replace(dnd, "#", "_");
		dnd = StringHelper.$replace(dnd, "@", "_");
		dnd = StringHelper.$replace(dnd, "%", "_");
		dnd = StringHelper.$replace(dnd, "*", "_");
		dnd = StringHelper.$replace(dnd, "^", "_");
		dnd = StringHelper.$replace(dnd, "+", "_");
		dnd = StringHelper.$replace(dnd, "|", "_");
		dnd = StringHelper.$replace(dnd, "{", "_");
		dnd = StringHelper.$replace(dnd, "[", "_");
		dnd = StringHelper.$replace(dnd, "}", "_");
		dnd = StringHelper.$replace(dnd, "]", "_");
		return dnd;
	}
	
	/**
	 * Adds dirname, rawname, drunid and rrunid to the toXMLString attributes. rawname is the
	 * unmodified root, written next to its sanitized form; getRoot is called once here and once
	 * more inside getDnd.
	 */
	public String toXMLStringAndDir( BackupPlanExecuteRecord record )
	{
		String s = "<"+"file";
		s += XML.p("dirid",dirid);
		s += XML.p("dirname",getDnd(record));
		s += XML.p("rawname",record.getRoot(this));
		s += XML.p("index",index);
		s += XML.p("length",length);
		s += XML.p("lastmodify",lastmodify);
		s += XML.p("createdate",createdate);
		s += XML.p("relpath",relpath);
		s += XML.p("status",status);
		s += XML.p("type",type);
		s += XML.p("errorcount",this.errorcount);
		s += XML.p("starttime",this.starttime);
		s += XML.p("finishtime",this.finishtime);
		s += XML.p("drunid",this.drunid);
		s += XML.p("rrunid",this.rrunid);
		s += XML.p("sendbytes",this.sendbytes);
		s += XML.p("downloadbytes",this.downloadbytes);
		s += XML.p("upstatus",this.upstatus);
		s += XML.p("recordid",this.recordid);
		s += XML.p("updateaction",this.updateaction);
		s += "/>";
		return s;
	}

	/**
	 * Identical to the overload above except that the caller supplies the element name.
	 */
	public String toXMLStringAndDir( String tag, BackupPlanExecuteRecord record )
	{
		String s = "<"+tag;
		s += XML.p("dirid",dirid);
		s += XML.p("dirname",getDnd(record));
		s += XML.p("rawname",record.getRoot(this));
		s += XML.p("index",index);
		s += XML.p("length",length);
		s += XML.p("lastmodify",lastmodify);
		s += XML.p("createdate",createdate);
		s += XML.p("relpath",relpath);
		s += XML.p("status",status);
		s += XML.p("type",type);
		s += XML.p("errorcount",this.errorcount);
		s += XML.p("starttime",this.starttime);
		s += XML.p("finishtime",this.finishtime);
		s += XML.p("drunid",this.drunid);
		s += XML.p("rrunid",this.rrunid);
		s += XML.p("sendbytes",this.sendbytes);
		s += XML.p("downloadbytes",this.downloadbytes);
		s += XML.p("upstatus",this.upstatus);
		s += XML.p("recordid",this.recordid);
		s += XML.p("updateaction",this.updateaction);
		s += "/>";
		return s;
	}
	
	/**
	 * Uses abbreviated attribute names and is the only writer of mirror. None of these short names
	 * match a field, so the Node constructor would skip them all if this output were read back.
	 */
	public String toXMLStringAndDirSimple( String tag, BackupPlanExecuteRecord record )
	{
		String s = "<"+tag;
		s += XML.p("d",dirid);
		s += XML.p("dn",getDnd(record));
		s += XML.p("rn",record.getRoot(this));
		s += XML.p("t",type);
		s += XML.p("i",index);
		s += XML.p("l",length);
		s += XML.p("m",lastmodify);
		s += XML.p("p",relpath);
		s += XML.p("mi",mirror);
		s += "/>";
		return s;
	}

	/**
	 * Defaults to true, so a new entry counts as pending upload until it is cleared.
	 */
	public boolean needupload = true;
	public long translength = 0;
	public int dirid;
	public long index;
	public long length;
	/**
	 * Time fields hold epoch milliseconds; 0 means unset, and the getTime accessors return null
	 * for it.
	 */
	public long lastmodify;
	public long createdate;
	public String relpath;
	public String dirname = null;
	public String rawname = null;
	public int mirror = 0;
	public int status = 0;
	public int errorcount = 0;
	public long starttime = 0;
	public long finishtime = 0;
	public long uploadstarttime = 0;
	public long downloadstart = 0;
	public long downloadend = 0;
	public long sendbytes =0;
	public long downloadbytes = 0;
	public long drunid =0;
	public long rrunid =0;
	public int cache = 0;
	public int cacheerror = 0;
	public long cachefileid = 0;
	/**
	 * Returns null rather than the 1970 epoch when the value is the unset marker 0.
	 */
	public Date getTimeDownloadstart()
	{
		if( downloadstart == 0 )
			return null;
		return new Date(this.downloadstart);
	}
	public Date getTimeDownloadend()
	{
		if( downloadend == 0 )
			return null;
		return new Date(this.downloadend);
	}
	public Date getTimeStarttime()
	{
		if( starttime == 0 )
			return null;
		return new Date(this.starttime);
	}
	public Date getTimeFinishtime()
	{
		if( finishtime == 0 )
			return null;
		return new Date(this.finishtime);
	}
	public Date getTimeCreatedate()
	{
		if( createdate == 0 )
			return null;
		return new Date(this.createdate);
	}
	
	public Date getTimeUploadstart()
	{
		if( uploadstarttime == 0 )
			return null;
		return new Date( this.uploadstarttime );
	}
	
	/**
	 * Adds to the running total and returns this, so calls can be chained:
	 * appendSend(512).appendSend(512) raises sendbytes by 1024.
	 */
	public BackupFile appendSend( long v )
	{
		sendbytes +=v;
		return this;
	}
	
	public BackupFile appendDownload( long v )
	{
		downloadbytes +=v;
		return this;
	}
	/**
	 * Defaults to -1, unlike the other int codes, which start at 0.
	 */
	public int type = -1;
	public int upstatus = 0;
	public String recordid = null;
	public BackupServerNode clientnode = null;
	public int updateaction = 0;
	/**
	 * Binary unit divisors used by the auto-scaling getters; each is 1024 times the next smaller
	 * one.
	 */
	static final double	TB_F	= 1024.0D * 1024 * 1024 * 1024;
    static final double	GB_F	= 1024.0D * 1024 * 1024;
    static final double	MB_F	= 1024.0D * 1024;
    static final double	KB_F	= 1024.0D;
    
	/**
	 * Gives one CRLF-terminated line, e.g. "[STATUS=0, ERRORCOUNT=0, DIRID=1]docs/a.txt,
	 * LENGTH=2048".
	 */
	public String logString()
	{
		String s = "";
		s += "[STATUS=" + this.status + ", ERRORCOUNT=" + this.errorcount +", DIRID="+dirid+"]"+ this.relpath + ", LENGTH=" + length+"\r\n";
		return s;
	}
	/**
	 * Plain accessors over the public fields, with no validation.
	 */
	public int getDirid()
	{
		return dirid;
	}
	public void setDirid( int dirid )
	{
		this.dirid = dirid;
	}
	public long getIndex()
	{
		return index;
	}
	public void setIndex( long index )
	{
		this.index = index;
	}
	public long getLength()
	{
		return length;
	}
	public void setLength( long length )
	{
		this.length = length;
	}
	public long getLastmodify()
	{
		return lastmodify;
	}
	public void setLastmodify( long lastmodify )
	{
		this.lastmodify = lastmodify;
	}
	public long getCreatedate()
	{
		return createdate;
	}
	public void setCreatedate( long createdate )
	{
		this.createdate = createdate;
	}
	public String getRelpath()
	{
		return relpath;
	}
	public void setRelpath( String relpath )
	{
		this.relpath = relpath;
	}
	public int getStatus()
	{
		return status;
	}
	public void setStatus( int status )
	{
		this.status = status;
	}
	public int getErrorcount()
	{
		return errorcount;
	}
	public void setErrorcount( int errorcount )
	{
		this.errorcount = errorcount;
	}
	public long getStarttime()
	{
		return starttime;
	}
	public void setStarttime( long starttime )
	{
		this.starttime = starttime;
	}
	public long getFinishtime()
	{
		return finishtime;
	}
	public void setFinishtime( long finishtime )
	{
		this.finishtime = finishtime;
	}
	public long getSendbytes()
	{
		return sendbytes;
	}
	public void setSendbytes( long sendbytes )
	{
		this.sendbytes = sendbytes;
	}

	public long getDownloadbytes()
	{
		return downloadbytes;
	}
	public void setDownloadbytes( long downloadbytes )
	{
		this.downloadbytes = downloadbytes;
	}
	public int getType()
	{
		return type;
	}
	public void setType( int type )
	{
		this.type = type;
	}

	
	public int getUpstatus()
	{
		return upstatus;
	}
	public void setUpstatus( int upstatus )
	{
		this.upstatus = upstatus;
	}
	public String getRecordid()
	{
		return recordid;
	}
	public void setRecordid( String recordid )
	{
		this.recordid = recordid;
	}
	
	public int getUpdateaction()
	{
		return updateaction;
	}
	public void setUpdateaction( int updateaction )
	{
		this.updateaction = updateaction;
	}
	public String getDirname()
	{
		return dirname;
	}
	public void setDirname( String dirname )
	{
		this.dirname = dirname;
	}
	public long getDownloadstart()
	{
		return downloadstart;
	}
	public void setDownloadstart( long downloadstart )
	{
		this.downloadstart = downloadstart;
	}
	public long getDownloadend()
	{
		return downloadend;
	}
	public void setDownloadend( long downloadend )
	{
		this.downloadend = downloadend;
	}
	public BackupServerNode getClientnode()
	{
		return clientnode;
	}
	public void setClientnode( BackupServerNode clientnode )
	{
		this.clientnode = clientnode;
	}
	
	
	
	/**
	 * Scales length to the largest unit that leaves a value of at least 1, using the same
	 * thresholds as getTotalautoUnit so the two agree. For example, 1536 bytes gives 1.5 with
	 * "KB". A negative length such as -1 falls through and is returned as bytes.
	 */
	public double getTotalauto()
	{
		long totalbytes = this.length;
		try
		{
			if( totalbytes / TB_F >= 1 )
				return totalbytes / TB_F;
			else if( totalbytes / GB_F >= 1 )
				return totalbytes / GB_F;
			else if( totalbytes / MB_F >= 1 )
				return totalbytes / MB_F;
			else if( totalbytes / KB_F >= 1 )
				return totalbytes / KB_F;
			else
				return totalbytes;
		}
		catch( Throwable t )
		{
			return totalbytes;
		}
	}

	public String getTotalautoUnit()
	{
		long totalbytes = this.length;
		if( totalbytes / TB_F >= 1 )
			return "TB";
		else if( totalbytes / GB_F >= 1 )
			return "GB";
		else if( totalbytes / MB_F >= 1 )
			return "MB";
		else if( totalbytes / KB_F >= 1 )
			return "KB";
		else
			return "Bytes";
	}
	
	/**
	 * Percentage of length already sent. For example, 512 of 2048 gives 25.0. A zero length
	 * returns 0 instead of dividing, and nothing caps the result at 100.
	 */
	public double getRate() {
		if ( this.length == 0 )
			return 0;
		else
			return (((double) this.sendbytes) * 100) / ((double) this.length);
	}
	
	/**
	 * Same scaling as getTotalauto, applied to sendbytes; getSendautoUnit gives the matching unit.
	 */
	public double getSendauto()
	{
		long totalbytes = this.sendbytes;
		try
		{
			if( totalbytes / TB_F >= 1 )
				return totalbytes / TB_F;
			else if( totalbytes / GB_F >= 1 )
				return totalbytes / GB_F;
			else if( totalbytes / MB_F >= 1 )
				return totalbytes / MB_F;
			else if( totalbytes / KB_F >= 1 )
				return totalbytes / KB_F;
			else
				return totalbytes;
		}
		catch( Throwable t )
		{
			return totalbytes;
		}
	}

	public String getSendautoUnit()
	{
		long totalbytes = this.sendbytes;
		if( totalbytes / TB_F >= 1 )
			return "TB";
		else if( totalbytes / GB_F >= 1 )
			return "GB";
		else if( totalbytes / MB_F >= 1 )
			return "MB";
		else if( totalbytes / KB_F >= 1 )
			return "KB";
		else
			return "Bytes";
	}
	
	/**
	 * A finished transfer gives a fixed duration, e.g. start 10000 and finish 12500 give 2.5. A
	 * started but unfinished one is measured against the current clock, so the result grows
	 * between calls. An entry that never started gives -1.
	 */
	public double getSeconds()
	{
		if( this.starttime!=0 &&this.finishtime!=0 )
		{
			return (this.finishtime - this.starttime)/1000.0;
		}
		else if( this.starttime!=0 )
		{
			return (System.currentTimeMillis() - this.starttime)/1000.0;
		}
		else
			return -1;
	}
	
	
	/**
	 * Returns KB per second of sendbytes over the same interval as getSeconds. For example, 5120
	 * bytes in 2.5 s gives 2.0. When start equals finish, the double division yields Infinity, or
	 * NaN if nothing was sent.
	 */
	public double getSpeed()
	{
		if( this.starttime!=0 &&this.finishtime!=0 )
		{
			double secs = (this.finishtime - this.starttime)/1000.0;
			return this.sendbytes / secs / 1024.0;
		}
		else if( this.starttime!=0 )
		{
			double secs = (System.currentTimeMillis() - this.starttime)/1000.0;
			return this.sendbytes / secs / 1024.0;
		}
		else
			return 0;
	}
	public boolean isNeedupload()
	{
		return needupload;
	}
	public void setNeedupload( boolean needupload )
	{
		this.needupload = needupload;
	}
	public long getUploadstarttime()
	{
		return uploadstarttime;
	}
	public void setUploadstarttime( long uploadstarttime )
	{
		this.uploadstarttime = uploadstarttime;
	}
	public long getDrunid()
	{
		return drunid;
	}
	public void setDrunid( long drunid )
	{
		this.drunid = drunid;
	}
	public long getRrunid()
	{
		return rrunid;
	}
	public void setRrunid( long rrunid )
	{
		this.rrunid = rrunid;
	}
	/**
	 * cache is neither written by the serializers nor read except through the Node constructor and
	 * these accessors.
	 */
	public int getCache()
	{
		return cache;
	}
	public void setCache( int cache )
	{
		this.cache = cache;
	}

	public long getCachefileid()
	{
		return cachefileid;
	}
	public void setCachefileid( long cachefileid )
	{
		this.cachefileid = cachefileid;
	}
	public String getRawname()
	{
		return rawname;
	}
	public void setRawname( String rawname )
	{
		this.rawname = rawname;
	}
	public int getMirror()
	{
		return mirror;
	}
	public void setMirror( int mirror )
	{
		this.mirror = mirror;
	}
	/**
	 * translength is not included in any XML output and is kept only in memory or by Java
	 * serialization.
	 */
	public long getTranslength()
	{
		return translength;
	}
	public void setTranslength( long translength )
	{
		this.translength = translength;
	}
	
}
