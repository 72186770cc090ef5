/*
 * Trident function that emits one double per tuple: the mean of a running sum and count.
 */
package pelvavo;

import backtype.storm.tuple.Values;

import storm.trident.operation.BaseFunction;
import storm.trident.operation.TridentCollector;
import storm.trident.tuple.TridentTuple;

/**
 * Divides a sum by its count. The sum is read first and the count second, as the topology declares
 * them.
 */
public class Average extends BaseFunction{

	    @Override
	    public void execute(TridentTuple tridentTuple, TridentCollector tridentCollector) {
	        Number sum = (Number) tridentTuple.getValue(0);
	        Number count = (Number) tridentTuple.getValue(1);
	        // Both operands are widened to double, so integer inputs divide without truncation and
	        // a zero count gives infinity or NaN instead of throwing.
	        tridentCollector.emit(new Values(sum.doubleValue() / count.doubleValue()));
	    }
}
