/*
 * Declares the remote API of the MBean server facade: MBeans are named by strings rather than
 * ObjectName objects, and results come back as maps, string arrays and plain values. Several
 * methods declare exceptions that MBeanServerFacade never throws, such as
 * InstanceAlreadyExistsException on getDomains. An implementation may throw fewer checked
 * exceptions than declared, never more, so callers must handle the full lists.
 */
package com.cydavik.polaris.hessian;

import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ReflectionException;

public interface MBeanServerFacadeMBean {
  /**
   * name must parse as a JMX ObjectName; the MBean is built with className's no-argument
   * constructor.
   */
  ObjectInstance createMBean(String className, String name)
      throws ReflectionException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceAlreadyExistsException, MalformedObjectNameException;

  ObjectInstance createMBean(String className, String name, Object[] params, String[] signature)
      throws ReflectionException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceAlreadyExistsException, MalformedObjectNameException;

  Object getAttribute(String name, String attribute)
      throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, Exception, NotCompliantMBeanException, InstanceNotFoundException, MalformedObjectNameException, AttributeNotFoundException;

  /**
   * includeStackTrace only decides whether the facade logs a failure with its stack trace; the
   * result and the thrown exception are the same either way.
   */
  Object getAttribute(String name, String attribute, boolean includeStackTrace)
      throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, Exception, NotCompliantMBeanException, InstanceNotFoundException, MalformedObjectNameException, AttributeNotFoundException;

  /**
   * Maps attribute name to value for the attributes that could be read; unreadable ones are absent
   * rather than mapped to null.
   */
  Map<String, Object> getAttributes(String name, String[] attributes)
      throws ReflectionException, InstanceNotFoundException, MalformedObjectNameException;

  String[] getDomains()
      throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException;

  Integer getMBeanCount()
      throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException;

  /**
   * Declares Exception because the facade rethrows the operation's own exception in place of the
   * MBeanException that wraps it.
   */
  Object invoke(String name, String operationName, Object[] params, String[] signature)
      throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, Exception, NotCompliantMBeanException, InstanceNotFoundException, MalformedObjectNameException, AttributeNotFoundException;

  boolean isInstanceOf(String name, String type)
      throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, MalformedObjectNameException, AttributeNotFoundException;

  boolean isRegistered(String name)
      throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, MalformedObjectNameException, AttributeNotFoundException;

  /**
   * query may be null; when given, it must also parse as an ObjectName and narrows the names
   * matched by namePattern.
   */
  String[] queryNames(String namePattern, String query)
      throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, MalformedObjectNameException, AttributeNotFoundException;

  void setAttribute(String name, String attributeName, Object attributeValue)
      throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, Exception, NotCompliantMBeanException, InstanceNotFoundException, MalformedObjectNameException, AttributeNotFoundException, InvalidAttributeValueException;

  void unregisterMBean(String name)
      throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, Exception, NotCompliantMBeanException, InstanceNotFoundException, MalformedObjectNameException, AttributeNotFoundException;

  /**
   * Returns one {class name, message} pair per exception in the serialized cause chain, outermost
   * first, or an empty array when the bytes cannot be read.
   */
  String[][] deserializeException(byte[] object);
}
