/*
 * Combines a group's values by keeping the left operand, so the result is the first value
 * combined, and an empty group gives null.
 */
package pelvavo;

import storm.trident.operation.CombinerAggregator;
import storm.trident.tuple.TridentTuple;

public class StartTime implements CombinerAggregator{

	@Override
	public Object init(TridentTuple tuple) {
		return  tuple.getValue(0) ;
	}

	@Override
	public Object combine(Object t1, Object t2) {
		// keeps the first value seen
		return t1;
	}

	@Override
	public Object zero() {
		return null;
	}

}
