package com.cydavik.ccnoc.common.java;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The project's logging class, written here: gives out SLF4J loggers.
 */
public final class ThreadLogger {
  private ThreadLogger() {
  }

  public static Logger getLogger(Class<?> clazz) {
    return LoggerFactory.getLogger(clazz);
  }

  /** The logger for the calling thread. */
  public static Logger getLogger() {
    // Named by thread name, not class, so all code on equally named threads shares one logger.
    return LoggerFactory.getLogger(Thread.currentThread().getName());
  }
}
