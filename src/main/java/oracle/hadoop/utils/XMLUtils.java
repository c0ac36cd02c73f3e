/*
 * Builds XML parsing objects (a SAX parser factory, a W3C XML Schema factory and a SAX reader)
 * that reject DOCTYPE declarations and do not load external entities, DTDs or schemas. Each of the
 * three static methods stands alone and needs no call order or shared state beyond the logger. A
 * setting the underlying implementation refuses is logged as a warning instead of thrown, so a
 * caller may still receive an object with only some of the restrictions applied.
 */
package oracle.hadoop.utils;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public final class XMLUtils {
	
	private static final Log LOG = LogFactory.getLog(XMLUtils.class);
	
	/**
	 * Settings are made on the factory, so they carry over to each parser the caller later creates
	 * from it; the fixed implementation class name is loaded with a null class loader argument.
	 */
	public static SAXParserFactory newSAXParserFactory() {

		
		//creataing a new instance of SAXParserFactory
		final SAXParserFactory spf = SAXParserFactory.newInstance(
				"com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null);

		if (LOG.isDebugEnabled()) { LOG.debug("SAXParserFactory class is " + spf.getClass().getName()); }

		String featureString = "http://apache.org/xml/features/disallow-doctype-decl";
		// With this feature on, any document containing a DOCTYPE fails to parse, which also rules
		// out inline entity declarations.
		try {
			spf.setFeature(featureString, true);
			if (LOG.isDebugEnabled()) { LOG.debug("SAXParserFactory enabled feature " + featureString); }
		} catch (SAXNotRecognizedException | SAXNotSupportedException
				| ParserConfigurationException e) {
			LOG.warn("SAXParserFactory could not enable feature " + featureString, e);
		}

		// no external entities
		for (String feature : new String[] {
			"http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities",
			"http://apache.org/xml/features/nonvalidating/load-external-dtd" }) {

			// Each feature is tried on its own, so one unsupported feature neither stops the
			// others from being set nor aborts the method.
			try {
				spf.setFeature(feature, false);
				if (LOG.isDebugEnabled()) { LOG.debug("SchemaParserFactory disabled feature " + feature); }
			} catch (ParserConfigurationException
					| SAXNotRecognizedException | SAXNotSupportedException e) {
				LOG.warn("SchemaParserFactory could not disable feature " + feature, e);
			}
		}
		return spf;
	}
	
	

	/**
	 * Creates the factory for the W3C XML Schema language from a fixed implementation class rather
	 * than the default lookup.
	 */
	public static SchemaFactory newSchemaFactory() {

		final String schemaFactoryString = "com.sun.org.apache.xerces.internal.jaxp.validation.XMLSchemaFactory";

		final SchemaFactory sf = SchemaFactory
				.newInstance(
						"http://www.w3.org/2001/XMLSchema",
						schemaFactoryString,
						null);
		
		if (LOG.isDebugEnabled()) { LOG.debug("SchemaFactory class is " + sf.getClass().getName()); }
		
		for (String feature : new String[] {
			"http://javax.xml.XMLConstants/property/accessExternalDTD",
			"http://javax.xml.XMLConstants/property/accessExternalSchema" }) {
			try {
				// An empty string for these JAXP properties permits no protocol, so validation
				// cannot fetch external DTDs or referenced schemas.
				sf.setProperty(feature, "");
				if (LOG.isDebugEnabled()) { LOG.debug("SchemaFactory disabled feature " + feature); }
			} catch (SAXNotRecognizedException | SAXNotSupportedException saxe) {
				LOG.warn("SchemaFactory could not disable feature " + feature, saxe);
			}
		}
		return sf;
	}
	
	
	/**
	 * Uses the default SAX reader and, unlike the factory method, sets features directly on the
	 * returned reader; SAXException propagates only when no reader can be created.
	 */
	public static XMLReader newSAXParser() throws SAXException {
		
		//creating new instance of XMl reader
		final XMLReader xr = XMLReaderFactory.createXMLReader();
		if (LOG.isDebugEnabled()) { LOG.debug("XMLReader class is " + xr.getClass().getName()); }
		
		String featureString  = "http://apache.org/xml/features/disallow-doctype-decl";
		try{
			xr.setFeature(featureString, true);

			if(LOG.isDebugEnabled()) {LOG.debug("XMLReader enabled feature "+featureString);}
			
		} catch(SAXNotRecognizedException | SAXNotSupportedException e){
			LOG.warn("XMLReader could not enable feature "+featureString, e);
		}
		//Disable External Entity Processing 
	
		
		for(String feature : new String[] {
			"http://apache.org/xml/features/nonvalidating/load-external-dtd",
			"http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities" }) {
			try {
				xr.setFeature(feature, false);
				if (LOG.isDebugEnabled()) { LOG.debug("XMLReader disable feature " + feature); }
			} catch (SAXNotRecognizedException
					| SAXNotSupportedException e) {
				LOG.warn("XMLReader could not disable feature " + feature, e);
			}
		}

		// Returned even if some features could not be set; the warning log is the only sign of
		// that.
		return xr;
	}

	
}
