package com.ixdaro.source.common.api.impl;

import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.tech.core.api.property.ICompiledProperty;
import com.ixdaro.tech.core.api.property.impl.Property;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Retrieves a property value from a POJO message using compiled properties.
 */
public final class PojoColumnCalculator implements IColumnCalculator<Object> {

  /** Simple field name holding the property. */
  private final String attributeName;

  /**
   * Thread-safe map from class to compiled property in order to avoid re-compilation.
   */
  private final Map<Class<?>, ICompiledProperty<?>> compiledProps;

  public PojoColumnCalculator(String attributeName) {
    this.attributeName = attributeName;
    // A concurrent map is used because one calculator can serve several threads, each with its own
    // calculation context.
    this.compiledProps = new ConcurrentHashMap<>();
  }

  @Override
  public String getColumnName() {
    return attributeName;
  }

  @Override
  public Object compute(IColumnCalculationContext<Object> calculationContext) {
    // The runtime class of the message is used, so each message class gets its own compiled
    // property. A null message fails here.
    Class<?> objectClass = calculationContext.getContext().getClass();

    // Computes the new compiled property when it's the first use of the class, otherwise returns
    // the existing one.
    ICompiledProperty<?> compiledProp =
        this.compiledProps.computeIfAbsent(objectClass, this::createCompiledProperty);
    return compiledProp.getValue(calculationContext.getContext());
  }

  /**
   * Compiles the property for the given class.
   */
  private ICompiledProperty<?> createCompiledProperty(final Class<?> objectClass) {
    Property property = new Property(attributeName);
    return property.compileFor(objectClass);
  }
}
