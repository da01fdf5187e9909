/*
 * Channel factory for POJO messages keyed by String identifiers. It builds each translator as a
 * PojoTuplizer fed with the column calculators. By default, a column is computed by reading the
 * property of the same name from the message object.
 */
package com.ixdaro.source.common.api.impl;

import com.ixdaro.database.datastore.api.IDatastore;
import com.ixdaro.source.common.api.IColumnCalculator;
import com.ixdaro.source.common.api.ISource;
import com.ixdaro.source.common.api.ITranslator;

import java.util.List;

public final class PojoMessageChannelFactory
    extends ASimpleMessageChannelFactory<String, Object> {

    public PojoMessageChannelFactory(ISource<String, Object> source,
                                     IDatastore datastore) {
        super(source, datastore);
    }

    public PojoMessageChannelFactory(IDatastore datastore) {
        // The source is null in this constructor.
        super(null, datastore);
    }

    @Override
    protected ITranslator<Object, Object[],Object> createTranslator(List<IColumnCalculator<Object>> columnCalculators) {
        PojoTuplizer pojoTuplizer = new PojoTuplizer();
        // The calculators are set through the setter after the no-argument constructor has run.
        pojoTuplizer.setColumnCalculators(columnCalculators);
        return pojoTuplizer;
    }

    @Override
    protected IColumnCalculator<Object> getDefaultColumnCalculator(String columnName) {
        // Each column gets its own calculator, which compiles the property once per message class
        // and then reuses it.
        return new PojoColumnCalculator(columnName);
    }
}
