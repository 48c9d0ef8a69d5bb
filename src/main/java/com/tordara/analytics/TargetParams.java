/*
 * Converts a target-params map to one string and back, using one marker between pairs and another
 * between key and value. For example, {"age":"30"} becomes "age~T#30", with further pairs joined
 * by "~T`".
 */
package com.tordara.analytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class TargetParams {

	static String TORDARA_TP_DELIMITER = "~T`";
	static String TORDARA_TP_EQUALS = "~T#";
	
	static String serialize(Map targetParams) {
		if(targetParams!=null) { 
			String data = "";
			Set entryset = targetParams.entrySet();
			for (Iterator iterator = entryset.iterator(); iterator.hasNext();) {
				Map.Entry item = (Map.Entry) iterator.next();
				// Only entries with String values are kept; a kept entry whose key is not a String
				// throws ClassCastException.
				if(item.getValue() instanceof String) {
					String key = (String) item.getKey();
					String value = (String) item.getValue();
					// The delimiter goes only between pairs, so an empty map, or one with no
					// String values, gives "".
					if(data.length()>0) {
						data += TORDARA_TP_DELIMITER;
					}
					data += key;
					data += TORDARA_TP_EQUALS;
					data += value;
				}
			}
			
			return data.toString();
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	static Map unserialize(String serialData) {
		Map data = null;
		if(serialData!=null) {
			String[] tp1 = serialData.split(TORDARA_TP_DELIMITER);
			for (String tpValue : tp1) {
				String[] tpValueSplit = tpValue.split(TORDARA_TP_EQUALS);
				if(tpValueSplit.length == 2) {
					if(data==null) {
						data = new HashMap();
					}
					data.put(tpValueSplit[0], tpValueSplit[1]);
				}
			}
		}
		return data;
	}

	
}
