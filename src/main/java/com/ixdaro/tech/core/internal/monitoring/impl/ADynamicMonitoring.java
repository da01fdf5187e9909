package com.ixdaro.tech.core.internal.monitoring.impl;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;
import lombok.Getter;

/**
 * A JMX dynamic MBean exposing an underlying object.
 *
 * @param <TypeT> type of the underlying object
 */
@Getter
public abstract class ADynamicMonitoring<TypeT> implements DynamicMBean {

  /** The name of the MBean. */
  private final String name;

  /** Its description. */
  private final String description;

  /** The parent MBean, or {@code null}. */
  private final ADynamicMonitoring<?> parent;

  /** The monitored object. */
  private TypeT underlying;

  /**
   * @param name the name of the MBean
   * @param description its description
   * @param parent the parent MBean, or {@code null}
   * @param underlying the monitored object
   */
  protected ADynamicMonitoring(
      final String name,
      final String description,
      final ADynamicMonitoring<?> parent,
      final TypeT underlying) {
    this.name = name;
    this.description = description;
    this.parent = parent;
    this.underlying = underlying;
  }

  /**
   * @param attribute the attribute name
   * @return its value
   */
  protected abstract Object doGetAttribute(String attribute);

  /**
   * @param actionName the operation
   * @param params its arguments
   * @param signature the types of its arguments
   * @return its result
   * @throws MBeanException when the operation fails
   * @throws ReflectionException when it cannot be invoked
   */
  protected abstract Object doInvoke(String actionName, Object[] params, String[] signature)
      throws MBeanException, ReflectionException;

  /** Forgets the underlying object. */
  public synchronized void unregister() {
    underlying = null;
  }

  @Override
  public Object getAttribute(final String attribute)
      throws AttributeNotFoundException, MBeanException, ReflectionException {
    return doGetAttribute(attribute);
  }

  @Override
  public void setAttribute(final Attribute attribute) throws AttributeNotFoundException {
    throw new AttributeNotFoundException("Read-only attribute: " + attribute.getName());
  }

  @Override
  public AttributeList getAttributes(final String[] attributes) {
    final AttributeList list = new AttributeList();
    for (final String attribute : attributes) {
      list.add(new Attribute(attribute, doGetAttribute(attribute)));
    }
    return list;
  }

  @Override
  public AttributeList setAttributes(final AttributeList attributes) {
    return new AttributeList();
  }

  @Override
  public Object invoke(final String actionName, final Object[] params, final String[] signature)
      throws MBeanException, ReflectionException {
    return doInvoke(actionName, params, signature);
  }

  @Override
  public MBeanInfo getMBeanInfo() {
    return new MBeanInfo(getClass().getName(), description, null, null, null, null);
  }
}
