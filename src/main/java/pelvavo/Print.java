/*
 * Trident filter used only to print a stream's rows without dropping any.
 */
package pelvavo;

import storm.trident.operation.BaseFilter;
import storm.trident.tuple.TridentTuple;

/**
 * Prints the fields it is given, in order, as one line, and keeps every tuple so that the stream
 * goes on past it.
 */
public class Print extends BaseFilter{

	@Override
	public boolean isKeep(TridentTuple tuple) {
		// The tuple's string form is a bracketed, comma-separated row, which the aggregation test
		// parses back.
		System.out.println(tuple);
		return true;
	}
}
