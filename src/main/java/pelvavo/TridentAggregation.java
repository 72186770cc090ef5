/*
 * Runs a two-stage Trident aggregation over device records fed as JSON strings, inside a local
 * in-process cluster. ParseJson parses each record, and the records are grouped by device and
 * position. Each group is reduced to a count, four sums and one kept datetime, and each sum is
 * then divided over the count and the rows are printed. Those per-device rows are regrouped by
 * position alone, counted and summed, and printed again. Results cover one batch at a time,
 * because aggregate() works per batch and keeps no state across batches.
 */
package pelvavo;

import backtype.storm.Config;
import backtype.storm.LocalCluster;
import backtype.storm.generated.StormTopology;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import com.google.common.collect.ImmutableList;

import java.io.IOException;

import storm.trident.TridentTopology;
import storm.trident.operation.builtin.Count;
import storm.trident.operation.builtin.Sum;
import storm.trident.testing.FeederBatchSpout;

public class TridentAggregation {
    
    /**
     * Sets up in-process execution with a default Config, submits the topology, then feeds one
     * batch of eight JSON records.
     */
    public static void main(String[] args) throws Exception {
        Config conf = new Config();
        LocalCluster cluster = new LocalCluster();

        // The spout's only output field is canPlugDetails, which the topology's first each() reads
        // by name, so renaming one means renaming the other.
        FeederBatchSpout testSpout = new FeederBatchSpout(ImmutableList.of("canPlugDetails"));

        cluster.submitTopology("advanced_primitives", conf, advancedPrimitives(testSpout));
        // All eight records go in one feed call, so they form one batch and are aggregated
        // together. Device G01111113 appears three times, all at [45.7147414488,-106.5561194216],
        // with engineRpm 827.0587913486, 727.0587913486 and 1727.0587913486, which gives count 3
        // and engineRpm_sum 3281.1763740458. G01111111 appears twice, with engineRpm 17.0587913486
        // and 127.0587913486, which gives count 2 and engineRpm_sum 144.1175826972.
        testSpout.feed(ImmutableList.of(new Values("{\"status\":1,\"elevation\":838.8827508662,\"positionStatus\":\"simulated\",\"datetime\":\"2017-05-24T18:55:38.963519+00:00\",\"PartitionId\":0,\"implementMake\":\"CaseIH\",\"grainMoisture\":12.8098920834,\"canPlugId\":\"G01111111\",\"longitude\":-106.5561194216,\"implementModel\":\"7120\",\"latitude\":45.7147414488,\"engineRpm\":17.0587913486,\"grainFlow\":4.3124792185,\"grainMoisture\":8.4585054542,\"EventProcessedUtcTime\":\"2017-05-12T20:41:36.7975668Z\",\"EventEnqueuedUtcTime\":\t\t \"2017-05-12T20:41:35.8370000Z\", \"IoTHub\":{\"MessageId\":null,\"CorrelationId\":null,\"ConnectionDeviceId\":\"feTestDevice1\",\"ConnectionDeviceGenerationId\":\"636293002922526076\",\"EnqueuedTime\":\"2017-05-12T20:41:37.9010000Z\",\"StreamId\":null}}"), new Values("{\"status\":1,\"elevation\":838.8827508662,\"positionStatus\":\"simulated\",\"datetime\":\"2017-05-24T18:55:38.963519+00:00\",\"PartitionId\":0,\"implementMake\":\"CaseIH\",\"grainMoisture\":12.8098920834,\"canPlugId\":\"G01111111\",\"longitude\":-106.5561194216,\"implementModel\":\"7120\",\"latitude\":45.7147414488,\"engineRpm\":127.0587913486,\"grainFlow\":4.3124792185,\"grainMoisture\":8.4585054542,\"EventProcessedUtcTime\":\"2017-05-12T20:41:36.7975668Z\",\"EventEnqueuedUtcTime\": \"2017-05-12T20:41:35.8370000Z\", \"IoTHub\":{\"MessageId\":null,\"CorrelationId\":null,\"ConnectionDeviceId\":\"feTestDevice1\",\"ConnectionDeviceGenerationId\":\"636293002922526076\",\"EnqueuedTime\":\"2017-05-12T20:41:37.9010000Z\",\"StreamId\":null}}"), new Values("{\"status\":1,\"elevation\":838.8827508662,\"positionStatus\":\"simulated\",\"datetime\":\"2017-05-24T18:55:38.963519+00:00\",\"PartitionId\":0,\"implementMake\":\"CaseIH\",\"grainMoisture\":12.8098920834,\"canPlugId\":\"G01111112\",\"longitude\":-106.5561194216,\"implementModel\":\"7120\",\"latitude\":45.7147414488,\"engineRpm\":627.0587913486,\"grainFlow\":4.3124792185,\"grainMoisture\":8.4585054542,\"EventProcessedUtcTime\":\"2017-05-12T20:41:36.7975668Z\",\"EventEnqueuedUtcTime\":\"2017-05-12T20:41:35.8370000Z\", \"IoTHub\":{\"MessageId\":null,\"CorrelationId\":null,\"ConnectionDeviceId\":\"feTestDevice1\",\"ConnectionDeviceGenerationId\":\"636293002922526076\",\"EnqueuedTime\":\"2017-05-12T20:41:37.9010000Z\",\"StreamId\":null}}"),new Values("{\"status\":1,\"elevation\":838.8827508662,\"positionStatus\":\"simulated\",\"datetime\":\"2017-05-24T18:55:38.963519+00:00\",\"PartitionId\":0,\"implementMake\":\"CaseIH\",\"grainMoisture\":12.8098920834,\"canPlugId\":\"G01111112\",\"longitude\":-106.5561194216,\"implementModel\":\"7120\",\"latitude\":45.7147414488,\"engineRpm\":127.0587913486,\"grainFlow\":4.3124792185,\"grainMoisture\":8.4585054542,\"EventProcessedUtcTime\":\"2017-05-12T20:41:36.7975668Z\",\"EventEnqueuedUtcTime\":\"2017-05-12T20:41:35.8370000Z\", \"IoTHub\":{\"MessageId\":null,\"CorrelationId\":null,\"ConnectionDeviceId\":\"feTestDevice1\",\"ConnectionDeviceGenerationId\":\"636293002922526076\",\"EnqueuedTime\":\"2017-05-12T20:41:37.9010000Z\",\"StreamId\":null}}"), new Values("{\"status\":1,\"elevation\":838.8827508662,\"positionStatus\":\"simulated\",\"datetime\":\"2017-05-24T18:55:38.963519+00:00\",\"PartitionId\":0,\"implementMake\":\"CaseIH\",\"grainMoisture\":12.8098920834,\"canPlugId\":\"G01111113\",\"longitude\":-106.5561194216,\"implementModel\":\"7120\",\"latitude\":45.7147414488,\"engineRpm\":827.0587913486,\"grainFlow\":4.3124792185,\"grainMoisture\":8.4585054542,\"EventProcessedUtcTime\":\"2017-05-12T20:41:36.7975668Z\",\"EventEnqueuedUtcTime\":\"2017-05-12T20:41:35.8370000Z\", \"IoTHub\":{\"MessageId\":null,\"CorrelationId\":null,\"ConnectionDeviceId\":\"feTestDevice1\",\"ConnectionDeviceGenerationId\":\"636293002922526076\",\"EnqueuedTime\":\"2017-05-12T20:41:37.9010000Z\",\"StreamId\":null}}"), new Values("{\"status\":1,\"elevation\":838.8827508662,\"positionStatus\":\"simulated\",\"datetime\":\"2017-05-24T18:55:38.963519+00:00\",\"PartitionId\":0,\"implementMake\":\"CaseIH\",\"grainMoisture\":12.8098920834,\"canPlugId\":\"G01111113\",\"longitude\":-106.5561194216,\"implementModel\":\"7120\",\"latitude\":45.7147414488,\"engineRpm\":727.0587913486,\"grainFlow\":4.3124792185,\"grainMoisture\":8.4585054542,\"EventProcessedUtcTime\":\"2017-05-12T20:41:36.7975668Z\",\"EventEnqueuedUtcTime\":\"2017-05-12T20:41:35.8370000Z\", \"IoTHub\":{\"MessageId\":null,\"CorrelationId\":null,\"ConnectionDeviceId\":\"feTestDevice1\",\"ConnectionDeviceGenerationId\":\"636293002922526076\",\"EnqueuedTime\":\"2017-05-12T20:41:37.9010000Z\",\"StreamId\":null}}"),new Values("{\"status\":1,\"elevation\":838.8827508662,\"positionStatus\":\"simulated\",\"datetime\":\"2017-05-24T18:55:38.963519+00:00\",\"PartitionId\":0,\"implementMake\":\"CaseIH\",\"grainMoisture\":12.8098920834,\"canPlugId\":\"G01111113\",\"longitude\":-106.5561194216,\"implementModel\":\"7120\",\"latitude\":45.7147414488,\"engineRpm\":1727.0587913486,\"grainFlow\":4.3124792185,\"grainMoisture\":8.4585054542,\"EventProcessedUtcTime\":\"2017-05-12T20:41:36.7975668Z\",\"EventEnqueuedUtcTime\":\"2017-05-12T20:41:35.8370000Z\", \"IoTHub\":{\"MessageId\":null,\"CorrelationId\":null,\"ConnectionDeviceId\":\"feTestDevice1\",\"ConnectionDeviceGenerationId\":\"636293002922526076\",\"EnqueuedTime\":\"2017-05-12T20:41:37.9010000Z\",\"StreamId\":null}}"), new Values("{\"status\":1,\"elevation\":838.8827508662,\"positionStatus\":\"simulated\",\"datetime\":\"2017-05-24T18:55:38.963519+00:00\",\"PartitionId\":0,\"implementMake\":\"CaseIH\",\"grainMoisture\":12.8098920834,\"canPlugId\":\"G01111114\",\"longitude\":-106.5561194216,\"implementModel\":\"7120\",\"latitude\":46.7147414488,\"engineRpm\":347.0587913486,\"grainFlow\":4.3124792185,\"grainMoisture\":8.4585054542,\"EventProcessedUtcTime\":\"2017-05-12T20:41:36.7975668Z\",\"EventEnqueuedUtcTime\":\"2017-05-12T20:41:35.8370000Z\", \"IoTHub\":{\"MessageId\":null,\"CorrelationId\":null,\"ConnectionDeviceId\":\"feTestDevice1\",\"ConnectionDeviceGenerationId\":\"636293002922526076\",\"EnqueuedTime\":\"2017-05-12T20:41:37.9010000Z\",\"StreamId\":null}}")));	
    }

    /**
     * Declares the stream graph. Trident picks tuple values by field name, so each step's output
     * names must match the names later steps read. The eight names after ParseJson map by position
     * onto the Values it emits, so their order must match that emit.
     */
    private static StormTopology advancedPrimitives(FeederBatchSpout spout) throws IOException {

    	// Stage one groups on device id plus the "[lat,lon]" string, so one device seen at two
    	// positions forms two groups. chainedAgg() runs every aggregator in one pass over a group
    	// and emits one tuple holding the group key and each named result. Count reads no input
    	// field, each Sum reads the one field it is given, and StartTime reads datetime. The
    	// each() steps after chainEnd() pass one sum and count pair to Average and append one avg_
    	// field per call.
    	TridentTopology topology = new TridentTopology();
        // Stage two regroups by boundingbox alone, so each device row from stage one counts once
        // toward no_of_device. The agg_ fields are sums of per-device values and are not divided
        // by that count. With the fed batch, G01111111, G01111112 and G01111113 share
        // [45.7147414488,-106.5561194216] and give no_of_device 3. G01111114, at latitude
        // 46.7147414488, lands in its own row with 1.
        topology.newStream("aggregation", spout)
        .each(new Fields("canPlugDetails"), new ParseJson() , new Fields("status", "canPlugId","boundingbox" ,"datetime","engineRpm","grainMoisture","grainFlow","elevation"))
        .groupBy(new Fields("canPlugId","boundingbox"))
        .chainedAgg()
        	.aggregate(new Count(), new Fields("count"))
        	.aggregate(new Fields("engineRpm"), new Sum(), new Fields("engineRpm_sum"))
        	.aggregate(new Fields("elevation"), new Sum(), new Fields("elevation_sum"))
        	.aggregate(new Fields("grainMoisture"), new Sum(), new Fields("grainMoisture_sum"))
        	.aggregate(new Fields("grainFlow"), new Sum(), new Fields("grainFlow_sum"))
        	.aggregate(new Fields("datetime"), new StartTime(), new Fields("avg_starttimerange"))
        .chainEnd()
        .each(new Fields("engineRpm_sum", "count"), new Average(),new Fields("avg_engineRpm"))
        .each(new Fields("elevation_sum", "count"), new Average(),new Fields("avg_elevation"))
        .each(new Fields("grainMoisture_sum", "count"), new Average(),new Fields("avg_grainMoisture"))
        .each(new Fields("grainFlow_sum", "count"), new Average(),new Fields("avg_grainFlow"))
        .each(new Fields("canPlugId","boundingbox","avg_starttimerange","avg_engineRpm","avg_elevation","avg_grainMoisture","avg_grainFlow"), new Print())
        
        .groupBy(new Fields("boundingbox"))
        	.chainedAgg()
        		.aggregate(new Count(), new Fields("no_of_device"))
        		.aggregate(new Fields("avg_elevation"), new Sum(), new Fields("agg_elevation"))
        		.aggregate(new Fields("avg_grainMoisture"), new Sum(), new Fields("agg_grainMoisture"))
        		.aggregate(new Fields("avg_grainFlow"), new Sum(), new Fields("agg_grainFlow"))
        	.aggregate(new Fields("avg_starttimerange"), new StartTime(), new Fields("agg_starttimerange"))
        	.chainEnd()
        .each(new Fields("no_of_device","boundingbox","agg_elevation","agg_grainMoisture","agg_grainFlow","agg_starttimerange"), new Print());
   
        // main submits the built topology under the name advanced_primitives before any data is
        // fed.
        return topology.build();
    }
}
