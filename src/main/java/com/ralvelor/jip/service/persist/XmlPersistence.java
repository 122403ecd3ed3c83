/*
 * Saves and loads XML cache documents with StaxMate. One form lists the network's nodes; the other
 * holds module and variable definitions taken from a Cache. Saving builds a JIP_Cache root marked
 * version 2 in the jipNS namespace, writing ids as 0x-prefixed hex and indexes and codes as
 * decimal. Loading decodes the same attributes, builds the network once a coordinator node is
 * read, and feeds records back through addMib and addVariable. Both saves overwrite the file named
 * by filename, so an instance keeps only whichever was saved last.
 */
package com.ralvelor.jip.service.persist;

import com.ralvelor.jip.BiEnumMap;
import com.ralvelor.jip.JIP;
import com.ralvelor.jip.JipTypes.Access;
import com.ralvelor.jip.JipTypes.Security;
import com.ralvelor.jip.JipTypes.VariableType;
import com.ralvelor.jip.ModuleRecord;
import com.ralvelor.jip.ModuleRecordImpl;
import com.ralvelor.jip.VariableRecord;
import com.ralvelor.jip.VariableRecordImpl;
import com.ralvelor.jip.exception.JipException;
import com.ralvelor.jip.service.JenNetIPNetwork;
import com.ralvelor.jip.service.Node;
import com.ralvelor.jip.service.Service;
import com.ralvelor.jip.service.cache.Cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLStreamReader2;
import org.codehaus.staxmate.SMInputFactory;
import org.codehaus.staxmate.SMOutputFactory;
import org.codehaus.staxmate.in.ElementFilter;
import org.codehaus.staxmate.in.SMInputCursor;
import org.codehaus.staxmate.out.SMNamespace;
import org.codehaus.staxmate.out.SMOutputDocument;
import org.codehaus.staxmate.out.SMOutputElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlPersistence {
	private static Logger log = LoggerFactory.getLogger(XmlPersistence.class);
	String filename;
	/**
	 * Set by createDocument and valid only for the document it made; the save helpers receive it
	 * as a parameter.
	 */
	SMNamespace jipNS;
	private static final String JIP_NS_URI = "http://www.ralvelor.com/jennet_ip/";
	/** Written for an access or security type that has no code: loadVariable skips such a variable. */
	private static final String UNKNOWN = "-1";
	/**
	 * Maps each VariableType to its byte code both ways: get is used when saving, getValue when
	 * loading.
	 */
	private BiEnumMap<VariableType, Byte> types;
	
	public XmlPersistence(String filename) {
		this.filename = filename;

		types = new BiEnumMap<>(VariableType.class);
		types.put(VariableType.INT8,	(byte)0x00);
		types.put(VariableType.INT16,	(byte)0x01);
		types.put(VariableType.INT32,	(byte)0x02);
		types.put(VariableType.INT64,	(byte)0x03);
		types.put(VariableType.UINT8,	(byte)0x04);
		types.put(VariableType.UINT16,	(byte)0x05);
		types.put(VariableType.UINT32,	(byte)0x06);
		types.put(VariableType.UINT64,	(byte)0x07);
		types.put(VariableType.FLOAT,	(byte)0x08);
		types.put(VariableType.DOUBLE,	(byte)0x09);
		types.put(VariableType.STRING,	(byte)0x0A);
		types.put(VariableType.BLOB,	(byte)0x0B);
		types.put(VariableType.TABLE_BLOB,	(byte)0x4B);
	}

	private SMOutputDocument createDocument() throws XMLStreamException {
		SMOutputFactory smf = new SMOutputFactory(XMLOutputFactory.newInstance());
		SMOutputDocument doc = smf.createOutputDocument(new File(filename));
		doc.setIndentation("\n               ", 1, 2);
		doc.addComment("Created " + new Date().toString());
		jipNS = doc.getNamespace(JIP_NS_URI);
		return doc;
	}
	
	public void saveNetwork(JenNetIPNetwork network) {
		try {
			SMOutputDocument doc = createDocument();
			
			SMOutputElement  cache = doc.addElement(jipNS, "JIP_Cache");
			cache.addAttribute("Version", "2");		
			
			SMOutputElement nwkElement = cache.addElement(jipNS, "Network");
			for (Node node : network.getAllNodes()) {
				SMOutputElement nodeElement = nwkElement.addElement(jipNS, "Node");
				nodeElement.addAttribute("DeviceID", String.format("0x%08x", node.getDeviceClass()));
				// Only the host name is stored, and loadNetwork pairs it with JIP.DEFAULT_PORT, so
				// a node on another port comes back with the default one. getHostName may do a
				// reverse lookup when the address was built from an IP.
				nodeElement.addAttribute("Address", node.getAddress().getHostName());				
			}
			doc.closeRoot();
		} catch (Exception e) {
			log.error("Exception occurred while writing", e);
		}
	}
	
	public JenNetIPNetwork loadNetwork(Service service) throws FileNotFoundException {
		XMLStreamReader2 xsr;
		Map<InetSocketAddress, Integer> nodes = new HashMap<>();
		JenNetIPNetwork network = null;
		// Opened outside the try, so a missing file reaches the caller as FileNotFoundException,
		// while later parse errors are only logged.
		InputStream in = new FileInputStream(filename);
		
		try {			
			XMLInputFactory factory = XMLInputFactory2.newInstance();
			// No DTDs or external entities in the cache file
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			xsr = (XMLStreamReader2) factory.createXMLStreamReader(in);
			SMInputCursor smRoot = SMInputFactory.rootElementCursor(xsr);
			smRoot.advance(); // root element
			// Only Network children in the JIP namespace are visited; other children of the root
			// are passed over.
			SMInputCursor ch = smRoot.childCursor(new ElementFilter(JIP_NS_URI, "Network"));
			while (ch.advance().readerAccessible()) {
				SMInputCursor nwk = ch.childCursor(new ElementFilter(JIP_NS_URI, "Node"));
				while (nwk.advance().readerAccessible()) {
					InetSocketAddress endpoint = new InetSocketAddress(nwk.getAttrValue("Address"), JIP.DEFAULT_PORT);
					// Long.decode accepts the 0x prefix and values above Integer.MAX_VALUE, which
					// intValue wraps, so 0xFFFFFFFF becomes -1.
					Integer devId = Long.decode(nwk.getAttrValue("DeviceID")).intValue();					
					log.info("Node {} {}", endpoint, String.format("%08x",devId));
					// The coordinator node creates the network; if several appear, createNetwork
					// runs for each and the last result is kept.
					if (devId == Service.COORDINATOR_DEVICE_CLASS) {
						network = service.createNetwork(endpoint);
					}
					else {
						// Other nodes wait in this map because the coordinator may come later in
						// the file; an address seen twice keeps its last device id.
						nodes.put(endpoint, devId);
					}					
				}
			}			
		
		} catch (XMLStreamException e) {
			log.warn("Exception occurred while reading", e);
		} catch (JipException e) {
			log.warn("Failed to create network", e);
		} finally {
			close(in);
		}

		// Without a coordinator, null is returned and the collected nodes are dropped; after a
		// read error, whatever network was built before it is still returned.
		if (network != null) {
			for (Map.Entry<InetSocketAddress, Integer> entry : nodes.entrySet()) {
				network.addNode(entry.getKey(), entry.getValue());
			}
		}
		
		return network;
	}

	public void saveDefinitions(Cache cache) {
		try {
			SMOutputDocument doc = createDocument();
			
			SMOutputElement  cacheElem = doc.addElement(jipNS, "JIP_Cache");
			cacheElem.addAttribute("Version", "2");
			
			SMOutputElement devCache = cacheElem.addElement(jipNS, "DeviceIdCache");
			for (Integer dev : cache.listDevices()) {
				SMOutputElement devElem = devCache.addElement(jipNS, "Device");
				devElem.addAttribute("ID", String.format("0x%08x", dev));
				for (ModuleRecord mib : cache.listModules(dev)) {
					saveModule(jipNS, devElem, mib);					
				}
			}
									
			SMOutputElement mibCache = cacheElem.addElement(jipNS, "MibIdCache");
			// These ids come from the variable store, independent of the devices written above.
			for (Integer mib : cache.listModules()) {
				SMOutputElement mibElem = mibCache.addElement(jipNS, "Mib");
				mibElem.addAttribute("ID", String.format("0x%08x", mib));
				for (VariableRecord var : cache.listVars(mib)) {
					saveVariable(jipNS, mibElem, var);
				}
			}
									
			doc.closeRoot();
		} catch (XMLStreamException e) {
			log.warn("Exception occurred while writing", e);
		}
	}

	private void saveModule(SMNamespace ns, SMOutputElement devElem, ModuleRecord mib) throws XMLStreamException {
		SMOutputElement mibElem = devElem.addElement(ns, "Mib");
		mibElem.addAttribute("ID", String.format("0x%08x", mib.getModuleId()));
		// %02d writes decimal with at least two digits, so 3 becomes 03, which Byte.parseByte in
		// loadModule reads back as 3.
		mibElem.addAttribute("Index", String.format("%02d", mib.getModuleIndex()));
		mibElem.addAttribute("Name", mib.getModuleName());
	}
	
	private void saveVariable(SMNamespace ns, SMOutputElement mibElem, VariableRecord var) throws XMLStreamException {
		SMOutputElement varElem = mibElem.addElement(ns, "Var");
		varElem.addAttribute("Index", String.format("%02d", var.getVarIndex()));
		varElem.addAttribute("Name", var.getVarName());
		// The byte code is written in decimal, so TABLE_BLOB's 0x4B appears as 75 and 0x0A as 10;
		// loadVariable parses these back to the same bytes.
		varElem.addAttribute("Type", String.format("%02d", types.get(var.getType())));
		
		// Returning here leaves no Security attribute; the -1 Access already makes loadVariable
		// skip this variable.
		if (var.getAccess() == null) {
			varElem.addAttribute("Access", UNKNOWN);
			log.warn("Unknown access type writing variable cache");
			return;
		}
		switch (var.getAccess()) {
		case CONST:
			varElem.addAttribute("Access", "00");
			break;
		case READ_ONLY:
			varElem.addAttribute("Access", "01");
			break;
		case READ_WRITE:
			varElem.addAttribute("Access", "02");
			break;
		default:
			log.warn("Unknown access type writing variable cache");
			return;
		}
		
		// Only Security.NONE has a code; any other value gets UNKNOWN, which loadVariable also
		// skips.
		if (var.getSecurity() == Security.NONE) {
			varElem.addAttribute("Security", "00");
		}
		else {
			varElem.addAttribute("Security", UNKNOWN);
			log.warn("Unknown security type writing variable cache");
			return;
		}		
	}

	public void loadDefinitions(Cache cache) throws FileNotFoundException {		
		XMLStreamReader2 xsr;		
		// As in loadNetwork, a missing file is thrown to the caller. A parse error is logged and
		// ends the load early, and records already added stay in the cache.
		InputStream in = new FileInputStream(filename);
		try {			
			XMLInputFactory factory = XMLInputFactory2.newInstance();
			// No DTDs or external entities in the cache file
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			xsr = (XMLStreamReader2) factory.createXMLStreamReader(in);
			SMInputCursor smRoot = SMInputFactory.rootElementCursor(xsr);
			smRoot.advance(); // root element
			// Visits every child of the root and picks sections by local name alone; the Device,
			// Mib and Var cursors below also require the JIP namespace.
			SMInputCursor ch = smRoot.childElementCursor();
			while (ch.advance().readerAccessible()) {
				if (ch.getLocalName().equals("DeviceIdCache")) {
					SMInputCursor dev  = ch.childCursor(new ElementFilter(JIP_NS_URI, "Device"));
					while (dev.advance().readerAccessible()) {
						int devId = Long.decode(dev.getAttrValue("ID")).intValue();
						log.info("Load Device Class {}", String.format("0x%08x", devId));
						
						SMInputCursor mib = dev.childCursor(new ElementFilter(JIP_NS_URI, "Mib"));
						while (mib.advance().readerAccessible()) {
							loadModule(devId, mib, cache);
						}
					}
				}
				else if (ch.getLocalName().equals("MibIdCache")) {
					SMInputCursor mib = ch.childCursor(new ElementFilter(JIP_NS_URI, "Mib"));
					while (mib.advance().readerAccessible()) {
						int id = Long.decode(mib.getAttrValue("ID")).intValue();
						log.info("Load Mib ID {}", String.format("0x%08x", id));
						
						SMInputCursor var = mib.childCursor(new ElementFilter(JIP_NS_URI, "Var"));
						while (var.advance().readerAccessible()) {
							loadVariable(id, var, cache);
						}
					}

				}
			}
		} catch (XMLStreamException e) {
			log.warn("Exception occurred while reading", e);
		} finally {
			close(in);
		}
		
	}

	/**
	 * Logs and swallows a close failure, so the finally blocks never throw from here.
	 */
	private static void close(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			log.warn("Exception closing the file", e);
		}
	}

	/**
	 * Index must fit a signed byte, because parseByte accepts only -128 to 127: "03" gives 3, but
	 * "200" throws NumberFormatException. In SimpleCache, addMib never sets the last index, so
	 * loaded devices stay incomplete until setLastModuleIndex is called.
	 */
	private void loadModule(int devId, SMInputCursor mib, Cache cache) throws XMLStreamException {
		log.debug("Mib {} {}", String.format("0x%08x", devId), mib.getAttrValue("Name"));
		String name = mib.getAttrValue("Name");
		int id = Long.decode(mib.getAttrValue("ID")).intValue();
		byte index = Byte.parseByte(mib.getAttrValue("Index"));
		
		cache.addMib(devId, index, new ModuleRecordImpl(index, id, name));		
	}
	
	/**
	 * Checks Access, then Security, then Type, and returns without adding anything at the first
	 * code it does not know, so a variable written with UNKNOWN, such as Access -1, is dropped
	 * with a warning.
	 */
	private void loadVariable(int modId, SMInputCursor var, Cache cache) throws XMLStreamException {
		log.debug("Var {} {}", String.format("0x%08x", modId), var.getAttrValue("Name"));
		String name = var.getAttrValue("Name");
		byte index = Byte.parseByte(var.getAttrValue("Index"));
		
		Access access;		
		byte value = Byte.parseByte(var.getAttrValue("Access"));
		switch (value) {
		case 0x00:
			access = Access.CONST;
			break;
		case 0x01:
			access = Access.READ_ONLY;
			break;
		case 0x02: 
			access = Access.READ_WRITE;
			break;
		default:
			log.warn("Unknown access type parsing variable cache");
			return;
		}
		
		value = Byte.parseByte(var.getAttrValue("Security"));		
		Security security;
		switch (value) {
		case 0:
			security = Security.NONE;
			break;
		default:
			log.warn("Unknown security type parsing variable cache");
			return;
		}
		
		value = Byte.parseByte(var.getAttrValue("Type"));
		// Reverse lookup of the code written by saveVariable; a code missing from types gives
		// null.
		VariableType type = types.getValue(value);
		if (type==null) {
			log.warn("Unknown variable type parsing xml cache");
			return;
		}
			
		cache.addVariable(modId, index, new VariableRecordImpl((byte)0, index, name, type, access, security));
	}
	
}
