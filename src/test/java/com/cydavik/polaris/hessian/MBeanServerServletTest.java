/*
 * Starts Jetty in this JVM on a free port, applies the JMX XML configuration and serves
 * src/main/webapp at the root, then talks to the facade at /mbeans through a Hessian proxy.
 * Because server and tests share one JVM, each test checks remote answers against the local
 * platform MBean server or against static state the server side touches. The server and proxy are
 * built once in start and shared by all tests, so start must finish before any test runs and stop
 * comes after the last one.
 */
package com.cydavik.polaris.hessian;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caucho.hessian.client.HessianProxyFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Logger;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls the service over Hessian, deployed from src/main/webapp in Jetty with the start's JMX configuration.
 */
class MBeanServerServletTest {
  private static final String RUNTIME = "java.lang:type=Runtime";

  private static Server s_server;
  private static MBeanServerFacadeMBean s_mbeans;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the system pick a free port; the real port is read back from the connector only
    // after start.
    s_server = new Server(0);
    // The JMX configuration is applied before start, so it is in place before the web application
    // is deployed.
    new XmlConfiguration(Resource.newResource("src/main/jetty/jetty-jmx.xml")).configure(s_server);
    s_server.setHandler(new WebAppContext("src/main/webapp", "/"));
    s_server.start();

    HessianProxyFactory factory = new HessianProxyFactory();
    // The facade has overloaded methods such as the two- and four-argument createMBean, and
    // Hessian can only tell them apart with overloading enabled.
    factory.setOverloadEnabled(true);
    int port = ((ServerConnector)s_server.getConnectors()[0]).getLocalPort();
    s_mbeans = (MBeanServerFacadeMBean)factory.create(MBeanServerFacadeMBean.class, "http://localhost:" + port + "/mbeans");
  }

  @AfterAll
  static void stop() throws Exception {
    s_server.stop();
  }

  @Test
  void browse() throws Exception {
    MBeanServer local = ManagementFactory.getPlatformMBeanServer();
    // Domains are compared as sets because their order is not part of the expected result.
    assertEquals(new HashSet<>(Arrays.asList(local.getDomains())), new HashSet<>(Arrays.asList(s_mbeans.getDomains())));
    assertEquals(local.getMBeanCount(), s_mbeans.getMBeanCount());
    // Both the null second argument and the RUNTIME second argument must narrow the answer to
    // exactly the Runtime bean.
    assertArrayEquals(new String[] {RUNTIME}, s_mbeans.queryNames(RUNTIME, null));
    assertArrayEquals(new String[] {RUNTIME}, s_mbeans.queryNames("java.lang:*", RUNTIME));
    assertTrue(s_mbeans.isRegistered(RUNTIME));
    assertFalse(s_mbeans.isRegistered("test:type=None"));
    assertTrue(s_mbeans.isInstanceOf(RUNTIME, "java.lang.management.RuntimeMXBean"));
    assertFalse(s_mbeans.isInstanceOf(RUNTIME, "java.lang.management.MemoryMXBean"));
  }

  @Test
  void readAttributes() throws Exception {
    assertEquals(System.getProperty("java.vm.name"), s_mbeans.getAttribute(RUNTIME, "VmName"));
    Map<String, Object> attributes = s_mbeans.getAttributes(RUNTIME, new String[] {"VmName", "SpecVersion"});
    assertEquals(Map.of("VmName", System.getProperty("java.vm.name"), "SpecVersion", System.getProperty("java.vm.specification.version")), attributes);
  }

  @Test
  void writeAttribute() throws Exception {
    String memory = "java.lang:type=Memory";
    // The current flag is read first so the finally block can restore it, since Verbose is
    // JVM-wide and would otherwise leak into other tests.
    boolean before = (Boolean)s_mbeans.getAttribute(memory, "Verbose");
    try {
      s_mbeans.setAttribute(memory, "Verbose", !before);
      assertEquals(!before, ManagementFactory.getMemoryMXBean().isVerbose());
    } finally {
      ManagementFactory.getMemoryMXBean().setVerbose(before);
    }
  }

  @Test
  void invokeOperation() throws Exception {
    // The empty string names the root logger, which is what the expected value below is taken
    // from.
    Object level = s_mbeans.invoke("java.util.logging:type=Logging", "getLoggerLevel", new Object[] {""}, new String[] {"java.lang.String"});
    assertEquals(Logger.getLogger("").getLevel().getName(), level);
  }

  @Test
  void createAndUnregister() throws Exception {
    ObjectInstance timer = s_mbeans.createMBean("javax.management.timer.Timer", "test:type=Timer");
    assertEquals(new ObjectName("test:type=Timer"), timer.getObjectName());
    assertEquals("javax.management.timer.Timer", timer.getClassName());
    // Passing false as the constructor argument and reading PurgeFlag back as false shows the
    // argument reached the constructor.
    s_mbeans.createMBean("javax.management.relation.RelationService", "test:type=Relations", new Object[] {false}, new String[] {"boolean"});
    assertEquals(false, s_mbeans.getAttribute("test:type=Relations", "PurgeFlag"));

    // Both beans are removed so the names are free again, and isRegistered then confirms it.
    s_mbeans.unregisterMBean("test:type=Timer");
    s_mbeans.unregisterMBean("test:type=Relations");
    assertFalse(s_mbeans.isRegistered("test:type=Timer"));
    assertFalse(s_mbeans.isRegistered("test:type=Relations"));
  }

  @Test
  void deserializeException() throws Exception {
    IllegalStateException outer = new IllegalStateException("outer", new IOException("inner"));
    outer.addSuppressed(new RuntimeException("suppressed"));
    // Only the cause chain is expected; the suppressed exception does not appear in the result.
    String[][] chain = s_mbeans.deserializeException(serialize(outer));
    assertArrayEquals(new String[][] {{"java.lang.IllegalStateException", "outer"}, {"java.io.IOException", "inner"}}, chain);

    // Bytes that are not a serialized stream give an empty chain rather than an exception.
    assertEquals(0, s_mbeans.deserializeException(new byte[] {1, 2, 3}).length);
    assertEquals(0, s_mbeans.deserializeException(serialize(new NotAnException())).length);
    // Passes only if the service rejected the object before its readObject ran; the shared JVM
    // makes that flag visible here.
    assertFalse(NotAnException.s_read, "only exceptions may be read back");
  }

  private static byte[] serialize(Object object) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(object);
    }
    return bytes.toByteArray();
  }

  /** Records whether the service read it back. */
  static class NotAnException implements Serializable {
    /**
     * Volatile because the flag is set on a server thread and read on the test thread.
     */
    static volatile boolean s_read;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      s_read = true;
    }
  }

  @Test
  void unknownOrMalformedNameGoesBackToCaller() {
    assertThrows(InstanceNotFoundException.class, () -> s_mbeans.getAttribute("test:type=None", "Anything"));
    // A name with no key properties is malformed, and that exception reaches the caller as itself.
    assertThrows(MalformedObjectNameException.class, () -> s_mbeans.isRegistered("no key properties"));
  }

  @Test
  void operationExceptionComesBackUnwrapped() {
    // A path under a regular file cannot be created, so dumpHeap fails, and the test expects the
    // IOException itself rather than a wrapper.
    String underAFile = new File("pom.xml").getAbsolutePath() + "/dump.hprof";
    assertThrows(IOException.class, () -> s_mbeans.invoke("com.sun.management:type=HotSpotDiagnostic", "dumpHeap",
        new Object[] {underAFile, true}, new String[] {"java.lang.String", "boolean"}));
  }
}
