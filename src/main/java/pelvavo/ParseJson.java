/*
 * Turns one JSON text field into eight output fields for the aggregation stream, joining latitude
 * and longitude into one string used as a grouping key.
 */
package pelvavo;

import backtype.storm.tuple.Values;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import storm.trident.operation.BaseFunction;
import storm.trident.operation.TridentCollector;
import storm.trident.tuple.TridentTuple;

public class ParseJson extends BaseFunction{
	
	    @Override
	    public void execute(TridentTuple tridentTuple, TridentCollector tridentCollector) {
	        // A new parser is made for each tuple, so no parser state carries over between calls.
	        JSONParser parser=new JSONParser();
	        Object obj=null;
			try {
				obj = parser.parse(tridentTuple.getString(0));
			} catch (ParseException e) {
				e.printStackTrace();
				// Text that fails to parse emits nothing, so that record drops out of the stream.
				return;
			}
	        JSONObject jsonObject=(JSONObject)obj;

	        Object latitude = jsonObject.get("latitude");
	        Object longitude = jsonObject.get("longitude");
	        Object status = jsonObject.get("status");
	        Object canPlugId = jsonObject.get("canPlugId");
	        Object datetime = jsonObject.get("datetime");
	        Object engineRpm = jsonObject.get("engineRpm");
	        Object grainMoisture = jsonObject.get("grainMoisture");
	        Object grainFlow = jsonObject.get("grainFlow");
	        Object elevation = jsonObject.get("elevation");
	        // Absent keys come back as null and print as "null": latitude 45.7147414488 with no
	        // longitude gives "[45.7147414488,null]".
	        String bbox = "[" + latitude + "," + longitude +"]";
	       
	        // Value order must match the eight output field names the topology gives this
	        // function.
	        tridentCollector.emit(new Values(status,canPlugId, bbox,datetime,engineRpm,grainMoisture,grainFlow,elevation));
	        
	    }
}
