/*
 * Exposes an MBeanServer through string-based operations: each method parses the given name with
 * ObjectName.getInstance, forwards the call to the wrapped server, and turns JMX result types into
 * plain maps and string arrays. Failures are logged through ThreadLogger and rethrown. An
 * InstanceNotFoundException is logged as a warning without a stack trace, and an MBeanException is
 * replaced by its target exception when it has one. deserializeException reads a serialized
 * Throwable through a filter limited to exception-related classes and returns class-name and
 * message pairs.
 */
package com.cydavik.polaris.hessian;

import com.cydavik.ccnoc.common.java.ThreadLogger;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MBeanServerFacade implements MBeanServerFacadeMBean {
  /**
   * Server that every call is forwarded to; set once in the constructor and never replaced.
   */
  private final MBeanServer m_delegate;
  
  public  MBeanServerFacade(MBeanServer server) {
    m_delegate = server;
  }
  
  @Override
  public ObjectInstance createMBean(String className, String name) 
      throws ReflectionException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceAlreadyExistsException, MalformedObjectNameException {
    // Both createMBean forms pass exceptions through unlogged; a malformed name fails in
    // ObjectName.getInstance before the server is reached.
    return m_delegate.createMBean(className, ObjectName.getInstance(name));
  }
  
  @Override
  public ObjectInstance createMBean(String className, String name, Object[] params, String[] signature)
      throws ReflectionException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceAlreadyExistsException, MalformedObjectNameException {
    // In JMX, signature[i] names the class of params[i] and selects which constructor the server
    // calls.
    return m_delegate.createMBean(className, ObjectName.getInstance(name), params, signature);
  }
  
  @Override
  public Object getAttribute(String name, String attribute)
      throws ReflectionException, MBeanRegistrationException, MBeanException, Exception, InstanceNotFoundException, MalformedObjectNameException, AttributeNotFoundException {
    // Delegates with includeStackTrace set to true, so failures are logged with their stack
    // traces.
    return getAttribute(name, attribute, true);
  }
  
  @Override
  public Object getAttribute(String name, String attribute, boolean includeStackTrace)
      throws ReflectionException, MBeanRegistrationException, MBeanException, Exception, InstanceNotFoundException, MalformedObjectNameException, AttributeNotFoundException {
    try {
      return m_delegate.getAttribute(ObjectName.getInstance(name), attribute);
    } catch(ReflectionException e) {
      // includeStackTrace only changes what is logged; the exception is rethrown either way.
      if (includeStackTrace)
        ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      else
        ThreadLogger.getLogger(this.getClass()).error(e.getMessage());
      throw e;
    } catch(MBeanRegistrationException e) {
      // MBeanRegistrationException extends MBeanException, so it is caught here first and rethrown
      // whole instead of being unwrapped in the MBeanException branch.
      if (includeStackTrace)
        ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      else
        ThreadLogger.getLogger(this.getClass()).error(e.getMessage());
      throw e;
    } catch(MBeanException e) {
      if (includeStackTrace)
        ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      else
        ThreadLogger.getLogger(this.getClass()).error(e.getMessage());
      
      // The getter's own checked exception, when one is wrapped, is thrown instead of the JMX
      // wrapper, which is why the method declares Exception; for example, a getter throwing
      // IOException reaches the caller as that IOException.
      final Exception ex = e.getTargetException();
      if (ex != null)
        throw ex;
      else
        throw e;
    } catch(InstanceNotFoundException e) {
      // A missing MBean is logged as a warning with class name and message only, whatever
      // includeStackTrace says.
      ThreadLogger.getLogger(this.getClass()).warn(e.getClass().getName() + ": " + e.getMessage());
      throw e;
    } catch(MalformedObjectNameException e) {
      if (includeStackTrace)
        ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      else
        ThreadLogger.getLogger(this.getClass()).error(e.getMessage());
      throw e;
    } catch(AttributeNotFoundException e) {
      if (includeStackTrace)
        ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      else
        ThreadLogger.getLogger(this.getClass()).error(e.getMessage());
      throw e;
    } catch(RuntimeException e) {
      if (includeStackTrace)
        ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      else
        ThreadLogger.getLogger(this.getClass()).error(e.getMessage());
      throw e;
    }
  }
  
  @Override
  public Map<String, Object> getAttributes(String name, String []attributes)
      throws ReflectionException, InstanceNotFoundException, MalformedObjectNameException {
    try {
      Map<String, Object> retval = new HashMap<String, Object>();
      
      // The server leaves out any attribute it could not read, so requesting {"A", "Missing"}
      // yields a map holding only "A".
      AttributeList list = m_delegate.getAttributes(ObjectName.getInstance(name), attributes);
      for(Object object:  list) {
        // AttributeList iterates as Object, so each element is cast; if a name repeats, the value
        // that comes last wins.
        Attribute currentAttribute = (Attribute)object;
        retval.put(currentAttribute.getName(), currentAttribute.getValue());
      }
      return retval;
    } catch(ReflectionException e) {
      // Unlike getAttribute, this method always logs stack traces and has no MBeanException
      // branch, because the server's getAttributes does not declare one.
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    } catch(InstanceNotFoundException e) {
      ThreadLogger.getLogger(this.getClass()).warn(e.getClass().getName() + ": " + e.getMessage());
      throw e;
    } catch(MalformedObjectNameException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    } catch(RuntimeException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    }
  }
  
  @Override
  public String[] getDomains() {
    try {
      return m_delegate.getDomains();
    } catch(RuntimeException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    }
  }
  
  @Override
  public Integer getMBeanCount() {
    try {
      return m_delegate.getMBeanCount();
    } catch(RuntimeException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    }
  }
  
  @Override
  public Object invoke(String name, String operationName, Object[] params, String[] signature)
      throws ReflectionException, MBeanRegistrationException, MBeanException, Exception, InstanceNotFoundException, MalformedObjectNameException {
    try {
      return m_delegate.invoke(ObjectName.getInstance(name), operationName, params, signature);
    } catch(ReflectionException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    } catch(MBeanRegistrationException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    } catch(MBeanException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      
      // Same unwrapping as in getAttribute: the operation's own checked exception replaces the
      // MBeanException wrapper.
      final Exception ex = e.getTargetException();
      if (ex != null)
        throw ex;
      else
        throw e;
    } catch(InstanceNotFoundException e) {
      ThreadLogger.getLogger(this.getClass()).warn(e.getClass().getName() + ": " + e.getMessage());
      throw e;
    } catch(MalformedObjectNameException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    } catch(RuntimeException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    }
  }
  
  @Override
  public boolean isInstanceOf(String name, String className)
      throws InstanceNotFoundException, MalformedObjectNameException {
    try {
      return m_delegate.isInstanceOf(ObjectName.getInstance(name), className);
    } catch(InstanceNotFoundException e) {
      ThreadLogger.getLogger(this.getClass()).warn(e.getClass().getName() + ": " + e.getMessage());
      throw e;
    } catch(MalformedObjectNameException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    } catch(RuntimeException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    }
  }
  
  @Override
  public boolean isRegistered(String name)
      throws MalformedObjectNameException {
    try {
      // An unknown but well-formed name gives false rather than an exception.
      return m_delegate.isRegistered(ObjectName.getInstance(name));
    } catch(MalformedObjectNameException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    } catch(RuntimeException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    }
  }
  
  @Override
  public String[] queryNames(String namePattern, String query)
      throws MalformedObjectNameException {
    try {
      List<String> retval = new ArrayList<String>();
      // A null query skips the second filter. Otherwise the query string is parsed as an
      // ObjectName, which the server applies as a QueryExp, so only names matching both are
      // returned; for example, pattern "java.lang:*" with query "java.lang:type=Memory" returns
      // just that one name.
      Set<ObjectName> objectNames = m_delegate.queryNames(ObjectName.getInstance(namePattern), (query == null) ? null : ObjectName.getInstance(query));
      for(ObjectName objectName:  objectNames) {
        retval.add(objectName.toString());
      }
      // Names follow the set's iteration order; when nothing matches, the result is an empty
      // array, not null.
      return retval.toArray(new String[0]);
    } catch(MalformedObjectNameException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    } catch(RuntimeException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    }
  }
  
  @Override
  public void setAttribute(String name, String attributeName, Object attributeValue)
      throws ReflectionException, MBeanRegistrationException, MBeanException, Exception, InstanceNotFoundException, MalformedObjectNameException, AttributeNotFoundException, InvalidAttributeValueException {
    try {
      // An InvalidAttributeValueException from the server has no catch here and reaches the caller
      // unlogged.
      m_delegate.setAttribute(ObjectName.getInstance(name), new Attribute(attributeName, attributeValue));
    } catch(ReflectionException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    } catch(MBeanRegistrationException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    } catch(MBeanException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      
      final Exception ex = e.getTargetException();
      if (ex != null)
        throw ex;
      else
        throw e;
    } catch(InstanceNotFoundException e) {
      ThreadLogger.getLogger(this.getClass()).warn(e.getClass().getName() + ": " + e.getMessage());
      throw e;
    } catch(MalformedObjectNameException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    } catch(AttributeNotFoundException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    } catch(RuntimeException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    }
  }
  
  @Override
  public void unregisterMBean(String name)
      throws MBeanRegistrationException, MBeanException, Exception, InstanceNotFoundException, MalformedObjectNameException {
    try {
      m_delegate.unregisterMBean(ObjectName.getInstance(name));
    } catch(MBeanRegistrationException e) {
      // Caught before the MBeanException branch, so a failure in the MBean's deregistration hook
      // is rethrown whole, not unwrapped.
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    } catch(MBeanException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      
      final Exception ex = e.getTargetException();
      if (ex != null)
        throw ex;
      else
        throw e;
    } catch(InstanceNotFoundException e) {
      ThreadLogger.getLogger(this.getClass()).warn(e.getClass().getName() + ": " + e.getMessage());
      throw e;
    } catch(MalformedObjectNameException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    } catch(RuntimeException e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
      throw e;
    }
  }
  
  @Override
  public String[][] deserializeException(byte[] object) {
    // Collects one {class name, message} pair per Throwable in the cause chain, outermost first.
    List<String[]> retval = new ArrayList<String[]>();
    try {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(object));
      // The filter is installed before readObject, so every class in the stream is checked by
      // allowThrowableParts, and a rejected class makes readObject fail.
      in.setObjectInputFilter(MBeanServerFacade::allowThrowableParts);
      Throwable currentException = (Throwable)in.readObject();
      // Walks getCause until it returns null; an IOException caused by a SocketException yields
      // two pairs, and a message may be null.
      while (currentException != null) {
        retval.add(new String[] {currentException.getClass().getName(), currentException.getMessage() });
        currentException = currentException.getCause();
      }
    } catch(Throwable e) {
      ThreadLogger.getLogger(this.getClass()).error(e.getMessage(), e);
    }
    return retval.toArray(new String[0][0]);
  }
  
  /**
   * Lets a serialized exception through and nothing else: Throwables, their stack trace,
   * their list of suppressed exceptions and arrays of these, of Object or of primitives.
   */
  private static ObjectInputFilter.Status allowThrowableParts(ObjectInputFilter.FilterInfo info) {
    Class<?> type = info.serialClass();
    // A null class means the check is about limits such as depth or reference count rather than a
    // class, so the decision is left open.
    if (type == null)
      return ObjectInputFilter.Status.UNDECIDED;
    // Whether the type was an array is remembered before unwrapping; arrays of any depth are
    // judged by their innermost component, so StackTraceElement[][] passes like StackTraceElement.
    final boolean array = type.isArray();
    while (type.isArray())
      type = type.getComponentType();
    // Object and primitive types pass only as array components, so a bare Object or a boxed
    // Integer is rejected.
    if (Throwable.class.isAssignableFrom(type) || type == StackTraceElement.class || type == ArrayList.class
        || type == Collections.emptyList().getClass() || (array && (type == Object.class || type.isPrimitive())))
      return ObjectInputFilter.Status.ALLOWED;
    return ObjectInputFilter.Status.REJECTED;
  }
}
