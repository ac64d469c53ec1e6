/*
 * Maps numeric message ids to protobuf message classes and back, so that a received id can become
 * a fresh builder and an outgoing message can become its id. The constructor reflects on each
 * class's public static newBuilder method and keeps one builder per id as a prototype, which is
 * cloned on each request. Ids index two growable lists padded with nulls. fromPropertiesFile and
 * fromProperties build the id map from entries of the form id=fully qualified class name.
 */
package com.ixdero.messaging;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class MetaProtocol {
	@SuppressWarnings("unused")
  private static final Logger log = Logger.getLogger("MetaProtocol");
	/**
	 * Stored as passed in, so getId sees the caller's map, including classes for which no builder
	 * was set up.
	 */
	private final Map<Class,Integer> classToId;
	/**
	 * Indexed by id, and ids never mapped stay null: mapping only id 3 gives [null, null, null,
	 * factory].
	 */
	private final List<Factory> idToFactory = new ArrayList<Factory>();
	private final List<Class> idToClass = new ArrayList<Class>();

	public MetaProtocol(Map<Class,Integer> ids) {
		classToId = ids;
		try {
			for (final Map.Entry<Class,Integer> e : ids.entrySet()) {
        final 
        Class<?> c = e.getKey();
	      Method m = c.getMethod("newBuilder");
	      int mods = m.getModifiers();
	      if (Modifier.isPublic(mods) && Modifier.isStatic(mods)) {
	      	final AbstractMessage.Builder prototype = (AbstractMessage.Builder) m.invoke(null);
	      	// Pads with nulls until the id is a valid index: for id 3 on an empty list, four adds
	      	// make the size 4.
	      	while(idToFactory.size()<=e.getValue()) {
	      		idToFactory.add(null);
	      	}
		      idToFactory.set(e.getValue(), new Factory() {
		      	@Override
		      	public AbstractMessage.Builder make() {
		      		// Cloning gives each caller its own builder, so callers never change the
		      		// shared prototype.
		      		return prototype.clone();
		      	}
		      });
		      while(e.getValue()>=idToClass.size()) {
		      	idToClass.add(null);
		      }
		      idToClass.set(e.getValue(),c);
	      }
      }
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	private interface Factory {
		AbstractMessage.Builder make();
	}

	public static MetaProtocol fromPropertiesFile(InputStream stream) {
		try {
	    Properties props = new Properties();
	    props.load(stream);
	    return fromProperties(props);
    } catch (IOException e) {
    	throw new RuntimeException(e);
    } finally {
    	try {
	      // The stream is closed on every path, including after a load failure.
	      stream.close();
      } catch (IOException e) {
      	throw new RuntimeException(e);
      }
    }
	}

	public static MetaProtocol fromProperties(Properties props) {
		Map<Class,Integer> ids = new HashMap<Class,Integer>();
		for (Map.Entry<Object,Object> e : props.entrySet()) {
			// A key that is not a decimal integer throws NumberFormatException; a class name that
			// cannot be loaded is skipped silently.
			Integer id = Integer.parseInt((String)e.getKey());
			String className = (String)e.getValue();
			try {
	      Class<?> cls = Class.forName(className);
	      ids.put(cls,id);
      } catch (ClassNotFoundException ignore) {
      }
		}
		return new MetaProtocol(ids);
	}

	public Class getClass(int id) {
		// Returns null for a gap in the ids and throws IndexOutOfBoundsException beyond the
		// largest mapped id.
		return idToClass.get(id);
	}

	/** Yields a new builder given the id */
	public AbstractMessage.Builder getBuilder(int messageId) {
		Factory f = idToFactory.get(messageId);
		return f!= null ? f.make() : null;
	}

	/** Yields the id for a given class, or null if no id defined for the class */
	public Integer getId(Message message) {
		return classToId.get(message.getClass());
	}
	
}
