/*
 * Flattens each variable of a read batch into one record per value, carrying the variable name,
 * archive group, timestamp in nanoseconds and value. All records of a batch are wrapped in a
 * BatchDataX that keeps the source batch's id.
 */
package cern.nxcals.ds.importer.producer;

import cern.cmw.datax.DataBuilder;
import cern.cmw.datax.ImmutableData;
import cern.nxcals.common.utils.TimeUtils;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableValue;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

/**
 * Default implementation of {@link BatchConverter}, which produces one {@link ImmutableData} object for every
 * {@link VariableValue} in a given {@link VariableData}. One VariableData will produce one or more ImmutableData
 * depending on how many values in it there are.
 */
class DefaultBatchConverter implements BatchConverter<VariableData, ImmutableData> {

    /**
     * Single shared instance; the converter keeps no instance state.
     */
    static final DefaultBatchConverter INSTANCE = new DefaultBatchConverter();

    @VisibleForTesting
    static final String VARIABLE_NAME = "variable_name";
    static final String GROUP = "application_arcgroup";
    static final String TIMESTAMP = "timestamp";
    static final String VALUE = "value";

    /**
     * Example: a variable with three values yields three records, each repeating its name and
     * group, while a variable with no values yields none.
     */
    private static final Function<VariableData, List<ImmutableData>> DATA_MAPPER = vd -> {
        List<ImmutableData> ret = new LinkedList<>();
        for (VariableValue v : vd.getValues()) {
            DataBuilder builder = ImmutableData.builder();
            builder.add(VARIABLE_NAME, vd.getName());
            builder.add(GROUP, vd.getGroup());
            builder.add(TIMESTAMP, TimeUtils.getNanosFromInstant(v.getStamp()));
            builder.add(VALUE, v.getValue());
            ret.add(builder.build());
        }
        return ret;
    };

    @Override
    public BatchDataX apply(BatchData<VariableData> batchData) {
        // Records keep the order of variables and their values; reusing the batch id lets
        // DataProducer map the converted batch's id back to its metadata.
        Collection<ImmutableData> data = new ArrayList<>();
        for (VariableData vd : batchData.getData()) {
            data.addAll(DATA_MAPPER.apply(vd));
        }
        return new BatchDataX(batchData.getId(), data);
    }
}
